/*
 * Watches keys in the device field: Enter connects to the typed name, and each key release stores
 * the current text and refreshes the controls.
 */
package drarolin;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class DeviceKeyListener implements KeyListener {
	DraroLin owner;
	DeviceKeyListener (DraroLin owner) {
		this.owner = owner;
	}
	public void keyTyped(KeyEvent ke) {
		if (ke.getSource() == owner.getDeviceField()) {
			if (ke.getKeyChar() == '\n') {
				// Enter on an empty editor does nothing, so no connect is tried with a blank name.
				if (!owner.getDeviceBox().getEditor().getItem().equals(""))
					owner.connectTo(owner.getDeviceBox().getEditor().getItem().toString());
			}
		}
	}
	public void keyPressed(KeyEvent ke) {}
	public void keyReleased(KeyEvent ke) {
		if (ke.getSource() == owner.getDeviceField()) {
			owner.setLastText(owner.getDeviceBox().getEditor().getItem().toString());
			owner.updateControls();
		}
	}
};
