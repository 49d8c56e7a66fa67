/*
 * Produces size-reduced Drawables for local files and HTTP images, and keeps each fetched HTTP
 * image as a PNG in a folder under the app's cache directory. changeContext must be called first
 * for caching to apply; without a context, remote URLs go to ImageUtil like local paths. On a
 * cache miss, ImageUtil fetches and scales the image, it is written to a file named from the MD5
 * of its URL, and the in-memory bitmap is returned.
 */
package com.obraro.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.obnonor.lib.utils.ImageUtil;
import com.obnonor.lib.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Loads thumbnails scaled down to the size asked for. Images fetched over HTTP are kept in the
 * disk cache folder, which Settings' "Clean cache" deletes; local files are read in place.
 */
public class ImageLoader {

	private static Context _context = null;

	public static void changeContext(Context context) {
		_context = context;
	}

	public static String getDiskCacheDir(Context context) {
		return new File(context.getCacheDir(), "thumbnail").getAbsolutePath();
	}

	/**
	 * pathOrUrl is an http:// URL (a remote thumbnail) or an absolute local path. The boolean is
	 * handed to ImageUtil: true keeps the power-of-two sampled size. Returns null when the image
	 * can not be read.
	 */
	public static Drawable resizeDrawable(String pathOrUrl, int intWidth, int intHeight, boolean boolSampled) {
		if (!pathOrUrl.startsWith("http://") || _context == null)
			return ImageUtil.ResizeDrawable(pathOrUrl, intWidth, intHeight, boolSampled);

		File fileCache = new File(getDiskCacheDir(_context), getCacheName(pathOrUrl));
		// A cache hit is rescaled from the stored PNG at the size asked for now, not at the size
		// it was first fetched at.
		if (fileCache.exists())
			return ImageUtil.ResizeDrawable(fileCache.getAbsolutePath(), intWidth, intHeight, boolSampled);

		Bitmap bitmap = ImageUtil.ResizeBitmap(pathOrUrl, intWidth, intHeight, boolSampled);
		if (bitmap == null)
			return null;

		fileCache.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(fileCache);
			// PNG is lossless, so the quality value 100 has no effect on it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			LogUtil.e("ImageLoader", e.toString());
			// A partly written file is removed so the next call does not take it as a cache hit.
			fileCache.delete();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ImageUtil.BitmapToDrawable(bitmap);
	}

	// one file per URL
	private static String getCacheName(String strUrl) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// BigInteger.toString(16) drops leading zeros, so a name may be shorter than 32 hex
			// digits.
			return new BigInteger(1, digest.digest(strUrl.getBytes("UTF-8"))).toString(16);
		} catch (Exception e) {
			// Falls back to the string's hash code in hex if MD5 or UTF-8 is unavailable.
			return Integer.toHexString(strUrl.hashCode());
		}
	}
}
