package com.obnonor.lib.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtil {

	/**
	 * Encodes each '/'-separated segment on its own so the slashes survive, then turns
	 * URLEncoder's '+' for spaces into %20. Example: "a b/c+d" becomes "a%20b/c%2Bd".
	 */
	public static String encodePath(String path)
	{
		int currentPathEnd = 0;
		int nextPathEnd = path.indexOf("/", currentPathEnd);
		
		String encodedPath = "";
		try {
			while(nextPathEnd != -1)
			{
				String remain = path.substring(currentPathEnd, nextPathEnd);
				String encodedRemain = URLEncoder.encode(remain, "UTF-8").replaceAll("\\+", "%20");
				encodedPath += encodedRemain + "/"; 
				currentPathEnd = nextPathEnd + 1;
				nextPathEnd = path.indexOf("/", currentPathEnd);		
			}
			encodedPath += URLEncoder.encode(path.substring(currentPathEnd), "UTF-8").replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException e) {
			LogUtil.e("UnsupportedEncodingException");
		}
		return encodedPath;
	}
}
