/*
 * Reads the history file line by line into the history model, then makes that model the device
 * list's contents; a missing file leaves the model and list as they were.
 */
package drarolin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

class LoadHistoryTask implements Runnable {
	DraroLin owner;
	
	LoadHistoryTask(DraroLin owner) {
		this.owner = owner;
	}
	
	public void run() {
		try {
			File file = new File(owner.getHistoryPath());
			if (file.exists()) {
				// The model is cleared only once the file is known to exist, so reloading does not
				// append duplicates.
				owner.getHistoryModel().clear();
				FileReader FR = new FileReader(file);
				BufferedReader BR = new BufferedReader(FR);
				String line;
				while ((line = BR.readLine()) != null) {
					owner.getHistoryModel().addElement(line);
				}
				BR.close();
				owner.getDeviceList().setModel(owner.getHistoryModel());
			} else {
				System.out.println("File not exists.");
			}
		} catch (IOException ex) { System.out.println(ex); }
	}
}
