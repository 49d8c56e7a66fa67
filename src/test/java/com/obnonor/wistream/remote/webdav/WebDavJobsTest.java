/*
 * Tests the Remote tab in WebDAV mode, where the splash screen's discovery is answered. The setup
 * builds two partitions, sda1 with sample files and folders and an empty sdb1, starts the Device
 * over them and opens sda1 in WiStreamActivity. The tests cover browsing, opening media over HTTP,
 * downloads with resume, stopping an upload, uploads from CollectionActivity, and the move picker
 * when folders disappear. They also cover rename with its clash check, new folders, and moves and
 * deletes. Static helpers run any picker the app starts for a result, answer dialogs and press
 * popup buttons. Each test checks its result in the files under the temporary root.
 */
package com.obnonor.wistream.remote.webdav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.mileren.data_reader.R;
import com.obnonor.lib.task.SixTask;
import com.obnonor.wistream.StartApp;
import com.obnonor.wistream.commonresource.CommonResource;
import com.obnonor.wistream.file.NewFileItem;
import com.obnonor.wistream.file.Status;
import com.obnonor.wistream.local.CollectionActivity;
import com.obnonor.wistream.local.Taps;
import com.obnonor.wistream.musicplayer.WiStreamMusicPlayerView;
import com.obnonor.wistream.remote.ChooseLocationActicity;
import com.obnonor.wistream.photoviewer.PhotoURLViewActivity;
import com.obnonor.wistream.remote.RemoteTab;
import com.obnonor.wistream.remote.WiStreamActivity;
import com.obraro.common.util.CommonCaller;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import standin.Device;

/**
 * The Remote tab's jobs and the uploads when the splash screen's discovery is answered: the app
 * then works through WebDavServer at port 8081 of the device stand-in.
 */
@RunWith(StartApp.WithHttpClient.class)
public class WebDavJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Device device;
	private File sda1;
	private WiStreamActivity remote;
	private ListView list;

	@Before
	public void startInWebDavMode() throws Exception {
		// docs/leer is left empty, to check that a folder download still makes empty folders; sdb1
		// is there so the root menu shows two partitions.
		sda1 = new File(tmp.getRoot(), "sda1");
		new File(sda1, "docs").mkdirs();
		new File(sda1, "dest").mkdirs();
		new File(sda1, "docs/leer").mkdirs();
		new File(tmp.getRoot(), "sdb1").mkdirs();
		Files.write(new File(sda1, "docs/a.txt").toPath(), "alpha".getBytes());
		Files.write(new File(sda1, "notes.txt").toPath(), "notes of the day".getBytes());
		Files.write(new File(sda1, "old.txt").toPath(), "old".getBytes());
		Files.write(new File(sda1, "photo.jpg").toPath(), "jpeg bytes".getBytes());
		Files.write(new File(sda1, "song.mp3").toPath(), "mp3 bytes".getBytes());
		device = new Device(tmp.getRoot());
		// the app reaches WebDAV at port 8081 itself; the rest take free ports
		device.udpPort = device.ftpPort = device.httpPort = device.lookupPort = 0;
		device.start();
		// Discovery is pointed at the device's own UDP port, given after start, so it is answered
		// and the app takes the WebDAV path.
		StartApp.pointAt(device, device.udpPort);
		StartApp.launch();
		remote = Robolectric.buildActivity(WiStreamActivity.class).setup().get();
		list = remote.findViewById(R.id.listFile);
		// the root menu lists the two partitions
		waitFor("sdb1");
		click("sda1");
		waitFor("notes.txt");
	}

	@After
	public void stopDevice() {
		StartApp.stop(device);
	}

	private List<String> names() {
		return RemoteTab.rows(list);
	}

	private void waitFor(String name) throws Exception {
		// Unlike RemoteTab.await, this does not wait for a loading dialog to close.
		StartApp.idleUntil(() -> names().contains(name));
	}

	private void click(String name) {
		shadowOf(list).performItemClick(names().indexOf(name));
	}

	/** Long-presses a row and presses a button of the popup that opens. */
	private static void popup(Activity activity, ListView rows, int row, int button) {
		// Takes any activity and list, so the same helper serves both WiStreamActivity and
		// CollectionActivity.
		activity.onCreateContextMenu(null, rows, new AdapterView.AdapterContextMenuInfo(null, row, row));
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
	}

	/** Runs the picker the activity opened for a result, lets it go into folders, and presses its button. */
	private static void pick(Activity from, String... folders) throws Exception {
		// The picker class comes from the started intent's component, so the one helper runs both
		// ChooseLocationActicity and the upload picker.
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		Activity picker = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class),
				started.intent).setup().get();
		ListView rows = picker.findViewById(R.id.lvFolder);
		for (String folder : folders) {
			// A folder counts as entered once its name has left the list; it has to be listed
			// before it can be tapped.
			StartApp.idleUntil(() -> RemoteTab.rows(rows).indexOf(folder) >= 0);
			shadowOf(rows).performItemClick(RemoteTab.rows(rows).indexOf(folder));
			StartApp.idleUntil(() -> RemoteTab.rows(rows).indexOf(folder) < 0);
		}
		// With no folders given, the picker accepts the folder it opened in.
		picker.findViewById(R.id.btnUpload).performClick();
		shadowOf(from).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** Types into the latest dialog's text box and presses its positive button. */
	private static void answer(String text) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// A null text only confirms the dialog, for yes/no prompts.
		if (text != null)
			((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static byte[] fetch(String url) throws Exception {
		// Reads the whole response; try-with-resources closes the stream even if the read fails.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void browsesFoldersAndOpensAnImageAndASongOverHttp() throws Exception {
		// The tab opened straight into sda1, so the partition row is no longer listed.
		assertFalse(names().contains("sda1"));
		click("docs");
		waitFor("a.txt");
		// The first row leads back up, so the files of sda1 show again.
		click(names().get(0));
		waitFor("notes.txt");

		click("photo.jpg");
		assertEquals(PhotoURLViewActivity.class.getName(), shadowOf(remote).getNextStartedActivity().getComponent().getClassName());
		// The image list's first entry has an HTTP address that serves the file's exact bytes.
		assertEquals("jpeg bytes", new String(fetch(CommonResource.getRemoteImageList().get(0).getImageHTTPPath())));
		click("song.mp3");
		assertEquals(WiStreamMusicPlayerView.class.getName(), shadowOf(remote).getNextStartedActivity().getComponent().getClassName());
		assertEquals("mp3 bytes", new String(fetch(CommonResource.getRemoteMusicAlbum().getMusicItem(0).getPath())));
	}

	@Test
	public void downloadsAFileAndResumesAPartlyDownloadedOneThenStopsAnUpload() throws Exception {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		File collection = new File(Environment.getExternalStorageDirectory(), "WiFiDataReader");
		// a part fetched before: only the rest is added
		Files.write(new File(CommonResource.getDownloadTempPath(), "song.mp3_download").toPath(), "mp3 ".getBytes());
		popup(remote, list, names().indexOf("song.mp3"), R.id.download);
		// The picker is accepted where it opens, the Collection folder checked below.
		pick(remote);
		StartApp.idleUntil(() -> new File(collection, "song.mp3").exists());
		assertEquals("mp3 bytes", new String(Files.readAllBytes(new File(collection, "song.mp3").toPath())));

		popup(remote, list, names().indexOf("docs"), R.id.download);
		pick(remote);
		StartApp.idleUntil(() -> new File(collection, "docs/a.txt").exists());
		assertEquals("alpha", new String(Files.readAllBytes(new File(collection, "docs/a.txt").toPath())));
		// a folder's task makes its folder, empty ones too, and sends no GET for it
		StartApp.idleUntil(() -> new File(collection, "docs/leer").isDirectory() && Taps.finished());
		assertFalse(new File(CommonResource.getDownloadTempPath(), "docs_download").exists());

		// after the downloads, an upload stops when asked
		try (RandomAccessFile file = new RandomAccessFile(new File(collection, "big.bin"), "rw")) {
			// 64 << 20 is 67108864 bytes, large enough that the upload is still running when it is
			// stopped.
			file.setLength(64 << 20);
		}
		NewFileItem big = new NewFileItem(new File(collection, "big.bin"));
		big.setUploadPath("/sda1");
		big.setStatus(Status.Upload);
		CommonResource.transManager.enqueue(big);
		// The upload is polled for up to 20 seconds with plain sleeps, until the first bytes reach
		// the device, so the stop lands in the middle of the transfer.
		for (long end = System.currentTimeMillis() + 20000; new File(sda1, "big.bin").length() == 0 && System.currentTimeMillis() < end;)
			Thread.sleep(1);
		CommonResource.transManager.stop(big);
		// The first task in the manager's list is watched until it leaves EXECUTING, and then it
		// must be STOPPED.
		StartApp.idleUntil(() -> CommonResource.transManager.getList().get(0).state != SixTask.SixTaskState.EXECUTING);
		// Fewer than 67108864 bytes on the device proves the transfer was cut short.
		assertTrue(new File(sda1, "big.bin").length() < 64 << 20);
		assertEquals(SixTask.SixTaskState.STOPPED, CommonResource.transManager.getList().get(0).state);
	}

	@Test
	public void uploadsFromTheCollection() throws Exception {
		File collection = new File(Environment.getExternalStorageDirectory(), "WiFiDataReader");
		Files.write(new File(collection, "up.txt").toPath(), "uploaded".getBytes());
		CollectionActivity local = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		ListView rows = local.findViewById(R.id.collectionListFile);
		StartApp.idleUntil(() -> RemoteTab.rows(rows).indexOf("up.txt") >= 0);
		popup(local, rows, RemoteTab.rows(rows).indexOf("up.txt"), R.id.upload);
		// The upload picker starts at the partition list, so it goes into sda1 and then dest.
		pick(local, "sda1", "dest");
		// 8 is the length of "uploaded", so the wait ends only when the whole file has arrived.
		StartApp.idleUntil(() -> new File(sda1, "dest/up.txt").length() == 8);
		assertEquals("uploaded", new String(Files.readAllBytes(new File(sda1, "dest/up.txt").toPath())));

		// one partition left (the other card taken out): the picker opens in it
		assertTrue(new File(tmp.getRoot(), "sdb1").delete());
		StartApp.idleUntil(() -> !CommonCaller.getBoolShowMultiPartition());
		popup(local, rows, RemoteTab.rows(rows).indexOf("up.txt"), R.id.upload);
		pick(local, "docs");
		StartApp.idleUntil(() -> new File(sda1, "docs/up.txt").length() == 8);
	}

	// The move picker when folders go from the device: a tapped folder that is gone, then the
	// partition itself (its card taken out), leave no loading dialog up and no list to crash on.
	@Test
	public void movePickerOutlivesFoldersGoneFromTheDevice() throws Exception {
		popup(remote, list, names().indexOf("notes.txt"), R.id.move);
		// A confirm dialog comes before the move picker.
		answer(null);
		Intent move = shadowOf(remote).getNextStartedActivityForResult().intent;
		ListView rows = Robolectric.buildActivity(ChooseLocationActicity.class, move).setup().get().findViewById(R.id.lvFolder);
		StartApp.idleUntil(() -> RemoteTab.rows(rows).contains("dest") && !RemoteTab.loading());
		// dest is empty, so deleting it on disk works, and the tap that follows reaches a folder
		// that is already gone.
		assertTrue(new File(sda1, "dest").delete());
		shadowOf(rows).performItemClick(RemoteTab.rows(rows).indexOf("dest"));
		StartApp.idleUntil(() -> !RemoteTab.loading());

		// Renaming sda1 away removes the partition the move started from; a new picker built from
		// the same intent must end with no rows and no loading dialog.
		assertTrue(sda1.renameTo(new File(tmp.getRoot(), "out")));
		StartApp.idleUntil(() -> !CommonCaller.getBoolShowMultiPartition());
		ListView none = Robolectric.buildActivity(ChooseLocationActicity.class, move).setup().get().findViewById(R.id.lvFolder);
		StartApp.idleUntil(() -> !RemoteTab.loading());
		assertEquals(0, none.getCount());
	}

	@Test
	public void renamesWithTheClashCheckAndCreatesAFolder() throws Exception {
		popup(remote, list, names().indexOf("notes.txt"), R.id.rename);
		answer("memo");
		waitFor("memo.txt");
		assertTrue(new File(sda1, "memo.txt").exists());

		// a clash asks first, then the file takes the name over
		popup(remote, list, names().indexOf("memo.txt"), R.id.rename);
		answer("old");
		// The clash with old.txt brings up a dialog titled with the file-exists text, and
		// confirming it lets memo.txt take the name.
		assertEquals(remote.getString(R.string._file_exists), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		answer(null);
		StartApp.idleUntil(() -> !names().contains("memo.txt"));
		assertEquals("notes of the day", new String(Files.readAllBytes(new File(sda1, "old.txt").toPath())));

		remote.findViewById(R.id.createFolder).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.create_new_folder).performClick();
		// A name with a space inside is accepted.
		answer("new folder");
		waitFor("new folder");
		assertTrue(new File(sda1, "new folder").isDirectory());
	}

	@Test
	public void movesAndDeletesAFileAndAFolder() throws Exception {
		popup(remote, list, names().indexOf("notes.txt"), R.id.move);
		answer(null);
		pick(remote, "dest");
		StartApp.idleUntil(() -> !names().contains("notes.txt"));
		assertTrue(new File(sda1, "dest/notes.txt").isFile());
		popup(remote, list, names().indexOf("docs"), R.id.move);
		answer(null);
		// Moving the folder takes its content along, as the check on dest/docs/a.txt shows.
		pick(remote, "dest");
		StartApp.idleUntil(() -> !names().contains("docs"));
		assertArrayEquals("alpha".getBytes(), Files.readAllBytes(new File(sda1, "dest/docs/a.txt").toPath()));

		popup(remote, list, names().indexOf("song.mp3"), R.id.delete);
		answer(null);
		StartApp.idleUntil(() -> !names().contains("song.mp3"));
		// dest now holds both moved items, so deletedir must remove a folder that has content.
		popup(remote, list, names().indexOf("dest"), R.id.deletedir);
		answer(null);
		StartApp.idleUntil(() -> !names().contains("dest"));
		assertFalse(new File(sda1, "song.mp3").exists());
		assertFalse(new File(sda1, "dest").exists());
	}
}
