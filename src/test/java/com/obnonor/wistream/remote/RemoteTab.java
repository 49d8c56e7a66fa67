/*
 * Base class for the FTP-mode Remote tab tests. It starts a Device over a temporary storage folder
 * and launches the app with discovery left unanswered, so the app uses FTP. It then builds
 * WiStreamActivity and keeps it in wi and its file list in list. Subclasses call open or
 * openFolderView first. The other helpers act on that list, on its popups and on its dialogs. The
 * close method runs after each test: it stops the activity and waits for its status poll thread,
 * and only then stops the device. rows and loading are public static so WebDavJobsTest can use
 * them with its own lists.
 */
package com.obnonor.wistream.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mileren.data_reader.R;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.StartApp;
import com.obnonor.wistream.commonresource.CommonResource;
import com.obnonor.wistream.file.NewFileItem;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Device;

/**
 * The Remote tab as the app opens it over FTP against the device stand-in (HTTP on port 80, as
 * MainTabActivity builds the device address); the tests drive it through its list, menus and dialogs.
 */
public abstract class RemoteTab {
	/**
	 * Holds the storage folder for each test; JUnit deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected Device device;
	protected ActivityController<WiStreamActivity> tab;
	protected WiStreamActivity wi;
	protected ListView list;

	/** Starts the device over the storage folder, the app (no discovery answer: FTP) and the Remote tab. */
	protected void open() throws Exception {
		// Up to 51 tries, 200 ms apart, so a port left busy by the previous test gets about ten
		// seconds to free up.
		for (int i = 0;; i++) {
			device = new Device(storage());
			// A port set to 0 gets a free one, so only the HTTP port stays fixed.
			device.udpPort = device.ftpPort = device.davPort = device.lookupPort = 0;
			device.partitionSize = 8000000; // KB: small enough for the category links
			try {
				device.start();
				break;
			} catch (BindException e) { // port 80 is busy for a moment
				device.stop();
				if (i == 50)
					throw e;
				Thread.sleep(200);
			}
		}
		// The sort type is static and outlives a test; it is reset to 0, so each test starts from
		// the same list order.
		CommonResource.intSortType = 0;
		// A loopback socket that never replies: discovery sent to it gets no answer, so the app
		// falls back to FTP. It is closed once the launch is over.
		DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		try {
			StartApp.pointAt(device, silent.getLocalPort());
			StartApp.launch();
		} finally {
			silent.close();
		}
		// The tab is built only after the launch, once the app knows the device.
		tab = Robolectric.buildActivity(WiStreamActivity.class).setup();
		wi = tab.get();
		list = (ListView) wi.findViewById(R.id.listFile);
	}

	/** Opens the tab and its Folder View, and waits for that row. */
	protected void openFolderView(String row) throws Exception {
		open();
		await(AppConfig.STR_FOLDER_VIEW);
		click(AppConfig.STR_FOLDER_VIEW);
		await(row);
	}

	/** The device's storage folder, holding the partition folders. */
	protected File storage() {
		// Calling this many times is harmless: mkdirs does nothing once the folder exists.
		File storage = new File(tmp.getRoot(), "device");
		storage.mkdirs();
		return storage;
	}

	/**
	 * Makes the parent folders and writes the text as UTF-8, replacing any earlier file at that
	 * path.
	 */
	protected File file(String path, String text) throws Exception {
		File file = new File(storage(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	@After
	public void close() throws Exception {
		// tab stays null when open was never reached, and then only the device is stopped.
		if (tab != null) {
			// onDestroy ends the status poll, resting or not; it is waited for, so that it asks
			// the next test's device nothing.
			Field field = WiStreamActivity.class.getDeclaredField("wiConnection");
			// The poll thread is read through the connection's private fields before the activity
			// is torn down, and then joined, so it has surely ended when the device stops.
			field.setAccessible(true);
			Object connection = field.get(wi);
			field = connection.getClass().getDeclaredField("threadHttp");
			field.setAccessible(true);
			Thread poll = (Thread) field.get(connection);
			tab.pause().stop().destroy();
			poll.join();
		}
		StartApp.stop(device);
	}

	/** The names of the rows the list shows. */
	protected List<String> rows() {
		return rows(list);
	}

	/** The names of the rows a list of files shows. */
	public static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		// The rows are read from the adapter, so the list need not be laid out; each item is taken
		// to be a NewFileItem.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((NewFileItem) list.getAdapter().getItem(i)).getName());
		return names;
	}

	/** Waits until the list shows a row of that name, with no loading dialog up. */
	protected void await(final String name) throws InterruptedException {
		// A row can show before the loading dialog has closed; waiting for both keeps the next tap
		// off a half-loaded list.
		StartApp.idleUntil(() -> rows().contains(name) && !loading());
	}

	/** True while a loading dialog shows, the tab's or a folder picker's. */
	public static boolean loading() {
		// Only a ProgressDialog that is still showing counts; one that has been closed does not.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ProgressDialog && dialog.isShowing())
				return true;
		return false;
	}

	protected void click(String name) {
		// An absent name gives index -1.
		shadowOf(list).performItemClick(rows().indexOf(name));
	}

	protected void back() {
		// onKeyDown is called straight on the activity, the way the tab's own Back handling
		// receives the key.
		wi.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Long-presses a row and taps a button of the popup it opens. */
	protected void popup(String name, int button) {
		int row = rows().indexOf(name);
		// The context menu callback is called directly, with position and id both set to the row
		// and no view; the tab opens its popup from there.
		wi.onCreateContextMenu(null, list, new AdapterView.AdapterContextMenuInfo(null, row, row));
		tap(button);
	}

	/** Taps a button of the popup shown last. */
	protected void tap(int button) {
		// The newest popup window is taken to be the one just opened.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
	}

	/** The latest dialog that is not the loading dialog. */
	protected AlertDialog dialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Walks from the newest dialog back and skips loading dialogs; the first other one is cast
		// to AlertDialog, and null comes back if there is none.
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (!(dialogs.get(i) instanceof ProgressDialog))
				return (AlertDialog) dialogs.get(i);
		return null;
	}

	/** Taps the latest dialog's positive button. */
	protected void confirm() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs what the button posted, so the work that follows has started before the
		// caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity the tab started for a result, answered with this result code and path. */
	protected Intent answer(int code, String path) {
		Intent started = shadowOf(wi).getNextStartedActivityForResult().intent;
		// The result carries only a "path" extra, which the tab reads as the picked folder.
		shadowOf(wi).receiveResult(started, code, new Intent().putExtra("path", path));
		return started;
	}
}
