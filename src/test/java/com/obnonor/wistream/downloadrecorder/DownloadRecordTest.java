/*
 * Checks DownloadRecord's bookkeeping of downloads: the repeat check by the temporary download
 * path, the match on remote name and size, survival through SerializeUtil's save and load, and
 * removal through the local file. SerializeUtil.deserializable of a file that does not exist
 * returns null.
 */
package com.obnonor.wistream.downloadrecorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloadRecordTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Only name and size are set, the two fields the checks below vary.
	 */
	private static FTPFile remote(String name, long size) {
		FTPFile f = new FTPFile();
		f.setName(name);
		f.setSize(size);
		return f;
	}

	// As FTPServer uses it: repeat check on "<temp>/<name>_download", record of "<temp>/<name>",
	// saved to record.data; CollectionManager later deletes with the collection's file.
	@Test
	public void downloadIsRecordedSavedAndDroppedWithTheCollectionFile() {
		DownloadRecord record = new DownloadRecord();
		File temp = new File(tmp.getRoot(), ".WiFiDataReaderTemp/a b.mp3");
		// Before any addItem, the _download path is no repeat.
		assertFalse(record.isRepeat(new File(temp.getPath() + "_download")));
		record.addItem(remote("a b.mp3", 42), temp);
		assertTrue(record.isRepeat(new File(temp.getPath() + "_download")));

		String path = new File(tmp.getRoot(), "record.data").getPath();
		SerializeUtil.serializable(path, record);
		DownloadRecord loaded = SerializeUtil.deserializable(path);
		assertTrue(loaded.isExist(remote("a b.mp3", 42)));
		// Same name but size 43 instead of 42 does not match, so size is part of the match.
		assertFalse(loaded.isExist(remote("a b.mp3", 43)));

		// The entry goes away even though this file lies in a different folder from the recorded
		// one; only the name is the same.
		loaded.deleteItem(new File(tmp.getRoot(), "WiFiDataReader/a b.mp3"));
		assertFalse(loaded.isExist(remote("a b.mp3", 42)));
		assertNull(SerializeUtil.deserializable(new File(tmp.getRoot(), "none.data").getPath()));
	}
}
