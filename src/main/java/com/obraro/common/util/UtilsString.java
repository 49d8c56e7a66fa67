/*
 * Offers charset re-decoding of a string through NewFileItem, and tag stripping for device
 * replies.
 */
package com.obraro.common.util;

import com.obnonor.wistream.file.NewFileItem;

public class UtilsString {

	/**
	 * Re-reads the string's bytes in another charset, e.g. the ISO-8859-1 chars of an FTP path
	 * as UTF-8 text. Any failure gives "_NULL_STRING".
	 */
	public static String getStringByEncode(String strSource, String strOriEncode, String strNewEncode) {
		return NewFileItem.encodeString(strSource, strOriEncode, strNewEncode);
	}

	/**
	 * Drops every "<...>" tag of a device reply, e.g. "<html>read only</html>" gives "read only".
	 */
	public static String getStringHtmlRemoveTags(String strHtml) {
		// Each match runs from "<" to the first ">" after it; a lone "<" with no later ">" stays,
		// so "a<b" comes back unchanged.
		return strHtml.replaceAll("<[^>]*>", "");
	}
}
