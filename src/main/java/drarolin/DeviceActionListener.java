/*
 * Routes button clicks from the owning window: the action button connects to the text in the
 * device box editor, and the refresh button reloads the device list.
 */
package drarolin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DeviceActionListener implements ActionListener {
	DraroLin owner;
	DeviceActionListener (DraroLin owner) {
		this.owner = owner;
	}
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == owner.getActionButton()) {
			owner.connectTo(owner.getDeviceBox().getEditor().getItem().toString());
		} else if (e.getSource() == owner.getRefreshButton()) {
			owner.refreshDevices();
		}
	}
};
