/*
 * Puts "Login" in the owner window's status label and shows it, reaching the window through its
 * RemoteSearchTask's owner field.
 */
package drarolin;

class RemoteSearchStatusTask implements Runnable {
	final RemoteSearchTask parent;
	
	RemoteSearchStatusTask(RemoteSearchTask parent) {
		this.parent = parent;
	}
	
	/**
	 * Shows the Login status on its own thread during the remote lookup.
	 */
	public void run() {
		parent.owner.setStatus("Login");
		parent.owner.getStatusLabel().setVisible(true);
	}
}
