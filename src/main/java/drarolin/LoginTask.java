/*
 * Finds one named device by broadcast discovery and logs in to it. Up to three request rounds add
 * each reply to the owner. When the current device matches, a server on this PC's subnet gets its
 * URL built and is selected. Another subnet shows a warning and fails, as does running out of
 * rounds.
 */
package drarolin;

import javax.swing.JOptionPane;

class LoginTask implements Runnable {
	DraroLin owner;
	final String device;
	
	LoginTask(DraroLin owner, String device) {
		this.owner = owner;
		this.device = device;
	}
	
	public void run() {
		Thread thread = new Thread(new LoginDisplayTask(this));
		owner.getStatusLabel().setText("Local Searching...");
		thread.start();
		
		owner.clearDevices();
		try {
			byte i = 0, loop = 3;
			// Drops the first character, the slash that InetAddress.toString puts before the
			// literal when no host name is set.
			String Client_IP = owner.getNetwork().iaddr.toString().substring(1);
			
			while (i < loop) {
				// A failed send uses up a round without the 100 ms wait.
				if (!owner.getNetwork().request()) {
					i++;
					continue;
				}
				while (owner.getNetwork().get_response()) {
					owner.addDevice("Login");
					if (owner.getCurrentDevice().equals(device)) {
						if (owner.isSameSubnet(Client_IP, owner.getServerAddress())) {
							if (!owner.getServerPort().equals("0")) {
								owner.setUrl(new StringBuffer().append("http://")
										.append(owner.getServerAddress()).append(":")
										.append(owner.getServerPort()).append("/").toString());
							} else {
								owner.setUrl(new StringBuffer().append("http://")
										.append(owner.getServerAddress())
										.append(":8000/").toString());
							}
							owner.selectDevice(device);
							owner.updateControls();
							return;
						} else {
							JOptionPane.showMessageDialog(null, 
									new StringBuffer().append("NAS(").append(device)
									.append(") and PC are in different subnets!").toString(), 
									"Different subnets!", 
									JOptionPane.WARNING_MESSAGE);
							owner.onDeviceFailed(device);
							return;
						}
					}
				}
				i++;
				if (i < loop) {
					try {
						// Wait 100 msec for next search
						Thread.sleep(100);
					} catch (InterruptedException ex) { System.out.println(ex); }
				}
			}
		} catch (Exception ex) { System.out.println(ex); }

		// Reached when no reply matched within three rounds or an exception ended the search.
		owner.onDeviceFailed(device);
	}
}
