/*
 * Drives CollectionActivity through folder navigation, sorting, creating, renaming, deleting,
 * moving and opening files, after launching the app against a local Device. The taps, waits and
 * dialog answers come from helpers statically imported from Taps. Here, operation opens the
 * operations popup and rowAction opens a row's long-press menu, and each then picks a popup
 * button. Each test writes files straight into the collection folder col before open(), so the
 * activity finds them when it starts. The results are checked both on disk and in the list rows.
 */
package com.obnonor.wistream.local;

import static com.obnonor.wistream.local.Taps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mileren.data_reader.R;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.StartApp;
import com.obnonor.wistream.commonresource.CommonResource;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class CollectionActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Device device;
	private File col;
	private CollectionActivity activity;
	private ListView list;

	@Before
	public void startApp() throws Exception {
		// The Device serves tmp's root, and col is the folder whose contents the activity lists.
		device = launch(tmp.getRoot(), 0);
		col = collection();
	}

	@After
	public void stopDevice() {
		// Stopped after every test, so each test launches a fresh device.
		device.stop();
	}

	private void open() {
		activity = start(CollectionActivity.class);
		// Reassigned on every open(), since each call starts a new activity.
		list = activity.findViewById(R.id.collectionListFile);
	}

	private String title() {
		return ((TextView) activity.findViewById(R.id.collectionTxtTitle)).getText().toString();
	}

	private void back() {
		// Calls onKeyDown directly with a BACK down event, then idles so the work it posts gets to
		// run.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private void operation(int button) {
		// Clicking collectionCreateFolder opens the popup from which the sort, new-folder and
		// multi-delete buttons are all picked.
		activity.findViewById(R.id.collectionCreateFolder).performClick();
		popup(button);
	}

	private void rowAction(String name, int button) {
		longPress(list, row(list, name));
		popup(button);
	}

	/** Types into the dialog's text box and confirms. */
	private void type(String text) {
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
		answer(AlertDialog.BUTTON_POSITIVE);
	}

	private String[] rows() {
		// Counts every adapter row, including the leading upload row or up row.
		String[] names = new String[list.getCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = name(list, i);
		return names;
	}

	@Test
	public void browsesFoldersUpAndBackAndSorts() throws Exception {
		new File(col, "a/b").mkdirs();
		// Modification times of 1000000, 2000000 and 3000000 ms put c.mp3 before a.txt before
		// b.avi, an order unlike their names.
		write(new File(col, "c.mp3"), 1).setLastModified(1000000);
		write(new File(col, "a.txt"), 1).setLastModified(2000000);
		write(new File(col, "b.avi"), 1).setLastModified(3000000);
		open();
		tap(list, "a");
		assertEquals("a", title());
		// Inside a folder, the first row is the collection's name, which leads back up.
		assertEquals(Arrays.asList(AppConfig.STR_COLLECTION, "b"), Arrays.asList(rows()));
		tap(list, "b");
		assertEquals("b", title());
		tap(list, "a"); // the up row
		assertEquals("a", title());
		back();
		assertEquals(AppConfig.STR_COLLECTION, title());
		String up = AppConfig.STR_UPLOAD_SMART_DEVICE;
		// Default order: the upload row, then folders, then files by name.
		assertEquals(Arrays.asList(up, "a", "a.txt", "b.avi", "c.mp3"), Arrays.asList(rows()));
		operation(R.id.sort_by_type);
		// Folders stay first under every sort; sorted by type, the files come as avi, mp3, txt.
		assertEquals(Arrays.asList(up, "a", "b.avi", "c.mp3", "a.txt"), Arrays.asList(rows()));
		operation(R.id.sort_by_date);
		// By date, oldest first: c.mp3 at 1000000 ms, a.txt at 2000000, b.avi at 3000000.
		assertEquals(Arrays.asList(up, "a", "c.mp3", "a.txt", "b.avi"), Arrays.asList(rows()));
		back();
		// Back at the top level asks whether to exit instead of leaving a folder.
		assertEquals(AppConfig.STR_EXIT_APP, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void createsAFolderButNotOneThatExists() throws Exception {
		open();
		operation(R.id.create_new_folder);
		type("new");
		// The new folder shows up as row 1, after the upload row, once the creation has finished.
		StartApp.idleUntil(() -> list.getCount() == 2 && "new".equals(name(list, 1)));
		assertTrue(new File(col, "new").isDirectory());
		operation(R.id.create_new_folder);
		type("new");
		// A second folder with the same name ends in the failure dialog.
		StartApp.idleUntil(() -> activity.getString(R.string._fail_create).equals(dialogText()));
	}

	@Test
	public void renamesKeepingTheExtensionAndAsksBeforeOverwriting() throws Exception {
		File photo = write(new File(col, "photo.jpg"), 10);
		write(new File(col, "trip.jpg"), 20);
		new File(col, "f").mkdir();
		open();
		rowAction("photo.jpg", R.id.rename);
		// The rename box starts with the name without .jpg, so typing "trip" aims at trip.jpg.
		assertEquals("photo", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		type("trip");
		// trip.jpg already exists, so a confirmation comes first; accepting overwrites it with
		// photo's 10 bytes.
		assertEquals(activity.getString(R.string._file_exists_modify), dialogText());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(photo.exists());
		assertEquals(10, new File(col, "trip.jpg").length());
		// Folders are renamed through renamedir, not rename.
		rowAction("f", R.id.renamedir);
		type("g");
		assertTrue(new File(col, "g").isDirectory());
		assertEquals(Arrays.asList(AppConfig.STR_UPLOAD_SMART_DEVICE, "g", "trip.jpg"), Arrays.asList(rows()));
	}

	@Test
	public void deletingADownloadedFileDropsItsRecordAndStatusRow() throws Exception {
		// A 5000-byte file on the device's sda1 is downloaded into the collection first, so the
		// delete has a record and a status row to drop.
		write(new File(tmp.getRoot(), "sda1/song.mp3"), 5000);
		download("song.mp3");
		StartApp.idleUntil(() -> finished());
		assertTrue(remote("song.mp3").getIsAlreadyDownload());
		write(new File(col, "x.txt"), 1);
		new File(col, "d/e").mkdirs();
		open();
		rowAction("song.mp3", R.id.delete);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(col, "song.mp3").exists());
		assertFalse(remote("song.mp3").getIsAlreadyDownload());
		// The transfer manager lists nothing after the delete.
		assertTrue(CommonResource.transManager.getList().isEmpty());

		// several at once: the select-all row takes the place of the upload row
		activity.findViewById(R.id.collectionMultiSelection).performClick();
		assertEquals(activity.getString(R.string._select_all), name(list, 0));
		// Select-all also takes the folder d with its subfolder e, and x.txt.
		tap(list, activity.getString(R.string._select_all));
		operation(R.id.deleteMulti);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList(AppConfig.STR_UPLOAD_SMART_DEVICE), Arrays.asList(rows()));
		// An empty col shows that folder d went too, together with its subfolder e.
		assertEquals(0, col.list().length);
	}

	@Test
	public void movesIntoTheFolderPickedInLocalPathActivity() throws Exception {
		new File(col, "a/b").mkdirs();
		write(new File(col, "m.txt"), 7);
		open();
		rowAction("m.txt", R.id.move);
		// The move is confirmed first; the activity then starts LocalPathActivity to pick the
		// target folder.
		answer(AlertDialog.BUTTON_POSITIVE);
		LocalPathActivity picker = next(activity, LocalPathActivity.class);
		ListView folders = picker.findViewById(R.id.lvFolder);
		tap(folders, "a");
		picker.findViewById(R.id.btnUpload).performClick();
		// The picker's result goes back to the collection activity, which then moves the file.
		handBack(activity, picker);
		assertTrue(new File(col, "a/m.txt").isFile());
		// m.txt has left the top-level rows, and only the folder a remains.
		assertEquals(Arrays.asList(AppConfig.STR_UPLOAD_SMART_DEVICE, "a"), Arrays.asList(rows()));
	}

	@Test
	public void exportsAndOpensFilesInOtherApps() throws Exception {
		File video = write(new File(col, "v.mp4"), 1);
		File doc = write(new File(col, "d.pdf"), 1);
		open();
		rowAction("d.pdf", R.id.export);
		// The send intent arrives wrapped in EXTRA_INTENT of the started activity, with the file's
		// URI as its stream.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(doc), send.getParcelableExtra(Intent.EXTRA_STREAM));

		tap(list, "v.mp4");
		// No activity is registered for video/mp4 yet, so tapping the video shows the no-app
		// dialog instead of starting anything.
		assertEquals(activity.getString(R.string._no_app_support), dialogText());
		ComponentName viewer = new ComponentName("some.viewer", "some.viewer.View");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataType("video/*");
		filter.addDataType("application/pdf");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
		tap(list, "v.mp4");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(video.getPath(), view.getData().getPath());
		assertEquals("video/mp4", view.getType());
		tap(list, "d.pdf");
		view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// For the PDF the whole data URI is compared with the file's URI, not just its path as for
		// the video.
		assertEquals(doc.toURI().toString(), view.getData().toString());
	}
}
