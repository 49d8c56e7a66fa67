/*
 * Shared steps for the Robolectric tests of the Collection and Status tabs. launch starts a Device
 * on free ports, points the app at it and keeps the main activity in main, so remote and download
 * only work after it. The other helpers drive screens through Robolectric shadows, and each action
 * ends with idle, so work that a click posts to the main looper has run before the test looks
 * again. write and same create files and compare their contents for the tests' polling.
 */
package com.obnonor.wistream.local;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.obnonor.lib.task.SixTask;
import com.obnonor.lib.transmission.service.SixTransTask;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.StartApp;
import com.obnonor.wistream.commonresource.CommonResource;
import com.obnonor.wistream.file.NewFileItem;
import com.obnonor.wistream.file.Status;
import com.obraro.common.util.CommonCaller;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Device;

/** The user's steps in the Collection and Status tabs, for their tests. */
public class Taps {
	/**
	 * Set by launch; tests cast it to MainTabActivity to read the current tab.
	 */
	public static Activity main;

	/**
	 * Starts the device stand-in over storage (partition sda1/) and the app over FTP, as the
	 * splash screen leaves it when discovery gets no answer; the Remote tab's status poll would
	 * find the device alive. Settings that other tests change start as in a new process.
	 */
	public static Device launch(File storage, int ftpRate) throws Exception {
		new File(storage, "sda1").mkdirs();
		Device device = new Device(storage);
		// Port 0 for each service lets the system pick free ports, so tests do not collide;
		// httpPort is read only after start.
		device.udpPort = device.ftpPort = device.httpPort = device.davPort = device.lookupPort = 0;
		device.ftpRate = ftpRate;
		device.start();
		CommonCaller.changeBoolShowMultiPartition(false);
		CommonResource.strSingleSection = "sda1";
		CommonResource.intSortType = 0;
		CommonResource.removeTask = null;
		// The app is given this socket's port for discovery, and nothing ever reads the socket;
		// finally closes it whether launch returns or throws.
		DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		try {
			StartApp.pointAt(device, silent.getLocalPort());
			main = StartApp.launch();
		} finally {
			silent.close();
		}
		// Appends the HTTP port that start left in the device to the app's default HTTP path.
		AppConfig.DEFAULT_HTTPPATH += ":" + device.httpPort;
		CommonCaller.setBoolDeviceAlive(true);
		return device;
	}

	/**
	 * The Collection folder is DEFAULT_STORAGE_PATH under Robolectric's external storage
	 * directory.
	 */
	public static File collection() {
		return new File(Environment.getExternalStorageDirectory(), AppConfig.DEFAULT_STORAGE_PATH);
	}

	public static File write(File file, int size) throws IOException {
		byte[] data = new byte[size];
		// The Random is seeded with size, so the same size always gives the same bytes and a new
		// size gives new ones; for example 70000 and then 90000 bytes change a file's content.
		new java.util.Random(size).nextBytes(data);
		// Parent folders are made first, and an existing file is overwritten.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	public static boolean same(File a, File b) {
		try {
			// True only when b is a file with exactly a's bytes; any read failure returns false,
			// so idleUntil polls again instead of failing.
			return b.isFile() && java.util.Arrays.equals(Files.readAllBytes(a.toPath()), Files.readAllBytes(b.toPath()));
		} catch (IOException e) {
			return false;
		}
	}

	public static <T extends Activity> T start(Class<T> screen) {
		return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	public static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup runs create through resume and makes the screen visible before the looper is
		// idled.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	/** Starts the screen that caller has asked to open. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity caller, Class<T> screen) {
		// getNextStartedActivity removes the intent it returns; if nothing was started it returns
		// null and the next line throws.
		Intent intent = shadowOf(caller).getNextStartedActivity();
		if (!screen.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError(intent.toString());
		return start(screen, intent);
	}

	/** Hands the finished screen's result back to caller. */
	public static void handBack(Activity caller, Activity screen) {
		// The screen's own starting intent stands for the request, and the code and data come from
		// its shadow.
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	public static String name(ListView list, int row) {
		return ((NewFileItem) list.getItemAtPosition(row)).getName();
	}

	/**
	 * Linear search that returns the first matching row; a missing name fails the test.
	 */
	public static int row(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++)
			if (name.equals(name(list, i)))
				return i;
		throw new AssertionError("no row " + name);
	}

	public static void tap(ListView list, String name) {
		shadowOf(list).performItemClick(row(list, name));
		idle();
	}

	public static void longPress(ListView list, int row) {
		idle();
		// ListView only has child views for visible rows, so the position is taken relative to the
		// first visible one; the row must be on screen, and the idle before it brings layout up to
		// date.
		list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
		idle();
	}

	/** Clicks an enabled button of the popup last shown. */
	public static void popup(int button) {
		// Throws on a disabled button, so a test cannot pass by clicking something the user could
		// not.
		View view = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button);
		if (!view.isEnabled())
			throw new AssertionError("disabled");
		view.performClick();
		idle();
	}

	/** Clicks a button (or, for a context menu, an item) of the dialog last shown. */
	public static void answer(int button) {
		// Non-negative values are list item positions; negative values are DialogInterface button
		// constants such as BUTTON_POSITIVE (-1), passed to getButton.
		if (button >= 0)
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(button);
		else
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	public static CharSequence dialogText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	public static void idle() {
		// Runs every task already due on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The Remote tab's item for sda1/name, as listed by the app's FTP server manager. */
	public static NewFileItem remote(String name) throws IOException {
		// Connects lazily with the app's default host, port and credentials; later calls reuse the
		// connection.
		if (!CommonResource.getServerManager().isConnected())
			CommonResource.getServerManager().connect(AppConfig.DEFAULT_SERVER_HOST, AppConfig.DEFAULT_PORT, AppConfig.DEFAULT_USERNAME, AppConfig.DEFAULT_PASSWORD);
		for (NewFileItem item : CommonResource.getServerManager().getNextFileList("/sda1"))
			if (name.equals(item.getName()))
				return item;
		throw new AssertionError("no remote " + name);
	}

	/** Whether the transfers have all completed. */
	public static boolean finished() {
		// With no tasks queued this returns true.
		for (SixTransTask task : CommonResource.transManager.getList())
			if (task.state != SixTask.SixTaskState.COMPLETED)
				return false;
		return true;
	}

	/** Queues the download of sda1/name into the Collection, as the Remote tab's Download does. */
	public static NewFileItem download(String name) throws IOException {
		NewFileItem item = remote(name);
		// The target path and status are set before enqueue, so the item goes into the queue
		// already marked as a download into the Collection.
		item.strDownloadPath = collection().getPath();
		item.setStatus(Status.Download);
		CommonResource.transManager.enqueue(item);
		return item;
	}
}
