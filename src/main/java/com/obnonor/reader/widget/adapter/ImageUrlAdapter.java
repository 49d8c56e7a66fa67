/*
 * Fetches page images from URLs into a disk cache. The constructor picks the external or internal
 * app cache and starts AsyncAdapter loading with a cache id. In the background that id selects or
 * creates a subdirectory. Each page is then downloaded once to <page>.<extension> and reused while
 * the file exists.
 */
package com.obnonor.reader.widget.adapter;

import android.content.Context;

import com.obnonor.reader.util.EnvironmentUtils;
import com.obnonor.reader.util.FileUtils;
import com.obnonor.reader.util.HttpUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

public abstract class ImageUrlAdapter extends ImageFileAdapter<String> {
	private final File mAppCacheDir;
	private File mCacheDir;
	
	protected abstract String getUrl(int page);
	
	public ImageUrlAdapter(Context context) {
		this(context, null);
	}
	
	public ImageUrlAdapter(Context context, String cacheID) {
		super(context);
		if (EnvironmentUtils.isExternalStorageWriteable()) {
			mAppCacheDir = EnvironmentUtils.getExtAppCacheDir(mContext.getPackageName());
		} else {
			mAppCacheDir = EnvironmentUtils.getDefaultAppCacheDir(mContext);
		}
		execute(cacheID);
	}
	
	@Override
	public void onLoadInBackground(String cacheID) {
		if (cacheID != null) {
			File baseDir = new File(mAppCacheDir.getAbsolutePath() + "/" + cacheID);
			if (!baseDir.exists() || !baseDir.isDirectory()) {
				if (baseDir.mkdirs()) {
					mCacheDir = baseDir;
				} else {
					mCacheDir = null;
				}
			} else {
				mCacheDir = baseDir;
			}
		} else {
			// Without an id, the shared external cache is cleared and files go straight into
			// mAppCacheDir.
			mCacheDir = null;
			EnvironmentUtils.clearExtAppCache(mContext.getPackageName());
		}
	}
	
	@Override
	protected void onLoad() { /* do nothing */ }
	
	@Override
	protected File getDataInBackground(int page) {
		String url = getUrl(page);
		String extensionName = FileUtils.getExtensionName(url);
		if (extensionName == null) {
			extensionName = "tmp";
		}
		String filename;
		// Falls back to the app cache root when the subdirectory could not be created; page 4 of a
		// .jpg URL becomes 4.jpg there.
		if (mCacheDir != null) {
			filename = mCacheDir.getAbsolutePath() + "/" + page + "." + extensionName;
		} else {
			filename = mAppCacheDir.getAbsolutePath() + "/" + page + "." + extensionName;
		}
		File file = new File(filename);
		if (!file.exists()) {
			downloadFile(file, url, page);
		}
		// If the download left no file, returning null makes the Scheduler report the page as
		// failed.
		if (!file.exists()) {
			file = null;
		}
		return file;
	}
	
	protected void downloadFile(File savedFile, String url, int page) {
		try {
			HttpUtils.getFile(url, savedFile, true);
		} catch (MalformedURLException e) {
			postError(page, 1);
		} catch (SocketTimeoutException e) {
			postError(page, 2);
			e.printStackTrace();
		}
	}
}
