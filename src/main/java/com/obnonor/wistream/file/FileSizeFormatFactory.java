/*
 * The unit is picked by comparing the size with powers of 1024, and sizes in bytes stay whole.
 */
package com.obnonor.wistream.file;

import java.text.DecimalFormat;

/**
 * Readable file size: bytes below 1 KB, else KB, MB or GB with two decimals, e.g. 1536 gives
 * "1.50 KB".
 */
public class FileSizeFormatFactory {
	public static String formatFileSize(long lSize) {
		DecimalFormat df = new DecimalFormat("0.00");
		// A negative size gives for example "-1 B". At a boundary the rounding can show the lower
		// unit, so 1048575 gives "1024.00 KB".
		if (lSize < 1024)
			return lSize + " B";
		else if (lSize < 1024L * 1024)
			return df.format(lSize / 1024.0) + " KB";
		else if (lSize < 1024L * 1024 * 1024)
			return df.format(lSize / (1024.0 * 1024)) + " MB";
		else
			return df.format(lSize / (1024.0 * 1024 * 1024)) + " GB";
	}
}
