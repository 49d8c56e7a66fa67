/*
 * Each call makes a new SimpleDateFormat, so the two methods share no formatter state and can be
 * called from any thread.
 */
package com.obnonor.wistream.file;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Modified time of a file as "yyyy/MM/dd HH:mm" in the local time zone.
 */
public class FileModifiedTimeFormatFactory {
	private static final String STR_FORMAT = "yyyy/MM/dd HH:mm";

	public static String formatModifiedTime(Calendar calendar) {
		// Only the Calendar's instant is used. It is formatted in the default time zone, not in
		// the Calendar's own zone.
		return new SimpleDateFormat(STR_FORMAT).format(calendar.getTime());
	}

	public static String formatModifiedTime(long lMillis) {
		return new SimpleDateFormat(STR_FORMAT).format(new Date(lMillis));
	}
}
