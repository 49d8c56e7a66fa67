/*
 * Clears the status text; RepairTask runs it on a separate thread before scanning.
 */
package drarolin;

class RepairStatusTask implements Runnable {
	final RepairTask parent;
	
	RepairStatusTask(RepairTask parent) {
		this.parent = parent;
	}
	
	public void run() {
		parent.owner.setStatus("");
	}
}
