/*
 * Tests SettingActivity against a running Device in FTP mode. The tests cover the wifi settings
 * dialog and the commands it sends, the free space report, clearing the cache, the about and
 * feedback intents, the back and logout exits, and LoginActivity. The setup launches the app
 * through StartApp with discovery left unanswered and keeps the MainTabActivity that launch
 * returns, since the login test has to end it. The click helper holds the device's answers lock
 * during a click and then waits for the next real dialog. Several tests set static AppConfig or
 * CommonCaller values and reset them in a finally.
 */
package com.obnonor.wistream.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.mileren.data_reader.R;
import com.obnonor.lib.transmission.service.SixTransService;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.StartApp;
import com.obnonor.wistream.commonresource.CommonResource;
import com.obnonor.wistream.downloadrecorder.DownloadRecord;
import com.obnonor.wistream.downloadrecorder.SerializeUtil;
import com.obnonor.wistream.gui.MainTabActivity;
import com.obnonor.wistream.remote.RemoteFileServer;
import com.obraro.common.util.CommonCaller;
import com.obraro.common.util.ImageLoader;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	/**
	 * The text the password box shows once a password has been saved, as the second half of the
	 * wifi test asserts.
	 */
	private static final String DOTS = "\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Device device;
	private DatagramSocket silent;
	private MainTabActivity main;
	private SettingActivity settings;

	// The Settings tab as the app opens it: the splash screen (discovery unanswered, so FTP), then
	// MainTabActivity, which takes the device's HTTP commands to port 80.
	@Before
	public void openSettings() throws Exception {
		new File(tmp.getRoot(), "sda1").mkdirs();
		device = new Device(tmp.getRoot());
		device.udpPort = device.ftpPort = device.davPort = device.lookupPort = 0;
		device.start();
		// the phone's /mnt/sdcard/
		AppConfig.STRING_LOGIN_FOLDERPATH = Environment.getExternalStorageDirectory() + "/";
		// Discovery goes to this silent socket and gets no answer, so the app uses FTP; the socket
		// stays open until the test ends.
		silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		StartApp.pointAt(device, silent.getLocalPort());
		main = (MainTabActivity) StartApp.launch();
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	@After
	public void stopDevice() {
		silent.close();
		StartApp.stop(device);
	}

	/**
	 * Clicks and waits for the next dialog other than the progress dialog. The device answers only
	 * after the click has returned, so the screen must not wait for it on the UI thread.
	 */
	private AlertDialog click(android.view.View button) throws Exception {
		// The dialog shown before the click is kept, so only a newer one counts as the answer.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		device.answers.lock();
		try {
			button.performClick();
		} finally {
			// The unlock sits in finally, so the device can answer again even if the click throws.
			device.answers.unlock();
		}
		AlertDialog[] next = new AlertDialog[1];
		// The array lets the lambda hand the dialog it found back to the caller.
		StartApp.idleUntil(() -> (next[0] = ShadowAlertDialog.getLatestAlertDialog()) != before
				&& !(next[0] instanceof ProgressDialog) && next[0].isShowing());
		return next[0];
	}

	private AlertDialog enter(AlertDialog input, String ssid, String password) throws Exception {
		((EditText) input.findViewById(R.id.et_login_username)).setText(ssid);
		((EditText) input.findViewById(R.id.et_login_password)).setText(password);
		// The ok button goes through click(), so this returns the dialog the device's reply brings
		// up.
		return click(input.findViewById(R.id.btn_login_ok));
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void wifiSettingsAreSentSavedAndTheDeviceRebootsWithThem() throws Exception {
		AlertDialog input = click(settings.findViewById(R.id.btnDeviceSetting));
		// Before anything is set, the SSID box shows WiFiDataReader and the password box is empty.
		assertEquals("WiFiDataReader", text(input, R.id.et_login_username));
		assertEquals("", text(input, R.id.et_login_password));

		AlertDialog done = enter(input, "My Net", "secret123");
		assertEquals(settings.getString(R.string._msg_restart_device), shadowOf(done).getMessage());
		// The commands are compared from the first SSID command to the end, so the reads made when
		// the dialog opened are left out; the settings must come in exactly this order, then the
		// save, then the reboot.
		assertEquals(Arrays.asList("WLAN0_SSID=My Net.SET", "WLAN0_WSC_SSID=My Net.SET", "WLAN0_ENCRYPT=4.SET",
				"WLAN0_WPA_CIPHER_SUITE=2.SET", "WLAN0_WPA2_CIPHER_SUITE=2.SET", "WLAN0_WPA_PSK=secret123.SET",
				"WLAN0_WSC_CONFIGURED=1.SET", "WLAN0_WSC_AUTH=32.SET", "WLAN0_WSC_ENC=8.SET", "WLAN0_WSC_PSK=secret123.SET",
				"CONF_SAVING", "REBOOT"), device.commands.subList(device.commands.indexOf("WLAN0_SSID=My Net.SET"), device.commands.size()));

		input = click(settings.findViewById(R.id.btnDeviceSetting));
		assertEquals("My Net", text(input, R.id.et_login_username));
		assertEquals(DOTS, text(input, R.id.et_login_password));
	}

	@Test
	public void theDialogRefusesAShortPasswordAndABadCharacter() throws Exception {
		AlertDialog input = click(settings.findViewById(R.id.btnDeviceSetting));
		// "short" has five characters and is refused for length; a "#" in the SSID is refused as
		// invalid input.
		assertEquals(settings.getString(R.string._msg_no_enough_password), shadowOf(enter(input, "My Net", "short")).getMessage());
		input = click(settings.findViewById(R.id.btnDeviceSetting));
		assertEquals(settings.getString(R.string._msg_invalid_input), shadowOf(enter(input, "My#Net", "")).getMessage());
		// Neither refused entry went as far as a reboot.
		assertFalse(device.commands.contains("REBOOT"));
	}

	@Test
	public void checkSpaceGivesEachPartitionAndTheCollection() throws Exception {
		new File(tmp.getRoot(), "sdb1").mkdirs();
		File collection = new File(Environment.getExternalStorageDirectory(), "WiFiDataReader/a.bin");
		try (RandomAccessFile file = new RandomAccessFile(collection, "rw")) {
			// 2 << 20 is 2097152 bytes, which the report shows as 2MB.
			file.setLength(2 << 20);
		}
		// One line per partition: folder name, number, free space text and a size with a K, M or G
		// unit; the format fills in partitions 1 and 2.
		String free = settings.getString(R.string.folder_folderview) + " %d " + settings.getString(R.string._free_space) + " [0-9.]+[KMG]B\n";
		String message = shadowOf(click(settings.findViewById(R.id.btnCheckSpace))).getMessage().toString();
		assertTrue(message, message.matches(String.format(free + free, 1, 2) + settings.getString(R.string._collection_used_spaced) + " 2MB\n"));

		// Both partition folders are empty, so they can be deleted, and the report then opens with
		// the unmounted storage line.
		new File(tmp.getRoot(), "sda1").delete();
		new File(tmp.getRoot(), "sdb1").delete();
		message = shadowOf(click(settings.findViewById(R.id.btnCheckSpace))).getMessage().toString();
		assertTrue(message, message.startsWith(settings.getString(R.string._unmounted_storage) + "\n"));
	}

	@Test
	public void cleanCacheKeepsOnlyTheFileBeingDownloaded() throws Exception {
		File thumbs = new File(ImageLoader.getDiskCacheDir(settings));
		File temp = new File(CommonResource.getDownloadTempPath());
		thumbs.mkdirs();
		new File(temp, "old").mkdirs();
		File[] files = { new File(thumbs, "a.png"), new File(temp, "old/b.jpg"), new File(temp, "c.mp3_download"), new File(temp, "d.mp3_download") };
		for (File f : files)
			f.createNewFile();
		// The last file is marked as the download in progress, so the clean must spare it; the
		// finally clears the mark so it does not outlive the test.
		CommonCaller.setCompletingDownloadPath(files[3].getPath());
		try {
			settings.findViewById(R.id.btnCleanCache).performClick();
		} finally {
			CommonCaller.setCompletingDownloadPath("");
		}
		// The thumbnail folder goes completely, and in the temp folder only the marked file is
		// left, the old subfolder included in what is removed.
		assertFalse(thumbs.exists());
		assertArrayEquals(new String[] { "d.mp3_download" }, temp.list());
	}

	@Test
	public void aboutOpensTheSiteAndFeedbackAMailToTheMaker() {
		settings.findViewById(R.id.btnAbout).performClick();
		Intent about = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, about.getAction());
		assertEquals(AppConfig.STR_ABOUT_URL, about.getDataString());

		settings.findViewById(R.id.btnFeedBack).performClick();
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		// Feedback goes through a chooser, wrapping a mail send to STR_MANAGER with the subject
		// string.
		assertArrayEquals(new String[] { AppConfig.STR_MANAGER }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(settings.getString(R.string.subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void backAsksAndLogoutExitsSavingTheRecord() throws Exception {
		RemoteFileServer server = CommonResource.getServerManager();
		// A live FTP connection and a download record are set up first, so the test can see what
		// each exit does to them.
		assertTrue(server.connect(device.address, device.ftpPort, "anonymous", ""));
		FTPFile song = new FTPFile();
		song.setName("a.mp3");
		song.setSize(42);
		DownloadRecord record = new DownloadRecord();
		record.addItem(song, new File(CommonResource.getDownloadTempPath(), "a.mp3"));
		CommonResource.setDownloadRecord(record);

		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(AppConfig.STR_EXIT_APP, shadowOf(exit).getTitle().toString());
		// The negative answer to the exit dialog closes it and leaves the connection up.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		StartApp.idleUntil(() -> !exit.isShowing());
		assertTrue(server.isConnected());

		settings.findViewById(R.id.btnLogout).performClick();
		AlertDialog logout = ShadowAlertDialog.getLatestAlertDialog();
		logout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Logout kills the app's process, which ShadowProcess records, so the test polls for that.
		StartApp.idleUntil(() -> ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(server.isConnected());
		// Before the process ends, the transfer service is stopped and the record is saved under
		// the app's data folder on external storage, where it still holds the song.
		assertEquals(SixTransService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		String saved = Environment.getExternalStorageDirectory() + "/Android/data/" + AppConfig.DEFAULT_PACKAGE_NAME + "/record.data";
		assertTrue(SerializeUtil.deserializable(saved).isExist(song));
	}

	@Test
	public void loginSetsTheDeviceWritesTheLoginFileAndRestartsTheTabs() throws Exception {
		// Login writes these static defaults; they are restored in the finally so later tests see
		// the old values.
		String[] before = { AppConfig.DEFAULT_FTPPATH, AppConfig.DEFAULT_USERNAME, AppConfig.DEFAULT_PASSWORD };
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(AppConfig.DEFAULT_SERVER_HOST, ((TextView) login.findViewById(R.id.txtServerHost)).getText().toString());
		// The host is given as an FTP URL with the device's port; after login the host is stored
		// alone and the port separately.
		String[] entered = { "ftp://127.0.0.1:" + device.ftpPort + "/", "http://127.0.0.1", "ftp://127.0.0.1", "user2", "pass2" };
		int[] fields = { R.id.txtServerHost, R.id.txtHttpPath, R.id.txtFtpPath, R.id.txtUsername, R.id.txtPassword };
		for (int i = 0; i < fields.length; i++)
			((TextView) login.findViewById(fields[i])).setText(entered[i]);
		login.findViewById(R.id.btnLogin).performClick();
		Intent[] next = new Intent[1];
		StartApp.idleUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		try {
			assertEquals(Arrays.asList("127.0.0.1", entered[1], entered[2], entered[3], entered[4]), Arrays.asList(AppConfig.DEFAULT_SERVER_HOST,
					AppConfig.DEFAULT_HTTPPATH, AppConfig.DEFAULT_FTPPATH, AppConfig.DEFAULT_USERNAME, AppConfig.DEFAULT_PASSWORD));
			assertEquals(device.ftpPort, AppConfig.DEFAULT_PORT);
			// The login file keeps the bare host, so the expected first line is changed to match.
			entered[0] = "127.0.0.1";
			assertEquals(Arrays.asList(entered), Files.readAllLines(new File(AppConfig.STRING_LOGIN_FILEPATH).toPath()));
			assertTrue(login.isFinishing());

			// FLAG_ACTIVITY_CLEAR_TOP ends the running MainTabActivity and starts it anew
			assertEquals(MainTabActivity.class.getName(), next[0].getComponent().getClassName());
			assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The activity manager does not act on CLEAR_TOP here, so the old MainTabActivity is
			// destroyed by hand through its performDestroy.
			ReflectionHelpers.callInstanceMethod(main, "performDestroy");
			// the ended screen lets go of the transfer service; the new one binds it again
			assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
			MainTabActivity again = Robolectric.buildActivity(MainTabActivity.class, next[0]).setup().get();
			// The new MainTabActivity counts as set up once a tab is current, and the login values
			// are still in place.
			StartApp.idleUntil(() -> again.getTabHost().getCurrentTabTag() != null);
			assertEquals("user2", AppConfig.DEFAULT_USERNAME);
			assertEquals("http://127.0.0.1", AppConfig.DEFAULT_HTTPPATH);
		} finally {
			AppConfig.DEFAULT_FTPPATH = before[0];
			AppConfig.DEFAULT_USERNAME = before[1];
			AppConfig.DEFAULT_PASSWORD = before[2];
		}
	}
}
