/*
 * Makes the status label visible; RepairTask starts it on its own thread once a drive is chosen.
 */
package drarolin;

class RepairShowTask implements Runnable {
	final RepairTask parent;
	
	RepairShowTask(RepairTask parent) {
		this.parent = parent;
	}
	
	public void run() {
		parent.owner.getStatusLabel().setVisible(true);
	}
	
}
