/*
 * Builds the Swing window that finds and logs into network storage devices, and holds the state
 * its listener and task classes share. The constructor lays out the controls, attaches the
 * listeners, makes sure the history file exists and queues LoadHistoryTask. connectTo disables the
 * controls and starts LoginTask or RemoteSearchTask on a new thread. The public methods update the
 * window, and addDevice reads the last reply from the shared network object, storing its name,
 * address and port for the getters.
 */
package drarolin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The second front end of the NAS finder. The "My Device" box is filled by a LAN search when its
 * popup opens or Refresh is pressed; the history list holds the devices connected to. Login
 * connects to the typed device: on the LAN when a search found it, else through the lookup server.
 */
@SuppressWarnings({ "serial", "rawtypes", "unchecked" })
public class DraroLin extends JFrame {
	private network net = new network();
	private JComboBox deviceBox;
	private Component deviceField;
	private JList deviceList;
	private DefaultListModel historyModel = new DefaultListModel();
	private JButton actionButton, refreshButton, repairButton;
	private JLabel statusLabel;
	// These and lastText are only read and written through the getters and setters below; nothing
	// in this class uses them itself.
	private long lastPopupTime, nowTime;
	private String lastText = "";
	// Name, address and web port of the last reply
	private String currentDevice = "", serverAddress = "", serverPort = "";
	/**
	 * A relative path, resolved against the working directory.
	 */
	private String historyPath = "DraroLin_History.txt";

	public DraroLin() {
		setIconImage(new ImageIcon(getClass().getResource("logo.png")).getImage());
		setTitle("DraroLin");

		JLabel deviceLabel = new JLabel("My Device : ");
		JLabel historyLabel = new JLabel("Recent Login : ");
		deviceBox = new JComboBox();
		// Editable, so the box's text can be a device name that no search has added.
		deviceBox.setEditable(true);
		deviceBox.setMaximumRowCount(6);
		// Typing happens in the editor's component, so the key listener goes there rather than on
		// the box.
		deviceField = deviceBox.getEditor().getEditorComponent();
		actionButton = new JButton("Login");
		refreshButton = new JButton("Refresh");
		repairButton = new JButton("Repair");
		deviceList = new JList();
		deviceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane historyPane = new JScrollPane(deviceList);
		statusLabel = new JLabel("", JLabel.CENTER);
		// Hidden until something makes it visible, such as the status tasks.
		statusLabel.setVisible(false);

		Container container = getContentPane();
		GroupLayout layout = new GroupLayout(container);
		container.setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
								.addComponent(deviceLabel)
								.addComponent(deviceBox)
								.addComponent(actionButton)
								.addComponent(refreshButton)
								.addComponent(repairButton))
						.addComponent(historyLabel)
						.addComponent(historyPane))
				.addComponent(statusLabel));
		// The label row is fixed at 35 px and the history list at 155 px.
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(deviceLabel, 35, 35, 35)
						.addComponent(deviceBox)
						.addComponent(actionButton)
						.addComponent(refreshButton)
						.addComponent(repairButton))
				.addComponent(historyLabel)
				.addComponent(historyPane, 155, 155, 155)
				.addComponent(statusLabel));
		// The three buttons get the width of the widest one.
		layout.linkSize(SwingConstants.HORIZONTAL, actionButton, refreshButton, repairButton);

		// One listener object serves Login and Refresh; a JButton's action command defaults to its
		// label, so "Login" and "Refresh" are what tell the two apart.
		DeviceActionListener actionListener = new DeviceActionListener(this);
		actionButton.addActionListener(actionListener);
		refreshButton.addActionListener(actionListener);
		deviceField.addKeyListener(new DeviceKeyListener(this));
		deviceList.addMouseListener(new DeviceListMouseListener(this));
		deviceBox.addPopupMenuListener(new DevicePopupListener(this));
		repairButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Runs off the event thread so the window keeps repainting while the repair works.
				new Thread(new RepairTask(DraroLin.this)).start();
			}
		});

		// The history file is created when missing, so that the history tasks find it.
		try {
			File file = new File(historyPath);
			// createNewFile is only tried when the file is missing; a false result is reported but
			// does not stop start-up.
			if (!file.exists() && !file.createNewFile())
				System.out.println("Create \"" + file + "\" fail.");
		} catch (IOException ex) { System.out.println(ex); }
		// Queued on the event thread, so the history loads after the constructor returns.
		SwingUtilities.invokeLater(new LoadHistoryTask(this));
		// The editor starts empty, so Login starts disabled.
		updateControls();
	}

	public static void main(String[] args) {
		DraroLin frame = new DraroLin();
		frame.setDefaultCloseOperation(EXIT_ON_CLOSE);
		frame.setSize(new Dimension(560, 300));
		frame.setResizable(false);
		frame.setVisible(true);
	}

	/**
	 * Takes the reply in the receive buffer as NasFinder.local_found does: bytes 4-7 IPv4 address,
	 * 8-23 name, 72-73 web port (low byte first). "Login" only takes it; any other action also adds
	 * the name to the box, without duplicates.
	 */
	public void addDevice(String action) {
		byte buf[] = net.get_bufr();
		// Both marker bytes must be 1; any other reply leaves all fields as they were.
		if (buf[0] != 1 || buf[2] != 1)
			return;
		// Masking turns each signed byte into 0..255; for example, byte -64 becomes 192.
		int a = buf[4] & 0xFF, b = buf[5] & 0xFF, c = buf[6] & 0xFF, d = buf[7] & 0xFF;
		// An all-zero address leaves every field untouched.
		if (a == 0 && b == 0 && c == 0 && d == 0)
			return;
		// Bytes decode in the platform's default charset, and trim also removes NUL padding, since
		// it drops every char up to U+0020 at both ends.
		currentDevice = new String(buf, 8, 16).trim();
		serverAddress = a + "." + b + "." + c + "." + d;
		// Example: bytes 0x90 then 0x1F give 0x1F90, which is port "8080".
		serverPort = String.valueOf((buf[72] & 0xFF) | (buf[73] & 0xFF) << 8);
		// A "Login" reply still updates the name, address and port read above.
		if (!action.equals("Login")) {
			for (int i = 0; i < deviceBox.getItemCount(); i++) {
				if (deviceBox.getItemAt(i).equals(currentDevice))
					return;
			}
			deviceBox.addItem(currentDevice);
			// The box is no longer empty, so the showNoDevices message goes.
			setStatus("");
		}
	}

	public void clearDevices() {
		deviceBox.removeAllItems();
	}

	public void showNoDevices() {
		setStatus("No Device Found.");
	}

	/**
	 * A device that a LAN search put in the box is logged into locally, any other through the
	 * lookup server. The controls stay disabled until the task ends.
	 */
	public void connectTo(String device) {
		// Everything stays disabled until updateControls runs, which onDeviceFailed calls.
		deviceBox.setEnabled(false);
		deviceList.setEnabled(false);
		actionButton.setEnabled(false);
		refreshButton.setEnabled(false);
		repairButton.setEnabled(false);
		boolean local = false;
		// An exact, case-sensitive match against the box's items; a name that was typed but never
		// found goes through the lookup server.
		for (int i = 0; i < deviceBox.getItemCount(); i++) {
			if (deviceBox.getItemAt(i).equals(device))
				local = true;
		}
		if (local)
			new Thread(new LoginTask(this, device)).start();
		else
			new Thread(new RemoteSearchTask(this, device)).start();
	}

	public void searchDevices() {
		new Thread(new LocalSearchTask(this)).start();
	}

	public void refreshDevices() {
		// Only updateControls turns it back on.
		refreshButton.setEnabled(false);
		searchDevices();
	}

	/**
	 * A successful connect: the device becomes the box's text and goes first in the history.
	 */
	public void selectDevice(String device) {
		// An editable box accepts an item not in its list, so this sets the editor's text even for
		// a device found remotely.
		deviceBox.setSelectedItem(device);
		SwingUtilities.invokeLater(new SaveHistoryTask(this, device));
	}

	public void onHistorySaved() {
		// Selects the first history row.
		deviceList.setSelectedIndex(0);
	}

	public void onDeviceFailed(String device) {
		setStatus("Login failed.(" + device + ")");
		updateControls();
	}

	/**
	 * Shows the device's page address and opens it where the desktop supports browsing.
	 */
	public void setUrl(String url) {
		setStatus(url);
		NasFinder.open_browser(url);
	}

	/**
	 * Login is enabled only while the editor holds text.
	 */
	public void updateControls() {
		deviceBox.setEnabled(true);
		deviceList.setEnabled(true);
		refreshButton.setEnabled(true);
		repairButton.setEnabled(true);
		// The editor's text is compared to "", so an empty box disables Login.
		actionButton.setEnabled(!deviceBox.getEditor().getItem().equals(""));
	}

	// Compares the first three octets, as NasFinder does
	public boolean isSameSubnet(String ip1, String ip2) {
		return NasFinder.same_subnet(ip1, ip2);
	}

	/**
	 * Runs the command and prints its output; blocks the calling thread until the program exits.
	 */
	public void runCommand(String command) {
		NasFinder.command(command);
	}

	public void setStatus(String status) {
		statusLabel.setText(status);
	}

	public JLabel getStatusLabel() {
		return statusLabel;
	}

	public JButton getActionButton() {
		return actionButton;
	}

	public JButton getRefreshButton() {
		return refreshButton;
	}

	public JComboBox getDeviceBox() {
		return deviceBox;
	}

	public Component getDeviceField() {
		return deviceField;
	}

	public JList getDeviceList() {
		return deviceList;
	}

	public DefaultListModel getHistoryModel() {
		return historyModel;
	}

	public String getHistoryPath() {
		return historyPath;
	}

	public network getNetwork() {
		return net;
	}

	public String getCurrentDevice() {
		return currentDevice;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public String getServerPort() {
		return serverPort;
	}

	public long getLastPopupTime() {
		return lastPopupTime;
	}

	public void setLastPopupTime(long time) {
		lastPopupTime = time;
	}

	public long getNowTime() {
		return nowTime;
	}

	public void setNowTime(long time) {
		nowTime = time;
	}

	public String getLastText() {
		return lastText;
	}

	public void setLastText(String text) {
		lastText = text;
	}
}
