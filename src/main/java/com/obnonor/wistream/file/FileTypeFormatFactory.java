/*
 * The extension after the last dot is lower-cased and looked up in Android's MimeTypeMap.
 */
package com.obnonor.wistream.file;

import android.webkit.MimeTypeMap;

/**
 * Gives the MIME type of a file name, for the intents that hand files to other apps. An unknown
 * extension gives the wildcard type, so any app may offer to open the file.
 */
public class FileTypeFormatFactory {
	public static String formatType(String strName) {
		String strType = null;
		int intLastIndex = strName.lastIndexOf(".");
		if (intLastIndex != -1)
			strType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					strName.substring(intLastIndex + 1).toLowerCase());
		// This covers both a name with no dot and an extension that MimeTypeMap does not know.
		if (strType == null)
			strType = "*/*";
		return strType;
	}
}
