/*
 * Encodes a path one slash-separated segment at a time, with URL form encoding in UTF-8 and each
 * plus turned into %20. The slashes are kept.
 */
package com.obnonor.lib.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtil {

	public static String encodePath(String path)
	{
		int segmentStart = 0;
		int segmentEnd = path.indexOf("/", segmentStart);
		
		String encodedPath = "";
		try {
			while(segmentEnd != -1)
			{
				String segment = path.substring(segmentStart, segmentEnd);
				String encodedSegment = URLEncoder.encode(segment, "UTF-8").replaceAll("\\+", "%20");
				encodedPath += encodedSegment + "/"; 
				segmentStart = segmentEnd + 1;
				segmentEnd = path.indexOf("/", segmentStart);		
			}
			// Encodes the part after the last slash, so "a b/c+d" becomes "a%20b/c%2Bd".
			encodedPath += URLEncoder.encode(path.substring(segmentStart), "UTF-8").replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException e) {
			// The partly built path is still returned.
			LogUtil.e("UnsupportedEncodingException");
		}
		return encodedPath;
	}
}
