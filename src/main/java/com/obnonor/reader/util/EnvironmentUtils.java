package com.obnonor.reader.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class EnvironmentUtils {
	public static boolean isExternalStorageWriteable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The package's cache directory on external storage, Android/data/<package>/cache, created
	 * if missing.
	 */
	public static File getExtAppCacheDir(String packageName) {
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/"
				+ packageName + "/cache");
		dir.mkdirs();
		return dir;
	}

	public static File getDefaultAppCacheDir(Context context) {
		return context.getCacheDir();
	}

	/**
	 * Deletes everything in the package's external cache directory.
	 */
	public static void clearExtAppCache(String packageName) {
		deleteContents(getExtAppCacheDir(packageName));
	}

	private static void deleteContents(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory())
				deleteContents(file);
			file.delete();
		}
	}
}
