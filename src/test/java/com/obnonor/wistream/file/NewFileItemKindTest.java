package com.obnonor.wistream.file;

import static org.junit.Assert.assertEquals;

import com.mileren.data_reader.R;

import java.io.File;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.parser.UnixFTPEntryParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewFileItemKindTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void assertKind(String name, int icon, String type) throws Exception {
		// newFile creates an empty regular file, so the item sees a real file and not a folder.
		NewFileItem item = new NewFileItem(tmp.newFile(name));
		// The file name serves as the assertion message, so a failure names the case that broke.
		assertEquals(name, icon, item.getIconID());
		assertEquals(name, type, item.getType());
	}

	// The icon is the file's kind for the viewers and the categories; the type goes to other apps.
	@Test
	public void localFilesGetTheirKindIconAndMimeType() throws Exception {
		// Upper-case "MP4" still maps to video.
		assertKind("Clip.MP4", R.drawable.file_video, "video/mp4");
		assertKind("a.jpg", R.drawable.file_image, "image/jpeg");
		assertKind("song.mp3", R.drawable.file_audio, "audio/mpeg");
		assertKind("b.pdf", R.drawable.file_pdf, "application/pdf");
		assertKind("c.docx", R.drawable.file_doc, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		assertKind("notes", R.drawable.icon_any, "*/*");
		// Named x.jpg but a directory: being a directory wins over the extension.
		assertEquals(R.drawable.file_folder, new NewFileItem(tmp.newFolder("x.jpg")).getIconID());
	}

	// A listing line with a German month name: the parser leaves the date unread, and the item is
	// listed without one, as a WebDAV entry without a date is.
	@Test
	public void anFtpEntryWhoseDateTheParserCannotReadIsListedUndated() {
		FTPFile entry = new UnixFTPEntryParser().parseFTPEntry("-rw-r--r-- 1 ftp ftp 42 Dez 24 12:00 song.mp3");
		NewFileItem item = new NewFileItem(entry, "/sda1", true);
		assertEquals("song.mp3", item.getName());
		assertEquals(R.drawable.file_audio, item.getIconID());
		assertEquals("", item.getDate());
		assertEquals(0, item.getDateTimeLength());
	}
}
