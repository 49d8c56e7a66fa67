/*
 * Loads page data off the UI thread in two stages. execute runs an AsyncTask that calls
 * onLoadInBackground and getPageCount, then on the UI thread sizes the per-page arrays and a
 * Scheduler and hands the adapter to the reader. After that, each loadContent or preparePage call
 * queues its page with the Scheduler, whose doInBackground stores getDataInBackground's result in
 * mDatas. A later loadContent call renders that data, and completion refreshes the reader if that
 * page is current. Pages are 1-based: page n uses slot n-1.
 */
package com.obnonor.reader.widget.adapter;

import android.os.AsyncTask;

import com.obnonor.reader.util.TaskScheduler;
import com.obnonor.reader.view.PageContent;
import com.obnonor.reader.widget.PageAdapter;

/**
 * Asynchronously loading pager adapter.
 * 
 */
public abstract class AsyncAdapter<T, K> extends PageAdapter {
	private AsyncLoadingTask mAsyncTask;
	private Scheduler mScheduler;
	private Object[] mDatas;
	private int mErrorCodes[];
	/**
	 * Stays true until the page count arrives, so calls made before init do nothing and
	 * loadContent returns false.
	 */
	private boolean mIsEmpty = true;
	
	protected abstract K getDataInBackground(int page);
	protected abstract boolean loadContent(PageContent pageContent, int page, K data);
	
	/**
	 * Execute the initialize asynchronous loading task.
	 */
	public void execute(T tag) {
		mIsEmpty = true;
		mAsyncTask = new AsyncLoadingTask();
		mAsyncTask.execute(tag);
	}
	
	/**
	 * Called in background.
	 */
	public void onLoadInBackground(T tag) { /* do nothing */ }
	
	/**
	 * Called after the page count has been loaded.
	 */
	protected void onLoad() { /* do nothing */ }
	
	private void init(int pageCount) {
		// A count of 0 or below leaves the adapter empty and never attaches it to the reader.
		mIsEmpty = pageCount <= 0;
		if (!mIsEmpty) {
			mScheduler = new Scheduler(pageCount);
			mDatas = new Object[pageCount];
			mErrorCodes = new int[pageCount];
			if (mPageReader != null) {
				mPageReader.setAdapter(this);
			}
		}
	}
	
	@Override
	public final boolean loadContent(PageContent content, int page) {
		boolean isLoaded = false;
		if (!mIsEmpty) {
			preparePage(page);
			@SuppressWarnings("unchecked")
			K data = (K) mDatas[page - 1];
			if (data != null) {
				isLoaded = loadContent(content, page, data);
			}
		} 
		return isLoaded;
	}
	
	@Override
	public void preparePage(int page) {
		if (!mIsEmpty) {
			mScheduler.addTask(page);
			mScheduler.start();
		}
	}
	
	protected void postError(int page, int errCode) {
		if (!mIsEmpty) {
			mErrorCodes[page - 1] = errCode;
		}
	}
	
	/**
	 * Asynchronous loading task.
	 */
	private class AsyncLoadingTask extends AsyncTask<T, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(T... tags) {
			onLoadInBackground(tags[0]);
			return getPageCount();
		}

		@Override
		protected void onPostExecute(Integer pageCount) {
			super.onPostExecute(pageCount);
			onLoad();
			init(pageCount);
		}
	}
	
	/**
	 * The task scheduler.
	 */
	private class Scheduler extends TaskScheduler {

		public Scheduler(int taskCount) {
			super(taskCount);
		}

		@Override
		protected boolean doInBackground(int task) {
			K data = getDataInBackground(task);
			mDatas[task - 1] = data;
			return data != null;
		}

		@Override
		protected void onTaskComplete(int task) {
			int currentPage = mPageReader.getCurrentPage();
			if (currentPage == task) {
				mPageReader.refresh();
			}
		}

		@Override
		protected void onTaskFailed(int task) {
			AsyncAdapter.super.notifyError(task, mErrorCodes[task - 1]);
		}
	}
}
