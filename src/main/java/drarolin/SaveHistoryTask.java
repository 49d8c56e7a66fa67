/*
 * Moves a device to the top of the history model and writes the first ten entries to the history
 * file, then notifies the owner; a missing file is not created.
 */
package drarolin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

class SaveHistoryTask implements Runnable {
	DraroLin owner;
	final String device;
	
	SaveHistoryTask(DraroLin owner, String device) {
		this.owner = owner;
		this.device = device;
	}
	
	public void run() {
		try {
			File file = new File(owner.getHistoryPath());
			if (file.exists()) {
				FileWriter FW = new FileWriter(file);
				BufferedWriter BW = new BufferedWriter(FW);
				// Removing first keeps each name once, e.g. history [a,b,c] saving b gives
				// [b,a,c].
				owner.getHistoryModel().removeElement(device);
				owner.getHistoryModel().add(0, device);
				// Only the file is capped at ten lines; the model itself keeps every entry.
				for (int i = 0; i < owner.getHistoryModel().getSize(); i++) {
					if (i < 10) {
						BW.write(owner.getHistoryModel().getElementAt(i).toString());
						BW.newLine();
					}
				}
				BW.close();
				owner.onHistorySaved();
			} else {
				System.out.println("File not exists.");
			}
		} catch (IOException ex) { System.out.println(ex); }
	}
}
