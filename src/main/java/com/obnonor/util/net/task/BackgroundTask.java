/*
 * The abstract base of a background job, with an integer ID and one method that runs it. The
 * caller passes in the Runnable that is run when the job ends.
 */
package com.obnonor.util.net.task;

/**
 * A unit of work run by BackgroundTaskManager, which keys its queue by the task ID.
 */
public abstract class BackgroundTask
{
	/**
	 * This is the storage subclasses may use for their ID. Setting and getting it is left to them.
	 */
	protected int mTaskID;
	
	/**
	 * Runs on a worker thread. onFinish must be run in every case, or the manager stalls.
	 */
	public abstract void work(Runnable onFinish);
	
	public abstract void setTaskID(int ID);
	
	public abstract int getTaskID();
}
