/*
 * Tests uploads to the Device, each on a fresh Device over a temporary folder that is stopped
 * afterwards. An upload goes from the Collection, or from its SD card screen, to the remote folder
 * picker, and the result goes back to the Collection while the device holds its answers. The test
 * then polls until the device's copy matches the local file and the main tab shows Status. Uploads
 * repeated onto an existing copy test the replace dialog, and a file larger than the partition's
 * free space tests the no-space dialog.
 */
package com.obnonor.wistream.local;

import static com.obnonor.wistream.local.Taps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ListView;

import com.mileren.data_reader.R;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.StartApp;
import com.obnonor.wistream.file.NewFileItem;
import com.obnonor.wistream.gui.MainTabActivity;
import com.obnonor.wistream.remote.ChooseLocationActicity;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Device;

/** Uploads from the Collection tab and from the SD card ("Upload from Smart Device") to the device. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Device device;
	private File sda1;
	private CollectionActivity activity;
	private ListView list;

	@Before
	public void startApp() throws Exception {
		// Rate 0 is passed through to the device's ftpRate.
		device = launch(tmp.newFolder("device"), 0);
		// The same partition folder that launch made inside the device's storage.
		sda1 = new File(tmp.getRoot(), "device/sda1");
		// A second folder, with a name outside Latin-1, for uploads to a chosen folder.
		new File(sda1, "上傳").mkdir();
	}

	private void open() {
		activity = start(CollectionActivity.class);
		list = activity.findViewById(R.id.collectionListFile);
	}

	@After
	public void stopDevice() {
		device.stop();
	}

	/** Runs the remote folder picker, in the folder given, to its Upload button. */
	private ChooseLocationActicity pickRemote(Activity caller, String folder) throws Exception {
		ChooseLocationActicity picker = next(caller, ChooseLocationActicity.class);
		ListView folders = picker.findViewById(R.id.lvFolder);
		// One row means the first listing has arrived; the tap below needs rows in place.
		StartApp.idleUntil(() -> folders.getCount() == 1);
		if (folder != null) {
			tap(folders, folder);
			// After the folder opens, its first row becomes the back row, which marks the new
			// listing.
			StartApp.idleUntil(() -> ((NewFileItem) folders.getItemAtPosition(0)).isBack());
		}
		// The picker is returned unhanded; callers pass it to handBack or handBackAnsweredLate.
		picker.findViewById(R.id.btnUpload).performClick();
		return picker;
	}

	/**
	 * Hands the picker's result back to the Collection while the device holds its answers: the
	 * Collection must ask for the free space off the UI thread.
	 */
	private void handBackAnsweredLate(Activity screen) {
		// While the lock is held the device answers nothing, so if the Collection asked for free
		// space on the UI thread, handBack would never return.
		device.answers.lock();
		try {
			handBack(activity, screen);
		} finally {
			device.answers.unlock();
		}
	}

	private String tab() {
		return ((MainTabActivity) main).getTabHost().getCurrentTabTag();
	}

	@Test
	public void uploadsACollectionFileAndAsksBeforeReplacingIt() throws Exception {
		File song = write(new File(collection(), "song.mp3"), 70000);
		try (RandomAccessFile big = new RandomAccessFile(new File(collection(), "big.iso"), "rw")) {
			// A sparse file 1 GiB (1 << 30 bytes) larger than sda1's free space, so its upload
			// must be refused.
			big.setLength(sda1.getUsableSpace() + (1 << 30));
		}
		open();
		longPress(list, row(list, "song.mp3"));
		popup(R.id.upload);
		ChooseLocationActicity picker = pickRemote(activity, null);
		handBackAnsweredLate(picker);
		StartApp.idleUntil(() -> same(song, new File(sda1, "song.mp3")));
		StartApp.idleUntil(() -> "Status".equals(tab()));

		// 90000 bytes give new content, and song.mp3 already exists on the device, so the next
		// upload must ask before replacing it.
		write(song, 90000);
		handBackAnsweredLate(picker);
		StartApp.idleUntil(() -> activity.getString(R.string.file_replace_msg).equals(dialogText()));
		answer(AlertDialog.BUTTON_POSITIVE);
		StartApp.idleUntil(() -> same(song, new File(sda1, "song.mp3")));

		// more than the partition's free space, as FREE_SPACE.READ reports it
		longPress(list, row(list, "big.iso"));
		// Only a long press selects big.iso; the picker's earlier result is handed back again
		// rather than running the popup and picker once more.
		handBackAnsweredLate(picker);
		StartApp.idleUntil(() -> activity.getString(R.string._no_space_on_device).equals(dialogText()));
	}

	// The third and fourth uploads, of the clip changed, go to the default folder and to the chosen
	// one again (neither name is Latin-1): the app asks before replacing, and each copy is replaced.
	@Test
	public void uploadsFromTheSdCardToTheDefaultAndToAChosenFolder() throws Exception {
		File clip = write(new File(tmp.getRoot(), "card/片段.mp4"), 50000);
		open();
		// Rounds one and two make the copies in the default and the chosen folder; rounds three
		// and four find them and must replace them.
		for (String folder : new String[] { null, "上傳", null, "上傳" }) {
			File sent = new File(folder == null ? sda1 : new File(sda1, folder), clip.getName());
			boolean again = sent.exists();
			if (again)
				write(clip, 60000);
			tap(list, AppConfig.STR_UPLOAD_SMART_DEVICE);
			UploadFormSDCard sd = next(activity, UploadFormSDCard.class);
			sd.findViewById(R.id.btnSDUpload).performClick();
			// Upload with no file selected only shows a toast.
			assertEquals(AppConfig.STR_NO_FILE_SELECTED, ShadowToast.getTextOfLatestToast());
			// the user browses from /mnt/ down to the card's folder
			sd.currentFile = new File(clip.getParentFile(), "x");
			// Back from the made-up child x lists its parent, the card folder.
			sd.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			tap(sd.localFileListView, clip.getName());
			if (folder == null) {
				sd.findViewById(R.id.btnSDUpload).performClick();
			} else {
				sd.findViewById(R.id.btnChangeFolder).performClick();
				// The picker's result goes back to the SD card screen, and that screen's result
				// then goes to the Collection.
				handBack(sd, pickRemote(sd, folder));
			}
			handBackAnsweredLate(sd);
			if (again) {
				StartApp.idleUntil(() -> activity.getString(R.string.file_replace_msg).equals(dialogText()));
				answer(AlertDialog.BUTTON_POSITIVE);
			}
			StartApp.idleUntil(() -> same(clip, sent));
			StartApp.idleUntil(() -> "Status".equals(tab()));
		}
	}
}
