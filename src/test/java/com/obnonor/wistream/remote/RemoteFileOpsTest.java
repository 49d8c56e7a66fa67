/*
 * Runs the Remote tab's file jobs over FTP against real files in the device's storage folder. Each
 * test opens Folder View through RemoteTab.openFolderView and drives the row popups or the
 * operation menu. It answers the dialogs that follow and then checks both the list and the disk.
 * The helpers here tap the operation menu, fill a text dialog and wait for a row to leave the
 * list. The last test reads the activity's private selection map by reflection, so it can steer
 * which delete fails.
 */
package com.obnonor.wistream.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.mileren.data_reader.R;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.StartApp;
import com.obnonor.wistream.commonresource.CommonResource;
import com.obnonor.wistream.file.NewFileItem;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteFileOpsTest extends RemoteTab {

	/** Types the text into the latest dialog's box and confirms. */
	private AlertDialog enter(String text) {
		// The dialog's own view is taken to be the EditText; a dialog built otherwise would fail
		// the cast.
		AlertDialog dialog = dialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the button posted, so a following dialog or message is
		// already shown on return.
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog is returned so a caller can check that no newer dialog came after it.
		return dialog;
	}

	private void gone(String row) throws InterruptedException {
		// A row counts as gone only once no loading dialog shows either, so the list being checked
		// is the reloaded one.
		StartApp.idleUntil(() -> !rows().contains(row) && !loading());
	}

	/** Taps a button of the menu the top-left operation image opens. */
	private void operation(int button) {
		// The createFolder view is the top-left image that opens the operation menu; tap() then
		// presses a button in that newest popup.
		wi.findViewById(R.id.createFolder).performClick();
		tap(button);
	}

	private String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	private String text(String path) throws Exception {
		return new String(Files.readAllBytes(new File(storage(), path).toPath()), "UTF-8");
	}

	// Rename keeps the extension and asks before taking an existing name; folders rename too.
	@Test
	public void renameAsksBeforeTakingAnExistingName() throws Exception {
		file("sda1/a.txt", "a");
		file("sda1/c.txt", "c");
		file("sda1/docs/x.txt", "x");
		openFolderView("a.txt");
		popup("a.txt", R.id.rename);
		// The rename box is filled with the name without its extension: "a" for a.txt.
		assertEquals("a", ((EditText) shadowOf(dialog()).getView()).getText().toString());
		enter("b");
		await("b.txt");
		assertEquals("a", text("sda1/b.txt"));
		popup("b.txt", R.id.rename);
		// "c" plus the kept ".txt" clashes with c.txt, so a dialog titled with the file-exists
		// text comes up before anything is renamed.
		enter("c");
		assertEquals(wi.getString(R.string._file_exists), shadowOf(dialog()).getTitle());
		confirm();
		// Confirming the clash renames anyway, so b.txt leaves the list and c.txt on disk now
		// holds a.txt's content "a".
		gone("b.txt");
		assertEquals("a", text("sda1/c.txt"));
		popup("docs", R.id.renamedir);
		enter("papers");
		await("papers");
		assertEquals("x", text("sda1/papers/x.txt"));
	}

	// The operation menu's new folder: a leading dot is refused, an empty name ignored.
	@Test
	public void createFolderRefusesADottedName() throws Exception {
		file("sda1/a.txt", "a");
		openFolderView("a.txt");
		operation(R.id.create_new_folder);
		enter(".new");
		// A name whose first character is a dot gets a message dialog, and the check at the end
		// shows no folder was made.
		assertEquals("Forbid point be first character", message());
		operation(R.id.create_new_folder);
		AlertDialog asked = enter("");
		// An empty name leaves the input dialog as the newest one: no folder request and no
		// message followed it.
		assertTrue(asked == dialog()); // no MKD, no alert
		operation(R.id.create_new_folder);
		enter("new");
		await("new");
		assertTrue(new File(storage(), "sda1/new").isDirectory());
		assertFalse(new File(storage(), "sda1/.new").exists());
	}

	// Delete a file and a folder with its contents; the file row is found again after the control
	// connection dropped in a subfolder and Back reconnected.
	@Test
	public void deleteAFileAndAFolderWithContents() throws Exception {
		file("sda1/a.txt", "a");
		file("sda1/docs/old/note.txt", "n");
		file("sda1/docs/x.txt", "x");
		openFolderView("a.txt");
		click("docs");
		await("x.txt");
		// Dropping the control connection while inside docs makes the Back below reconnect before
		// it lists sda1 again.
		CommonResource.getServerManager().disconnect();
		back();
		await("a.txt");
		popup("a.txt", R.id.delete);
		confirm();
		gone("a.txt");
		assertFalse(new File(storage(), "sda1/a.txt").exists());
		popup("docs", R.id.deletedir);
		confirm();
		// deletedir removes docs with its nested old/note.txt, as the check on the disk proves.
		gone("docs");
		assertFalse(new File(storage(), "sda1/docs").exists());
	}

	// Move: ChooseLocationActicity picks the folder, the file goes there.
	@Test
	public void moveToAFolderPickedOnTheDevice() throws Exception {
		file("sda1/a.txt", "a");
		file("sda1/docs/old/note.txt", "n");
		openFolderView("a.txt");
		popup("a.txt", R.id.move);
		// A dialog comes before the picker, and confirming it starts ChooseLocationActicity for a
		// result.
		confirm();
		Intent started = shadowOf(wi).getNextStartedActivityForResult().intent;
		Activity picker = Robolectric.buildActivity(ChooseLocationActicity.class, started).setup().get();
		ListView folders = (ListView) picker.findViewById(R.id.lvFolder);
		// The picker lists folders only: sda1 holds one folder, docs. After docs is tapped there
		// are two rows, and row 1 is its subfolder old.
		StartApp.idleUntil(() -> folders.getAdapter().getCount() == 1);
		shadowOf(folders).performItemClick(0);
		StartApp.idleUntil(() -> folders.getAdapter().getCount() == 2);
		assertEquals("old", ((NewFileItem) folders.getAdapter().getItem(1)).getName());
		// btnUpload accepts the folder the picker is in, docs, and its result is handed back to
		// the tab.
		picker.findViewById(R.id.btnUpload).performClick();
		shadowOf(wi).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		gone("a.txt");
		assertEquals("a", text("sda1/docs/a.txt"));
	}

	// Sort by type, date and name from the operation menu.
	@Test
	public void sortByTypeDateAndName() throws Exception {
		// The times are epoch milliseconds: b.txt is the oldest at 1000000000000, then c.jpg at
		// 1200000000000, then a.mp3 at 1300000000000.
		file("sda1/b.txt", "b").setLastModified(1000000000000L);
		file("sda1/a.mp3", "a").setLastModified(1300000000000L);
		file("sda1/c.jpg", "c").setLastModified(1200000000000L);
		openFolderView("a.mp3");
		// The first row is not a file; every sort keeps it on top.
		String up = rows().get(0);
		operation(R.id.sort_by_type);
		// By type the rows follow the extension: jpg, mp3, txt.
		assertEquals(Arrays.asList(up, "c.jpg", "a.mp3", "b.txt"), rows());
		operation(R.id.sort_by_date);
		// By date the oldest comes first, as the times above give.
		assertEquals(Arrays.asList(up, "b.txt", "c.jpg", "a.mp3"), rows());
		operation(R.id.sort_by_name);
		assertEquals(Arrays.asList(up, "a.mp3", "b.txt", "c.jpg"), rows());
	}

	// Multi-select two rows and delete them; export a file (fetched to the cache) by ACTION_SEND.
	@Test
	public void multiSelectDeletesAndExportSends() throws Exception {
		file("sda1/a.txt", "a");
		file("sda1/b.txt", "b");
		file("sda1/c.txt", "c");
		openFolderView("a.txt");
		wi.findViewById(R.id.multiSelection).performClick();
		// In multi-select mode the first row becomes the select-all row.
		assertEquals(wi.getString(R.string._select_all), rows().get(0));
		click("a.txt");
		click("c.txt");
		operation(R.id.deleteMulti);
		confirm();
		gone("c.txt");
		// Only b.txt is left on disk, so both selected files went and the unselected one stayed.
		assertEquals(Arrays.asList("b.txt"), Arrays.asList(new File(storage(), "sda1").list()));
		popup("b.txt", R.id.export);
		Intent[] chooser = new Intent[1];
		// The chooser is started only after the file is fetched to the cache, so it is polled for;
		// the one-slot array carries the intent out of the lambda.
		StartApp.idleUntil(() -> (chooser[0] = shadowOf(wi).getNextStartedActivity()) != null);
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		android.net.Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared stream points at a local file that holds the device file's content "b".
		assertEquals("b", new String(Files.readAllBytes(new File(stream.getPath()).toPath())));
	}

	// Multi-select delete where the item deleted first fails (another client took it already) and
	// the last goes: the failure is told and only the row of the file deleted goes.
	@Test
	@SuppressWarnings("unchecked")
	public void multiDeleteTellsOfAnItemItCouldNotDelete() throws Exception {
		file("sda1/a.txt", "a");
		file("sda1/b.txt", "b");
		openFolderView("a.txt");
		wi.findViewById(R.id.multiSelection).performClick();
		click("a.txt");
		click("b.txt");
		// The selection map is read through reflection to find which item the delete handles
		// first, since the test cannot know that order beforehand.
		Field field = WiStreamActivity.class.getDeclaredField("dicNewFileItemIntMultiSelected");
		field.setAccessible(true);
		String first = ((Map<NewFileItem, Integer>) field.get(wi)).keySet().iterator().next().getName();
		String last = first.equals("a.txt") ? "b.txt" : "a.txt";
		// The first item's file is removed from the disk behind the app's back, so its delete
		// fails while the other one's delete succeeds.
		assertTrue(new File(storage(), "sda1/" + first).delete());
		operation(R.id.deleteMulti);
		confirm();
		// Waiting for the other row to go means the whole job has run before the message is read.
		gone(last);
		assertEquals(AppConfig.FAIL_DELETE_MSG, message());
		assertTrue(rows().contains(first));
	}
}
