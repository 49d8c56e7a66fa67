/*
 * Opens the DraroLin window through main and drives it with the Ui helpers against a Device on
 * free ports. Setup keeps any existing DraroLin_History.txt and writes ten old entries plus
 * WiFiDataReader. It points the network and drarolin.lookup system properties at the Device before
 * main, then waits until the live frame lists all eleven entries. Teardown closes the frame's
 * socket, disposes the frame, stops the Device and restores or removes the history file. The tests
 * check search, connect, remote lookup and repair through dialog answers, the saved history and
 * every status the label showed.
 */
package drarolin;

import static drarolin.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Device;

/** DraroLin's jobs, through its window, against the device stand-in. */
public class DraroLinTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * A relative path, so the file in the working directory; its bytes are kept and restored
	 * around each test.
	 */
	private final File history = new File("DraroLin_History.txt");
	private byte[] kept;
	private Device device;
	private DraroLin frame;
	/** Every status the label showed: the task threads' "Login" may come after the result. */
	private final List<Object> shown = new CopyOnWriteArrayList<Object>();

	@Before
	public void start() throws Exception {
		kept = history.exists() ? Files.readAllBytes(history.toPath()) : null;
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < 10; i++)
			lines.append("old").append(i).append('\n');
		// Eleven lines: old0 to old9 at indexes 0 to 9, WiFiDataReader at index 10, which the
		// lookup tests select by index.
		Files.write(history.toPath(), lines.append("WiFiDataReader\n").toString().getBytes());
		device = new Device(tmp.getRoot());
		device.udpPort = device.ftpPort = device.httpPort = device.davPort = device.lookupPort = 0;
		device.start();
		System.setProperty("network.address", "127.0.0.1");
		System.setProperty("network.port", String.valueOf(device.udpPort));
		System.setProperty("drarolin.lookup", "http://127.0.0.1:" + device.lookupPort + "/redirect.php");
		DraroLin.main(new String[0]);
		// Frames disposed by earlier tests can still be listed, so only a displayable DraroLin is
		// taken.
		for (Frame f : Frame.getFrames())
			if (f instanceof DraroLin && f.isDisplayable())
				frame = (DraroLin) f;
		frame.getStatusLabel().addPropertyChangeListener("text", e -> shown.add(e.getNewValue()));
		// Ten old entries plus WiFiDataReader: the history has loaded once the list holds 11.
		waitFor(() -> frame.getDeviceList().getModel().getSize() == 11);
	}

	@After
	public void stop() throws Exception {
		// The frame's socket is closed before disposal so its port is released.
		frame.getNetwork().ds.close();
		frame.dispose();
		device.stop();
		if (kept != null)
			Files.write(history.toPath(), kept);
		else
			history.delete();
	}

	private List<String> saved() throws Exception {
		// An empty task on the event thread runs after any write already queued there, so the file
		// is read only once that write is done.
		onEdt(() -> {}); // SaveHistoryTask writes the file on the event thread
		return Files.readAllLines(history.toPath());
	}

	private void search() throws Exception {
		click(frame.getRefreshButton());
		// One device in the box with Refresh enabled again means the search has finished.
		waitFor(() -> frame.getDeviceBox().getItemCount() == 1 && frame.getRefreshButton().isEnabled());
	}

	private void doubleClick(int entry) throws Exception {
		JList list = frame.getDeviceList();
		onEdt(() -> list.setSelectedIndex(entry));
		// Click count 2 makes this a double click on the selected entry.
		post(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
	}

	@Test
	public void historyLoadsAtStart() {
		assertEquals("old0", frame.getDeviceList().getModel().getElementAt(0));
		assertEquals("WiFiDataReader", frame.getDeviceList().getModel().getElementAt(10));
	}

	// Two stand-ins on one port, each with its own address, both answer a request to them all.
	@Test
	public void searchListsEveryDeviceThatAnswers() throws Exception {
		Device second = new Device(tmp.newFolder("second"));
		second.name = "Reader2";
		// Both Devices listen on the same UDP port, told apart by address.
		second.address = "127.0.0.2";
		second.ftpPort = second.httpPort = second.davPort = second.lookupPort = 0;
		second.udpPort = device.udpPort;
		second.start();
		try {
			// as -Dnetwork.address=ff01::1 gives it: IPv6's all-nodes group on this machine alone
			frame.getNetwork().packet.setAddress(InetAddress.getByName("ff01::1"));
			click(frame.getRefreshButton());
			waitFor(() -> frame.getDeviceBox().getItemCount() == 2 && frame.getRefreshButton().isEnabled());
		} finally {
			second.stop();
		}
		assertEquals(new HashSet<Object>(Arrays.asList("WiFiDataReader", "Reader2")),
				new HashSet<Object>(Arrays.asList(frame.getDeviceBox().getItemAt(0), frame.getDeviceBox().getItemAt(1))));
	}

	@Test
	public void connectOnTheSubnetSetsTheUrlAndSavesTenEntries() throws Exception {
		// Reply contents only: the stand-in keeps listening on 127.0.0.1.
		device.address = frame.getNetwork().iaddr.getHostAddress();
		device.httpPort = 8016;
		search();
		click(frame.getActionButton());
		waitFor(() -> saved().indexOf("WiFiDataReader") == 0);
		// WiFiDataReader moves to the front and the list is cut to ten: WiFiDataReader, old0 to
		// old8, so old9 drops and old8 is last.
		assertEquals(10, saved().size());
		assertEquals("old8", saved().get(9));
		assertTrue(shown.contains("http://" + device.address + ":8016/"));
	}

	@Test
	public void connectToAnotherSubnetIsReportedAndFails() throws Exception {
		search();
		click(frame.getActionButton());
		assertEquals("NAS(WiFiDataReader) and PC are in different subnets!", answer());
		waitFor(() -> frame.getRefreshButton().isEnabled());
		assertEquals("Login failed.(WiFiDataReader)", frame.getStatusLabel().getText());
		assertEquals("old0", saved().get(0));
	}

	@Test
	public void remoteLookupFindsTheDevice() throws Exception {
		// Entry 10 is WiFiDataReader, which the lookup can find.
		doubleClick(10);
		waitFor(() -> saved().indexOf("WiFiDataReader") == 0);
		assertTrue(shown.contains("http://127.0.0.1:8000/"));
	}

	@Test
	public void remoteLookupReportsAnUnknownDevice() throws Exception {
		// Entry 1 is old1, which the lookup does not know.
		doubleClick(1);
		assertEquals("Not Found!(old1)", answer());
		assertEquals("old0", saved().get(0));
	}

	// Without an IPv4 address on the machine the lookup fails as one that found nothing, and the controls come back.
	@Test
	public void remoteLookupWithoutAnAddressReportsNotFound() throws Exception {
		frame.getNetwork().iaddr = null;
		doubleClick(10);
		assertEquals("Not Found!(WiFiDataReader)", answer());
		waitFor(() -> frame.getRefreshButton().isEnabled());
	}

	@Test
	public void repairRunsChkdskOnTheDriveHoldingUpnpavCfg() throws Exception {
		// The file marks the first root; made ensures only a file this test created is deleted.
		File cfg = new File(File.listRoots()[0], "UPNPAV.CFG");
		boolean made = cfg.createNewFile();
		try {
			expectPrinted("chkdsk stand-in: " + File.listRoots()[0] + " /x", () -> {
				click(find(frame, JButton.class, "Repair"));
				return answer();
			});
		} finally {
			if (made)
				cfg.delete();
		}
	}
}
