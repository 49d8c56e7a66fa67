/*
 * Receives upload progress as a whole percentage from ProgressFileInputStream.
 */
package com.obnonor.wistream.remote.webdav;

public interface ProgressFileInputStreamListener {
	void onProgress(int percentageCompleted);
}
