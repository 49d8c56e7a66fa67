package drarolin;

class LocalSearchTask implements Runnable {
	DraroLin owner;
	
	LocalSearchTask(DraroLin owner) {
		this.owner = owner;
	}
	
	/**
	 * Three broadcast rounds. Each round collects replies until a receive times out.
	 */
	public void run() {
		Thread thread = new Thread(new LocalSearchStatusTask(this));
		owner.getStatusLabel().setText("Local Searching...");
		thread.start();
		
		owner.clearDevices();
		owner.showNoDevices();
		
		byte i = 0, loop = 3;
		
		while (i < loop) {
			// A failed send uses up a round. On the last round it goes on below, so that the
			// controls are restored.
			if (!owner.getNetwork().request() && i < loop - 1) {
				i++;
				continue;
			}
			while (owner.getNetwork().get_response()) {
				owner.addDevice("");
			}
			
			i++;
			if (i < loop) {
				try {
					// Wait 100 msec for next search
					Thread.sleep(100);
				} catch (InterruptedException ex) { System.out.println(ex); }
			} else {
				// On the last round only, the empty message is shown again if nothing answered.
				if (owner.getDeviceBox().getItemCount() == 0) {
					owner.showNoDevices();
				}
				owner.updateControls();
			}
		}
	}

}
