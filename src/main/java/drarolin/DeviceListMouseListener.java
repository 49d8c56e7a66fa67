/*
 * Links the device list to the combo box: a release copies the selected entry into the box, and a
 * double click connects to it; both are ignored while the list is disabled.
 */
package drarolin;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

class DeviceListMouseListener implements MouseListener {
	DraroLin owner;
	DeviceListMouseListener (DraroLin owner) {
		this.owner = owner;
	}
	public void mouseClicked(MouseEvent e) {
		if (e.getSource() == owner.getDeviceList() && owner.getDeviceList().isEnabled()) {
			if (e.getClickCount() == 2)
				owner.connectTo(owner.getDeviceList().getSelectedValue().toString());
		}
	}
	public void mousePressed(MouseEvent e) {} 
	public void mouseReleased(MouseEvent e) {
		if (e.getSource() == owner.getDeviceList() && owner.getDeviceList().isEnabled()) {
			// Swing delivers the release before the click, so on a double click the box already
			// shows the entry being connected to.
			owner.getDeviceBox().setSelectedItem(owner.getDeviceList().getSelectedValue());
			owner.updateControls();
		}
	}
	public void mouseEntered(MouseEvent e) {} 
	public void mouseExited(MouseEvent e) {}
};
