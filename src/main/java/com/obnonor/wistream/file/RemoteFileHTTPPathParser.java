package com.obnonor.wistream.file;

import android.net.Uri;

import com.obnonor.lib.utils.UrlUtil;
import com.obnonor.wistream.AppConfig;

/**
 * Builds server URLs from a remote folder path and a file name. The root "/" gets no extra
 * separator.
 */
public class RemoteFileHTTPPathParser {
	private static final String ROOT_FOLDER_PATH = "/";

	public static Uri parseRemoteFileHTTPPath(String strRemotePath, String strRemoteName){
		Uri uri;
		
		String strTempPath = "";
		String strTempName = strRemoteName;
		
		if(strRemotePath.equals(ROOT_FOLDER_PATH)){
			strTempPath = strRemotePath + strTempName;
		}else{
			strTempPath = strRemotePath + "/" + strTempName;
		}
		
		// Only this method URL-encodes the path; the image path below is returned raw.
		uri = Uri.parse(AppConfig.DEFAULT_HTTPPATH + UrlUtil.encodePath(strTempPath));
		
		return uri;
	}
	
	public static String parseRemoteImageFileHTTPPath(String strRemotePath, String strRemoteName){
		String strHTTPPath;
		
		String strTempPath = "";
		String strTempName = strRemoteName;
		
		if(strRemotePath.equals(ROOT_FOLDER_PATH)){
			strTempPath = strRemotePath + strTempName;
		}else{
			strTempPath = strRemotePath + "/" + strTempName;
		}
		
		strHTTPPath = AppConfig.DEFAULT_HTTPPATH + strTempPath;
		
		return strHTTPPath;
	}
	
	/**
	 * Returns a path with no host prefix, so callers prepend the base URL. Both isWebdav branches
	 * build the same string: "/pics" gives "/pics/.thumbnail/a.jpg", and root gives
	 * "/.thumbnail/a.jpg".
	 */
	public static String parseRemoteImageThumbFileHTTPPath(String strRemotePath, String strRemoteName){
		String strHTTPPath;
		
		String strTempPath = "";
		String strTempName = strRemoteName;
		
		 if(strRemotePath.equals(ROOT_FOLDER_PATH)){
			strTempPath = strRemotePath + ".thumbnail" + "/" + strTempName;
		}else{
			 if (AppConfig.isWebdav) {
				strTempPath = strRemotePath + "/.thumbnail" + "/" + strTempName;
			 } else {
					strTempPath = strRemotePath +  "/.thumbnail/" + strTempName;
			 }
		}

		strHTTPPath = strTempPath;
		
		return strHTTPPath;
	}
}
