package drarolin;

import static drarolin.Ui.*;
import static org.junit.Assert.assertEquals;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Device;

/** NAS Finder's jobs, through its window. */
public class NasFinderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final File log = new File("Login_Log.txt");
	private byte[] kept;
	private NasFinder frame;
	private JComboBox box;

	@Before
	public void start() throws Exception {
		kept = log.exists() ? Files.readAllBytes(log.toPath()) : null;
		Files.write(log.toPath(), "\\\\nas1 nas1/nas1\\SD\n".getBytes());
		NasFinder.main(new String[0]);
		for (Frame f : Frame.getFrames())
			if (f instanceof NasFinder && f.isDisplayable())
				frame = (NasFinder) f;
		box = find(frame, JComboBox.class, null);
	}

	@After
	public void stop() throws Exception {
		frame.dispose();
		if (kept != null)
			Files.write(log.toPath(), kept);
		else
			log.delete();
	}

	@Test
	public void loginFindsTheDeviceAndLogsIt() throws Exception {
		Device device = new Device(tmp.getRoot());
		device.udpPort = device.ftpPort = device.httpPort = device.davPort = device.lookupPort = 0;
		device.start();
		try {
			System.setProperty("network.address", "127.0.0.1");
			System.setProperty("network.port", String.valueOf(device.udpPort));
			// Login is disabled while the editor is empty; all_enable, run by Chkdsk, enables it.
			onEdt(() -> box.getEditor().setItem("nas"));
			JButton login = find(frame, JButton.class, "Login");
			click(find(frame, JButton.class, "Chkdsk"));
			waitFor(login::isEnabled);
			click(login);
			waitFor(() -> new String(Files.readAllBytes(log.toPath()))
					.startsWith("\\\\WiFiDataReader WiFiDataReader/WiFiDataReader\\SD"));
		} finally {
			device.stop();
		}
	}

	@Test
	public void clickOnRecentLoginFillsTheBox() throws Exception {
		JList list = find(frame, JList.class, null);
		waitFor(() -> list.getModel().getSize() == 1);
		onEdt(() -> list.setSelectedIndex(0));
		post(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
		assertEquals(list.getModel().getElementAt(0), box.getSelectedItem());
	}

	@Test
	public void typingFiltersTheBoxFromTheFirstMatch() throws Exception {
		onEdt(() -> {
			box.removeAllItems();
			for (String s : new String[] { "\\\\nas1 nas1", "\\\\box box", "\\\\nas2 nas2", "\\\\zeta zeta" })
				box.addItem(s);
			box.getEditor().setItem("\\\\nas2 n");
		});
		post(new KeyEvent(box.getEditor().getEditorComponent(), KeyEvent.KEY_RELEASED, 0, 0,
				KeyEvent.VK_BACK_SPACE, KeyEvent.CHAR_UNDEFINED));
		assertEquals(2, box.getItemCount());
		assertEquals("\\\\nas2 nas2", box.getItemAt(0));
		assertEquals("\\\\zeta zeta", box.getItemAt(1));
	}

	@Test
	public void chkdskRunsItsCommand() throws Exception {
		expectPrinted("NAS_Chkdsk stand-in", () -> {
			click(find(frame, JButton.class, "Chkdsk"));
			return null;
		});
	}
}
