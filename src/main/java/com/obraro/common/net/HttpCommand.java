/*
 * Each command call first resets the completion flag and the error text. It then opens an
 * HttpURLConnection with the same connect and read timeout, reads the whole body into a string,
 * and disconnects in finally. Both flag and message live in fields and describe only the last
 * call, so two concurrent calls on one instance would overwrite each other's state.
 */
package com.obraro.common.net;

import android.util.Log;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one device command as an HTTP GET and returns the reply body. A failure returns "" and
 * leaves its text in getErrorMessage(), so callers can test the reply at once.
 */
public class HttpCommand {

	// timeout in ms when the caller gives none
	private static final int INT_DEFAULT_TIMEOUT = 10000;

	private boolean _boolLoadComplete = false;
	private String _strErrorMessage = "";

	public String command(String strUrl) {
		return command(strUrl, INT_DEFAULT_TIMEOUT);
	}

	/**
	 * The scheme may be spelled "Http://". The body is read as UTF-8.
	 */
	public String command(String strUrl, int intTimeout) {
		_boolLoadComplete = false;
		_strErrorMessage = "";

		StringBuilder sbBody = new StringBuilder();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(strUrl).openConnection();
			// The same limit applies to connecting and to each read, so a slow body can take
			// longer in total than the timeout.
			connection.setConnectTimeout(intTimeout);
			connection.setReadTimeout(intTimeout);

			// The body is read in 1024-char chunks until the end of the stream. An HTTP error
			// status makes getInputStream throw, so it ends up in the catch.
			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			char[] buffer = new char[1024];
			int intRead;
			while ((intRead = reader.read(buffer)) != -1) {
				sbBody.append(buffer, 0, intRead);
			}
			reader.close();
			_boolLoadComplete = true;
		} catch (Exception e) {
			Log.d("HttpCommand", strUrl + " " + e.toString());
			_strErrorMessage = e.toString();
			// The finally block still disconnects before this return takes effect.
			return "";
		} finally {
			if (connection != null)
				connection.disconnect();
		}

		return sbBody.toString();
	}

	/**
	 * True when the last command got its whole reply, even an empty one.
	 */
	public boolean isLoadComplete() {
		return _boolLoadComplete;
	}

	public String getErrorMessage() {
		return _strErrorMessage;
	}
}
