/*
 * Three calls on one server session: connect first, then deleteRemoteFolder, then disconnect.
 */
package com.obraro.common.net;

/**
 * A remote file server used from a plain thread: the operations throw nothing, a failure just
 * returns false.
 */
public interface ServerOperator {

	public boolean connect(String strHost, int intPort, String strUsername, String strPassword);

	/**
	 * Both names arrive as the ISO-8859-1 chars of their UTF-8 bytes.
	 */
	public boolean deleteRemoteFolder(String strParentPath, String strFolder);

	public void disconnect();
}
