package com.obnonor.reader.util;

public class FileUtils {
	/**
	 * The extension of a file name, path or URL without the dot, e.g. "jpg" for
	 * "http://host/a.b/c.jpg?x=1", or null when the last name has none.
	 */
	public static String getExtensionName(String name) {
		if (name == null)
			return null;
		int end = name.length();
		int query = name.indexOf('?');
		if (query >= 0)
			end = query;
		int fragment = name.indexOf('#');
		if (fragment >= 0 && fragment < end)
			end = fragment;
		String path = name.substring(0, end);
		int dot = path.lastIndexOf('.');
		if (dot < 0 || dot < path.lastIndexOf('/') || dot == path.length() - 1)
			return null;
		return path.substring(dot + 1);
	}
}
