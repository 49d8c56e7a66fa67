/*
 * Sets the status to Login and shows the status label; LoginTask starts it on its own thread.
 */
package drarolin;

class LoginDisplayTask implements Runnable {
	final LoginTask parent;
	
	LoginDisplayTask(LoginTask parent) {
		this.parent = parent;
	}

	public void run() {
		parent.owner.setStatus("Login");
		parent.owner.getStatusLabel().setVisible(true);
	}
}
