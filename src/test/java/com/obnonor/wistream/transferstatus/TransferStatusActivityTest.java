/*
 * Drives the transfer status screen over a running Device through the Taps helpers. Setup launches
 * with the temporary root and 32 * 1024, opens the activity and keeps its transfer list. Each test
 * queues a download or upload on CommonResource.transManager and waits with StartApp.idleUntil for
 * a status text in the first row, which row() reads. Long-press menus are answered by index, so
 * item 0 is Pause, Resume, Remove or Retry depending on the row's state.
 */
package com.obnonor.wistream.transferstatus;

import static com.obnonor.wistream.local.Taps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.mileren.data_reader.R;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.WiStream;
import com.obnonor.wistream.StartApp;
import com.obnonor.wistream.commonresource.CommonResource;
import com.obnonor.wistream.file.NewFileItem;
import com.obnonor.wistream.file.Status;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class TransferStatusActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Device device;
	private TransferStatusActivity activity;
	private ListView list;

	@Before
	public void startApp() throws Exception {
		device = launch(tmp.getRoot(), 32 * 1024);
		activity = start(TransferStatusActivity.class);
		list = activity.findViewById(R.id.listTransferStatus);
	}

	@After
	public void stopDevice() {
		device.stop();
	}

	/**
	 * Idles first so pending UI updates reach the list. Only the first row is read, which is why
	 * each test keeps one transfer in view at a time; an empty list gives "".
	 */
	private String row() {
		idle();
		return list.getCount() == 0 ? "" : ((TextView) list.getChildAt(0).findViewById(R.id.txtTaskStatus)).getText().toString();
	}

	@Test
	public void aRunningDownloadShowsProgressPausesResumesAndIsCleared() throws Exception {
		File film = write(new File(tmp.getRoot(), "sda1/film.mp4"), 96 * 1024);
		NewFileItem item = download("film.mp4");
		// Progress above 5 together with a row such as "12%" shows the download is under way and
		// drawn as a percentage, so Pause acts on a running transfer.
		StartApp.idleUntil(() -> item.getProgress() > 5 && row().matches("\\d+%"));
		longPress(list, 0);
		answer(0); // Pause
		StartApp.idleUntil(() -> activity.getString(R.string.msg_paused).equals(row()));
		longPress(list, 0);
		answer(0); // Resume
		// After Resume the download must run to the end; the copy in the collection is then
		// compared byte for byte with the source.
		StartApp.idleUntil(() -> AppConfig.STR_DONE.equals(row()));
		assertTrue(same(film, new File(collection(), "film.mp4")));
		// Clear must empty both the visible list and the manager's own list.
		activity.findViewById(R.id.btnClear).performClick();
		idle();
		assertEquals(0, list.getCount());
		assertTrue(CommonResource.transManager.getList().isEmpty());
	}

	@Test
	public void theDownloadRecordMarksTheRemoteFileAndOutlivesTheApp() throws Exception {
		write(new File(tmp.getRoot(), "sda1/song.mp3"), 1000);
		download("song.mp3");
		StartApp.idleUntil(() -> finished());
		assertTrue(remote("song.mp3").getIsAlreadyDownload());
		// Deleting the saved record makes the final check depend on the exit path writing it
		// again.
		assertTrue(new File(CommonResource.getPackageDir(), "record.data").delete());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		answer(AlertDialog.BUTTON_POSITIVE); // Exit
		// Dropping the in-memory record forces the new WiStream to load it from disk, so the check
		// below proves it was saved at exit.
		CommonResource.setDownloadRecord(null);
		new WiStream();
		assertTrue(remote("song.mp3").getIsAlreadyDownload());
	}

	// Folder uploads and empty files report no progress: removing their finished row must not delete them on the device
	@Test
	public void removingAFinishedUploadKeepsItAndAFailedOneRetries() throws Exception {
		File album = new File(collection(), "album");
		album.mkdir();
		upload(new NewFileItem(album));
		StartApp.idleUntil(() -> AppConfig.STR_DONE.equals(row()));
		longPress(list, 0);
		answer(0); // Remove
		assertEquals(0, list.getCount());
		// A deletion that should not happen can't be waited for, so a fixed pause gives any
		// deletion time to reach the device first.
		Thread.sleep(1000);
		assertTrue(new File(tmp.getRoot(), "sda1/album").isDirectory());

		// late.txt does not exist yet when queued, so the upload ends in msg_error; writing it
		// afterwards lets Retry succeed.
		NewFileItem late = new NewFileItem(new File(collection(), "late.txt"));
		upload(late);
		StartApp.idleUntil(() -> activity.getString(R.string.msg_error).equals(row()));
		write(late.getFile(), 3000);
		longPress(list, 0);
		answer(0); // Retry
		StartApp.idleUntil(() -> same(late.getFile(), new File(tmp.getRoot(), "sda1/late.txt")));
	}

	/**
	 * Uploads go to /sda1 on the device; path and status must be set before enqueue hands the item
	 * over.
	 */
	private static void upload(NewFileItem item) {
		item.setUploadPath("/sda1");
		item.setStatus(Status.Upload);
		CommonResource.transManager.enqueue(item);
	}
}
