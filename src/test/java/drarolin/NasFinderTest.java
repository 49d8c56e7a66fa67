/*
 * Opens the NasFinder window through main and drives its editable box, Login and Chkdsk buttons
 * and recent-login list with the Ui helpers. Setup keeps any existing Login_Log.txt, writes three
 * entries and collects uncaught exceptions from every thread. It then finds the live frame's
 * components and waits for the list to show the three entries. Teardown disposes the frame,
 * removes the handler and restores the log, then fails if anything was thrown. A login points the
 * network properties at a Device's UDP port, types one letter, clicks Login and waits for that
 * device's line to top the log.
 */
package drarolin;

import static drarolin.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Device;

/** NAS Finder's jobs, through its window as main builds it. */
public class NasFinderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * A relative path, so the file in the working directory, restored after each test.
	 */
	private final File log = new File("Login_Log.txt");
	/** What the event thread and the task threads threw: the test fails on any. */
	private final List<Throwable> thrown = new CopyOnWriteArrayList<Throwable>();
	private byte[] kept;
	private NasFinder frame;
	private JComboBox box;
	private JButton login;
	private JList list;

	@Before
	public void start() throws Exception {
		kept = log.exists() ? Files.readAllBytes(log.toPath()) : null;
		// Each line reads \\name name/name\SD; Reader2 already stands second, so a later login
		// must move it rather than add it.
		Files.write(log.toPath(), "\\\\nas1 nas1/nas1\\SD\n\\\\Reader2 Reader2/Reader2\\SD\n\\\\nas3 nas3/nas3\\SD\n".getBytes());
		// Installed before main so throws on the event thread and on threads main starts are all
		// caught.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
		NasFinder.main(new String[0]);
		for (Frame f : Frame.getFrames())
			if (f instanceof NasFinder && f.isDisplayable())
				frame = (NasFinder) f;
		// A null text finds a component by its type alone.
		box = find(frame, JComboBox.class, null);
		login = find(frame, JButton.class, "Login");
		list = find(frame, JList.class, null);
		waitFor(() -> list.getModel().getSize() == 3);
	}

	@After
	public void stop() throws Exception {
		frame.dispose();
		Thread.setDefaultUncaughtExceptionHandler(null);
		if (kept != null)
			Files.write(log.toPath(), kept);
		else
			log.delete();
		// The check comes last so the log is restored even when it fails.
		assertEquals(Collections.emptyList(), thrown);
	}

	private void key(int id, int code, char c) throws Exception {
		post(new KeyEvent(box.getEditor().getEditorComponent(), id, 0, 0, code, c));
	}

	/**
	 * AWT requires VK_UNDEFINED on KEY_TYPED events; the release carries the character's own key
	 * code.
	 */
	private void type(char c) throws Exception {
		key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, c);
		key(KeyEvent.KEY_RELEASED, KeyEvent.getExtendedKeyCodeForChar(c), c);
	}

	/** Points the search at the UDP port, types a letter and presses Login. */
	private void login(int port) throws Exception {
		// The properties are set at each call, so the port in force at the click is the one
		// searched.
		System.setProperty("network.address", "127.0.0.1");
		System.setProperty("network.port", String.valueOf(port));
		type('n');
		waitFor(login::isEnabled);
		click(login);
	}

	/** Logs in and waits until the device found stands first in the file. */
	private void login(Device device) throws Exception {
		login(device.udpPort);
		// The exact line for the device must stand at index 0 of the log.
		waitFor(() -> Files.readAllLines(log.toPath()).indexOf("\\\\" + device.name + " " + device.name + "/" + device.name + "\\SD") == 0);
		// An empty event-thread task runs after the queued reread, so the list is current when
		// this returns.
		onEdt(() -> {}); // the list is read again after the write, on the event thread
	}

	private Device device(String name) throws Exception {
		Device device = new Device(tmp.newFolder(name));
		device.name = name;
		// All ports free; the folder's name doubles as the device name.
		device.udpPort = device.ftpPort = device.httpPort = device.davPort = device.lookupPort = 0;
		device.start();
		return device;
	}

	// Typing enables Login; Backspace keeps what is left of the typed text and disables Login once
	// none is left. The popup and Backspace filter the box, which starts empty.
	@Test
	public void loginIsReachedByTyping() throws Exception {
		// The box starts empty, so Login starts disabled.
		assertFalse(login.isEnabled());
		type('n');
		type('a');
		assertTrue(login.isEnabled());
		onEdt(() -> box.setPopupVisible(true));
		// With the popup open, Backspace removes the last letter and keeps "n".
		backspace();
		assertEquals("n", box.getEditor().getItem());
		assertTrue(login.isEnabled());
		backspace();
		assertEquals("", box.getEditor().getItem());
		// With no text left, Login is disabled and the box holds no items.
		assertFalse(login.isEnabled());
		assertEquals(0, box.getItemCount());
	}

	// A shorter entry sorted before the one that starts with the typed name stays out of the popup.
	@Test
	public void thePopupKeepsTheEntriesFromTheTypedName() throws Exception {
		for (char c : "nas1".toCharArray())
			type(c);
		onEdt(() -> { // as the replies of two devices put them there
			box.addItem("nas");
			box.addItem("nas1");
			box.setSelectedItem("nas1");
		});
		onEdt(() -> box.setPopupVisible(true));
		assertEquals("nas1", box.getEditor().getItem());
		// Typed "nas1" with items nas and nas1: only nas1 stays in the popup.
		assertEquals(1, box.getItemCount());
		assertEquals("nas1", box.getItemAt(0));
	}

	private void backspace() throws Exception {
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_BACK_SPACE, '\b');
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_BACK_SPACE, '\b');
	}

	// Each Login stands first in the file and the list, before the earlier ones, each device once.
	@Test
	public void theRecentListKeepsEachLoginOnceNewestFirst() throws Exception {
		Device first = device("WiFiDataReader"), second = device("Reader2");
		try {
			login(first);
			login(second);
		} finally {
			first.stop();
			second.stop();
		}
		List<String> lines = Files.readAllLines(log.toPath());
		// Three old lines plus one new device make four; Reader2 moves up from second place and
		// appears once.
		assertEquals(Arrays.asList("\\\\Reader2 Reader2/Reader2\\SD", "\\\\WiFiDataReader WiFiDataReader/WiFiDataReader\\SD",
				"\\\\nas1 nas1/nas1\\SD", "\\\\nas3 nas3/nas3\\SD"), lines);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getModel().getSize(); i++)
			shown.add(list.getModel().getElementAt(i).toString().replaceFirst(" {2,}", "/"));
		assertEquals(lines, shown);
	}

	// A device that answers only after the Login's first look at the reply is still the one logged into.
	@Test
	public void aSlowAnswerIsTheDeviceLoggedInto() throws Exception {
		Device slow = device("Reader2");
		// The Device answers 250 ms late.
		slow.udpDelay = 250;
		try {
			login(slow);
		} finally {
			slow.stop();
		}
	}

	// With no answer the Login ends after five seconds and both buttons can be pressed again.
	@Test
	public void loginWithoutAnswerEnablesTheButtonsAgain() throws Exception {
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			login(silent.getLocalPort());
			// Login is disabled while the search waits, then both buttons come back once it ends.
			assertFalse(login.isEnabled());
			waitFor(() -> login.isEnabled() && find(frame, JButton.class, "Chkdsk").isEnabled());
		}
	}

	// The click fills the box and so enables Login, as typing does.
	@Test
	public void clickOnRecentLoginBeforeAnySearchFillsTheBox() throws Exception {
		onEdt(() -> list.setSelectedIndex(0));
		// Click count 1 makes this a single click on the first entry.
		post(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
		assertEquals(list.getModel().getElementAt(0), box.getSelectedItem());
		assertTrue(login.isEnabled());
	}

	@Test
	public void chkdskRunsItsCommand() throws Exception {
		expectPrinted("NAS_Chkdsk stand-in", () -> {
			click(find(frame, JButton.class, "Chkdsk"));
			// Nothing to answer, so the action returns null.
			return null;
		});
	}
}
