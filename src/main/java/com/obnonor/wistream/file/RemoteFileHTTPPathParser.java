/*
 * Builds HTTP locations for remote files from a folder path and a file name, joining them with one
 * slash and treating root "/" specially so no double slash appears. Only the general method
 * percent-encodes its path and returns a Uri. The image method returns the raw string, and the
 * thumbnail method returns a relative path into a ".thumbnail" subfolder that callers prefix.
 */
package com.obnonor.wistream.file;

import android.net.Uri;

import com.obnonor.lib.utils.UrlUtil;
import com.obnonor.wistream.AppConfig;

public class RemoteFileHTTPPathParser {
	private static final String ROOT_FOLDER_PATH = "/";

	public static Uri parseRemoteFileHTTPPath(String strRemotePath, String strRemoteName){
		String strTempPath = "";
		
		if(strRemotePath.equals(ROOT_FOLDER_PATH)){
			strTempPath = strRemotePath + strRemoteName;
		}else{
			strTempPath = strRemotePath + "/" + strRemoteName;
		}
		
		return Uri.parse(AppConfig.DEFAULT_HTTPPATH + UrlUtil.encodePath(strTempPath));
	}
	
	public static String parseRemoteImageFileHTTPPath(String strRemotePath, String strRemoteName){
		String strTempPath = "";
		
		if(strRemotePath.equals(ROOT_FOLDER_PATH)){
			strTempPath = strRemotePath + strRemoteName;
		}else{
			strTempPath = strRemotePath + "/" + strRemoteName;
		}
		
		return AppConfig.DEFAULT_HTTPPATH + strTempPath;
	}
	
	public static String parseRemoteImageThumbFileHTTPPath(String strRemotePath, String strRemoteName){
		String strTempPath = "";
		
		 if(strRemotePath.equals(ROOT_FOLDER_PATH)){
			strTempPath = strRemotePath + ".thumbnail" + "/" + strRemoteName;
		}else{
			 // Both branches build the same string: "/pics" and "a.jpg" give
			 // "/pics/.thumbnail/a.jpg", and root gives "/.thumbnail/a.jpg".
			 if (AppConfig.isWebdav) {
				strTempPath = strRemotePath + "/.thumbnail" + "/" + strRemoteName;
			 } else {
					strTempPath = strRemotePath +  "/.thumbnail/" + strRemoteName;
			 }
		}

		return strTempPath;
	}
}
