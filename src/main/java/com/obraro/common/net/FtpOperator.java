/*
 * Adapts FTPServer to ServerOperator by catching each IOException and logging it under
 * "FtpOperator". Connect and delete then report false, while disconnect reports nothing. One
 * FTPServer is created per operator, so deleteRemoteFolder and disconnect act on the connection
 * that connect opened.
 */
package com.obraro.common.net;

import android.util.Log;

import com.obraro.common.util.UtilsString;
import com.obnonor.wistream.remote.ftp.FTPServer;

import java.io.IOException;

/**
 * ServerOperator over the app's FTPServer.
 */
public class FtpOperator implements ServerOperator {

	/**
	 * This is created with the operator and reused for every call, so one operator serves one
	 * connection at a time.
	 */
	private FTPServer _ftpServer = new FTPServer();

	@Override
	public boolean connect(String strHost, int intPort, String strUsername, String strPassword) {
		try {
			return _ftpServer.connect(strHost, intPort, strUsername, strPassword);
		} catch (IOException e) {
			Log.d("FtpOperator", e.toString());
			return false;
		}
	}

	/**
	 * FTPServer encodes the names itself, so they are turned back into UTF-8 text first.
	 */
	@Override
	public boolean deleteRemoteFolder(String strParentPath, String strFolder) {
		try {
			return _ftpServer.deleteRemoteFolder(UtilsString.getStringByEncode(strParentPath, "iso-8859-1", "UTF-8"),
					UtilsString.getStringByEncode(strFolder, "iso-8859-1", "UTF-8"));
		} catch (IOException e) {
			Log.d("FtpOperator", e.toString());
			return false;
		}
	}

	@Override
	public void disconnect() {
		try {
			// A failed disconnect is only logged, so callers cannot tell it apart from a
			// successful one.
			_ftpServer.disconnect();
		} catch (IOException e) {
			Log.d("FtpOperator", e.toString());
		}
	}
}
