/*
 * A serializable list of (remote name, remote size, local name) entries. Every public method is
 * synchronized on the record, so download threads and the UI can share one instance. Each lookup
 * is a linear scan of the list.
 */
package com.obnonor.wistream.downloadrecorder;

import com.github.sardine.DavResource;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Record of the files downloaded from the device, kept in record.data. A remote FTP entry counts
 * as downloaded when an item has its name (as the FTP listing gives it) and its size. The local
 * side is matched by file name alone: the record is added with the file in the temp folder and
 * deleted with the file in the collection folder, and the repeat check gets the temp file's
 * "<name>_download".
 */
public class DownloadRecord implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String STR_DOWNLOAD_SUFFIX = "_download";

	/**
	 * Duplicates are allowed: addItem never checks for one, and deleteItem removes every entry
	 * with the matching local name.
	 */
	private ArrayList<DownloadRecordItem> lstItem = new ArrayList<DownloadRecordItem>();

	private static class DownloadRecordItem implements Serializable {
		private static final long serialVersionUID = 1L;
		String strRemoteName;
		long lRemoteSize;
		String strLocalName;

		DownloadRecordItem(String strRemoteName, long lRemoteSize, String strLocalName) {
			this.strRemoteName = strRemoteName;
			this.lRemoteSize = lRemoteSize;
			this.strLocalName = strLocalName;
		}
	}

	public synchronized boolean isExist(FTPFile ftpFile) {
		for (DownloadRecordItem item : lstItem) {
			// Name and size must both match. A remote file whose size has changed since it was
			// recorded therefore counts as not downloaded.
			if (item.strRemoteName.equals(ftpFile.getName()) && item.lRemoteSize == ftpFile.getSize())
				return true;
		}
		return false;
	}

	public synchronized boolean isRepeat(File localFile) {
		String strName = localName(localFile);
		for (DownloadRecordItem item : lstItem) {
			if (item.strLocalName.equals(strName))
				return true;
		}
		return false;
	}

	public synchronized void addItem(FTPFile ftpFile, File localFile) {
		lstItem.add(new DownloadRecordItem(ftpFile.getName(), ftpFile.getSize(), localName(localFile)));
	}

	public synchronized void addItem(DavResource davResource, File localFile) {
		Long lSize = davResource.getContentLength();
		// A WebDAV resource with no content length is stored with size -1.
		lstItem.add(new DownloadRecordItem(davResource.getName(), lSize == null ? -1 : lSize, localName(localFile)));
	}

	public synchronized void deleteItem(File localFile) {
		String strName = localName(localFile);
		for (Iterator<DownloadRecordItem> it = lstItem.iterator(); it.hasNext();) {
			// Iterator.remove drops matches during the scan without a
			// ConcurrentModificationException, so several matches can go in one pass.
			if (it.next().strLocalName.equals(strName))
				it.remove();
		}
	}

	/**
	 * At most one trailing "_download" is removed and the folder part is ignored. For example,
	 * "/tmp/a.mp4_download" and "/photos/a.mp4" both give "a.mp4".
	 */
	private static String localName(File localFile) {
		String strName = localFile.getName();
		if (strName.endsWith(STR_DOWNLOAD_SUFFIX))
			strName = strName.substring(0, strName.length() - STR_DOWNLOAD_SUFFIX.length());
		return strName;
	}
}
