/*
 * Clears the owner window's status text and makes its status label visible, reaching the window
 * through its LocalSearchTask's owner field.
 */
package drarolin;

class LocalSearchStatusTask implements Runnable {
	final LocalSearchTask parent;
	
	LocalSearchStatusTask(LocalSearchTask parent) {
		this.parent = parent;
	}

	/**
	 * Resets and shows the status label while the search runs.
	 */
	public void run() {
		parent.owner.setStatus("");
		parent.owner.getStatusLabel().setVisible(true);
	}
}
