/*
 * Wraps path encoding and a timestamp format used to build device commands and folder names.
 */
package com.obraro.common.util;

import com.obnonor.lib.utils.UrlUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

	/**
	 * URL-encodes a value or a whole path for a device command; the '/' separators stay.
	 */
	public static String getUrlString(String strInput) {
		return UrlUtil.encodePath(strInput);
	}

	/**
	 * The current local time as digits only, e.g. "20130220153000", so it can name a folder and
	 * stand in a URL as it is.
	 */
	public static String getDateTime() {
		// Makes a new SimpleDateFormat on each call, in the default time zone, so no formatter
		// instance is shared between threads.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
}
