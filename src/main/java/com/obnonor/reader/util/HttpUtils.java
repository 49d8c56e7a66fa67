package com.obnonor.reader.util;

import android.util.Log;

import com.obnonor.lib.utils.UrlUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class HttpUtils {
	private static final String TAG = "HttpUtils";
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;

	/**
	 * Downloads url into dest. With encodePath, the URL's path is given raw and is encoded here.
	 * The data goes to a temporary file that becomes dest only when complete, so a failed
	 * download leaves no file.
	 * 
	 * @return true if dest was written
	 */
	public static boolean getFile(String url, File dest, boolean encodePath)
			throws MalformedURLException, SocketTimeoutException {
		URL target = new URL(encodePath ? encodeUrl(url) : url);
		File temp = new File(dest.getAbsolutePath() + ".part");
		URLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		boolean done = false;
		try {
			connection = target.openConnection();
			if (!(connection instanceof HttpURLConnection))
				throw new MalformedURLException("Not an HTTP URL: " + url);
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			int code = ((HttpURLConnection) connection).getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				in = connection.getInputStream();
				out = new FileOutputStream(temp);
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1)
					out.write(buffer, 0, read);
				out.close();
				out = null;
				done = temp.renameTo(dest);
			} else {
				Log.e(TAG, "HTTP " + code + " for " + url);
			}
		} catch (MalformedURLException e) {
			throw e;
		} catch (SocketTimeoutException e) {
			throw e;
		} catch (IOException e) {
			Log.e(TAG, "Download failed: " + url + ", " + e);
		} finally {
			close(in);
			close(out);
			if (connection instanceof HttpURLConnection)
				((HttpURLConnection) connection).disconnect();
			if (!done)
				temp.delete();
		}
		return done;
	}

	/**
	 * "http://host:80/a b/c.jpg" becomes "http://host:80/a%20b/c.jpg".
	 */
	private static String encodeUrl(String url) {
		int scheme = url.indexOf("://");
		int pathStart = (scheme < 0) ? -1 : url.indexOf('/', scheme + 3);
		if (pathStart < 0)
			return url;
		return url.substring(0, pathStart + 1) + UrlUtil.encodePath(url.substring(pathStart + 1));
	}

	private static void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}
