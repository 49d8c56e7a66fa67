/*
 * Runs BackgroundTask objects one at a time from a bounded list. enqueue, push and start post
 * their work to a Handler bound to the constructing thread, so list updates and start checks
 * happen in order on that thread. A started TaskRunner takes the head task on a background thread
 * and passes it an onFinish callback that clears isRunning and starts the next task. pause only
 * blocks new starts; the task in progress carries on.
 */
package com.obnonor.util.net;

import android.os.AsyncTask;
import android.os.Handler;

import com.obnonor.util.net.task.BackgroundTask;

import java.util.ArrayList;

public class BackgroundTaskManager {
	protected volatile ArrayList<BackgroundTask> mTaskArray = new ArrayList<BackgroundTask>();
	protected volatile boolean isRunning = false;
	protected volatile boolean pauseRequested = false;
	int mQueueSize;
	Handler mHandler;
	TaskRunner mRunner;
	
	public BackgroundTaskManager(int queueSize) {
		mQueueSize = queueSize;
		mHandler = new Handler();
	}
	
	public synchronized int size() {
		return mTaskArray.size();
	}
	
	public void enqueue(final BackgroundTask task) {
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				// The running task takes the queue's head on another thread, so the queue is
				// changed only while holding this manager.
				synchronized (BackgroundTaskManager.this) {
					// Any task with the same id is dropped first, so enqueueing again moves a
					// task. When the queue is full, the new task is discarded.
					removeDuplicateTask(task.getTaskID());
					if (size() < mQueueSize) {
						mTaskArray.add(task);
					}
				}
			}
		});
		
	}
	
	public void push(final BackgroundTask task) {
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				synchronized (BackgroundTaskManager.this) {
					removeDuplicateTask(task.getTaskID());
					mTaskArray.add(0, task);
					// The newest task goes first and overflow is trimmed from the tail; for
					// example, a size of 3 with 4 entries removes index 3.
					while (size() > mQueueSize) {
						mTaskArray.remove(mQueueSize);
					}
				}
			}
		});
	}
	
	protected synchronized void removeDuplicateTask(int id) {
		for (BackgroundTask task: mTaskArray) {
			if (task.getTaskID()==id) {
				mTaskArray.remove(task);
				// Stops after the first match, which also avoids changing the list while the loop
				// is iterating it.
				break;
			}
		}
	}
	
	public void start() {
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				// Only one TaskRunner runs at a time. onFinish clears isRunning and starts the
				// next task.
				if (mTaskArray.size()>0 && !isRunning && !pauseRequested) {
					isRunning = true;
					mRunner = new TaskRunner();
					mRunner.execute();
				}
			}
		});
	}
	
	private void stop() {
		isRunning = false;
	}
	
	public void pause() {
		pauseRequested = true;
	}
	
	public void resume() {
		pauseRequested = false;
		start();
	}
	
	private class TaskRunner extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... args) {
			
			Runnable onFinish = new Runnable() {
				@Override
				public void run() {
					stop();
					start();
				}
			};
			
			BackgroundTask task;
			synchronized (BackgroundTaskManager.this) {
				task = mTaskArray.remove(0);
			}
			task.work(onFinish);
			return null;
		}
	}
}
