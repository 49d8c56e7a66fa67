/*
 * Wraps a file input stream so that each read adds the bytes it returned to a running total. It
 * then hands the listener that total as a rounded percentage of the file length taken at
 * construction. setTotalBytesRead seeds the total before reading and reports it at once.
 */
package com.obnonor.wistream.remote.webdav;

import com.obnonor.lib.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ProgressFileInputStream extends FileInputStream {
	ProgressFileInputStreamListener mListener;
	long fileLength;

	long mTotalBytesRead = 0;
	File mFile;

	public ProgressFileInputStream(File file, ProgressFileInputStreamListener listener)
			throws FileNotFoundException {
		super(file);

		mListener = listener;
		mFile = file;
		fileLength = file.length();
	}

	@Override
	public int read() throws IOException {
		LogUtil.d("read");
		int bytesRead = super.read();
		// End of stream, returned as -1, adds nothing, though the listener is still called.
		checkProgress(bytesRead == -1 ? 0 : 1);
		return bytesRead;
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		LogUtil.d("read " + byteCount);
		int bytesRead = super.read(buffer, byteOffset, byteCount);
		checkProgress(bytesRead == -1 ? 0 : bytesRead);
		return bytesRead;
	}

	public void setTotalBytesRead(long total) {
		if (mListener != null) {
			int percentage;
			mTotalBytesRead = total;
			// Example: 512 of 2048 bytes gives 25. A zero-length file read to a total of 0 gives
			// 0/0, which Math.round turns into 0.
			percentage = (int) Math.round(((double) mTotalBytesRead / (double) fileLength) * 100);
			mListener.onProgress(percentage);
		}
	}

	private void checkProgress(long bytesRead) {
		if (mListener != null) {
			int percentage;
			mTotalBytesRead += bytesRead;
			percentage = (int) Math.round(((double) mTotalBytesRead / (double) fileLength) * 100);
			mListener.onProgress(percentage);
		}
	}
}
