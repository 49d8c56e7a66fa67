/*
 * Handles the device box drop-down: opening it saves the typed text and may start a search,
 * closing it refreshes the controls, and cancelling restores the saved text.
 */
package drarolin;

import java.util.Date;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class DevicePopupListener implements PopupMenuListener {
	DraroLin owner;
	DevicePopupListener (DraroLin owner) {
		this.owner = owner;
	}
	public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
		if (pme.getSource() == owner.getDeviceBox()) {
			owner.setNowTime(new Date().getTime());
			owner.setLastText(owner.getDeviceBox().getEditor().getItem().toString());

			// Throttles searches with integer division, so only a gap of 2000 ms or more counts,
			// e.g. 1999 ms gives 1 and skips; a zero stamp means the first opening always
			// searches.
			if (owner.getLastPopupTime() == 0 || (owner.getNowTime() - owner.getLastPopupTime()) / 1000 > 1 ) {
				owner.setLastPopupTime(owner.getNowTime());
				owner.searchDevices();
			}
		}
	}
	public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {
		if (pme.getSource() == owner.getDeviceBox()) {
			owner.updateControls();
		}
	}
	public void popupMenuCanceled(PopupMenuEvent pme) {
		if (pme.getSource() == owner.getDeviceBox()) {
			owner.getDeviceBox().setSelectedItem(owner.getLastText());
		}
	}
};
