/*
 * Offers the roots that hold a UPNPAV.CFG file as choices and runs chkdsk with /x on the one
 * picked. Matching roots fill a 26-slot array from the front, and unused slots keep a single
 * space. The controls are refreshed after the command, after a cancel, or after an exception.
 */
package drarolin;

import java.io.File;

import javax.swing.JOptionPane;

class RepairTask implements Runnable {
	DraroLin owner;
	
	RepairTask(DraroLin owner) {
		this.owner = owner;
	}
	
	public void run() {
		Thread thread = new Thread(new RepairStatusTask(this));
		thread.start();
		
		try {
			// One slot per drive letter; a single space marks a free slot.
			String drive[] = new String[26];
			byte i;
			for (i = 0; i < drive.length; i++) {
				drive[i] = " ";
			}
			
			String selectedValue;
			File rootList[] = File.listRoots(), f;
			for (i = 0; i < rootList.length; i++) {
				f = new File(new StringBuffer().append(rootList[i]).append("UPNPAV.CFG").toString());
				if (f.exists()) {
					for (byte j = 0; j < drive.length; j++) {
						if (drive[j].equals(" ")) {
							drive[j] = rootList[i].toString();
							break;
						}
					}
				}
			}
				
			selectedValue = (String) JOptionPane.showInputDialog(null, "Select the drive letter you want to repair:",
					"Select the drive letter", JOptionPane.PLAIN_MESSAGE, null,
					drive, drive[0]);
			// Cancel returns null; the identity check against the space literal catches a picked
			// free slot, because the dialog returns the array element itself.
			if (selectedValue != null && selectedValue != " ") {
				thread = new Thread(new RepairShowTask(this));
				owner.getStatusLabel().setText(
						new StringBuffer().append("Checking and repairing the drive ")
						.append(selectedValue).toString());
				thread.start();
				owner.runCommand(new StringBuffer().append("chkdsk ").append(selectedValue).append(" /x").toString());
			}
		} catch (Exception ex) { System.out.println(ex); }
		
		owner.updateControls();
	}
}
