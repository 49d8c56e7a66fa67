/*
 * Callbacks reporting the start, progress, completion or failure of a transfer.
 */
package com.obnonor.wistream.remote;

public interface FileTransCallback {
	public void onTransCompleted();
	public void onTransFailed();
	public void onTransProgress(int totalCount);
	public void onTransStarted();
}
