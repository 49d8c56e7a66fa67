package com.obnonor.reader.util;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

/**
 * Runs numbered tasks 1..taskCount one at a time on a worker thread, newest request first. A task
 * already done, queued or running is not added again; a failed one is, so it can be retried.
 * onTaskComplete and onTaskFailed run on the main thread.
 */
public abstract class TaskScheduler {
	private static final int STATE_NONE = 0;
	private static final int STATE_QUEUED = 1;
	private static final int STATE_RUNNING = 2;
	private static final int STATE_DONE = 3;
	private static final int STATE_FAILED = 4;

	private final int mStates[];
	private final LinkedList<Integer> mQueue = new LinkedList<Integer>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mIsRunning = false;

	protected abstract boolean doInBackground(int task);
	protected abstract void onTaskComplete(int task);
	protected abstract void onTaskFailed(int task);

	public TaskScheduler(int taskCount) {
		mStates = new int[Math.max(taskCount, 0)];
	}

	public synchronized void addTask(int task) {
		if (task < 1 || task > mStates.length)
			return;
		switch (mStates[task - 1]) {
		case STATE_QUEUED:
			mQueue.remove(Integer.valueOf(task));
			mQueue.addFirst(task);
			break;
		case STATE_NONE:
		case STATE_FAILED:
			mStates[task - 1] = STATE_QUEUED;
			mQueue.addFirst(task);
			break;
		}
	}

	public synchronized void start() {
		if (!mIsRunning && !mQueue.isEmpty()) {
			mIsRunning = true;
			new Thread(mWorker, "TaskScheduler").start();
		}
	}

	private synchronized int nextTask() {
		if (mQueue.isEmpty()) {
			mIsRunning = false;
			return 0;
		}
		int task = mQueue.removeFirst();
		mStates[task - 1] = STATE_RUNNING;
		return task;
	}

	private synchronized void setState(int task, int state) {
		mStates[task - 1] = state;
	}

	private final Runnable mWorker = new Runnable() {
		@Override
		public void run() {
			for (int task = nextTask(); task > 0; task = nextTask()) {
				boolean success = doInBackground(task);
				setState(task, success ? STATE_DONE : STATE_FAILED);
				final int finished = task;
				if (success) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							onTaskComplete(finished);
						}
					});
				} else {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							onTaskFailed(finished);
						}
					});
				}
			}
		}
	};
}
