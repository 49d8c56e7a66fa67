/*
 * Deprecated variant of AsyncAdapter that maps each page to a File. The constructor sizes its
 * arrays from getPageCount, a Scheduler calls getFile in the background and caches the result, and
 * loadContent passes an existing file to loadContentFromFile.
 */
package com.obnonor.reader.widget.adapter;

import com.obnonor.reader.util.TaskScheduler;
import com.obnonor.reader.view.PageContent;
import com.obnonor.reader.widget.PageAdapter;

import java.io.File;

/**
 * 
 * @deprecated
 * @see {@link AsyncAdapter}
 *
 */
@Deprecated
public abstract class FileAdapter extends PageAdapter {
	private final Scheduler mScheduler;
	private final File[] mFiles;
	private int[] mErrorCodes;
	private final boolean mIsEmpty;
	
	protected abstract File getFile(int page);
	protected abstract void loadContentFromFile(PageContent content, int page, File file);
	
	public FileAdapter() {
		int pageCount = getPageCount();
		mScheduler = new Scheduler(pageCount);
		mFiles = new File[pageCount];
		mErrorCodes = new int[pageCount];
		mIsEmpty = pageCount <= 0;
	}
	
	@Override
	public boolean loadContent(PageContent content, int page) {
		boolean isReady = false;
		if (!mIsEmpty) {
			preparePage(page);
			File file = mFiles[page - 1];
			// A cached file that has since been deleted fails exists() and the method returns
			// false. The page was still re-queued by preparePage above.
			if (file != null && file.exists()) {
				loadContentFromFile(content, page, file);
				isReady = true;
			}
		} 
		return isReady;
	}
	
	@Override
	public void preparePage(int page) {
		if (!mIsEmpty) {
			mScheduler.addTask(page);
			mScheduler.start();
		}
	}
	
	protected void postError(int page, int errCode) {
		mErrorCodes[page - 1] = errCode;
	}
	
	private class Scheduler extends TaskScheduler {

		public Scheduler(int taskCount) {
			super(taskCount);
		}

		@Override
		protected boolean doInBackground(int task) {
			File file = getFile(task);
			mFiles[task - 1] = file;
			// A missing file counts as a failure, which reports the code last stored by postError
			// for that page, or 0 if none was stored.
			return (file != null && file.exists());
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
			FileAdapter.super.notifyError(task, mErrorCodes[task - 1]);
		}
	}
}
