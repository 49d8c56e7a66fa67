package drarolin;

class RemoteSearchDoneTask implements Runnable {
	final RemoteSearchTask parent;
	
	RemoteSearchDoneTask(RemoteSearchTask parent) {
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
