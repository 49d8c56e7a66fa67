/*
 * Loads list-item images through a BackgroundTaskManager and keeps the results in a size-bounded
 * DrawablePool keyed by picture id. getDrawable pushes a CachedImageLoadTask to the front of the
 * queue, so the most recent request loads first. That task answers from the pool when it already
 * holds the id, and a successful download is added to the pool before the caller's callback runs.
 * The scroll listener pauses the queue while a list flings and resumes it otherwise.
 */
package com.obnonor.util.net;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.AbsListView;

import com.obnonor.util.net.callback.FailCallback;
import com.obnonor.util.net.callback.ImageLoadSuccessCallback;

import java.util.ArrayList;
import java.util.HashMap;

public class ImageConcentrationCamp {
	protected DrawablePool mDrawablePool;
	protected BackgroundTaskManager mTaskManager;
	
	
	private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	
	public ImageConcentrationCamp(int taskQueueSize, int poolSize) {
		mTaskManager = new BackgroundTaskManager(taskQueueSize);
		mDrawablePool = new DrawablePool(poolSize);
	}
	
	public void scrollStateChanged(int scrollState) {
		mScrollState=scrollState;
		// loading is paused while the list is flinging
		if (mScrollState==AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			mTaskManager.pause();
		} else {
			mTaskManager.resume();
		}
	}
	
	private final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}
		
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			scrollStateChanged(scrollState);
		}
	};
	
	public AbsListView.OnScrollListener getOnScrollListener() {
		return onScrollListener;
	}
	
	/**
	 * The manager deduplicates on taskID, so a repeated request with the same taskID replaces the
	 * pending one instead of queueing twice.
	 */
	public void getDrawable(int taskID, final String picID, String url, int width, int height, final ImageLoadSuccessCallback successCallback, final FailCallback failCallback) {
		
		ImageLoadSuccessCallback onSuccess = new ImageLoadSuccessCallback() {
			@Override
			public void onSuccess(Drawable downloaded) {
				mDrawablePool.add(picID, downloaded);
				successCallback.onSuccess(downloaded);
			}
		};
		
		FailCallback onFail = new FailCallback() {
			@Override
			public void onFail() {
				failCallback.onFail();
			}
		};
		
		CachedImageLoadTask task = new CachedImageLoadTask(url, onSuccess, onFail, width, height);
		task.setTaskID(taskID);
		task.setPicID(picID);
		mTaskManager.push(task);
		mTaskManager.start();
	}
	
	public Drawable getDownloadedDrawable(String picID) {
		return mDrawablePool.getDrawable(picID);
	}
	
	public void setDownloadedDrawable(String picID, Drawable d) {
		mDrawablePool.add(picID, d);
	}
	
	protected class DrawablePool {
		
		/**
		 * Number of entries evicted per overflow, oldest first.
		 */
		private static final int PREDEFINED_KILL_UNIT = 10;
		final int poolSize;
		volatile HashMap<String, Drawable> drawablePool = 
				new HashMap<String, Drawable>();
		/**
		 * Ids in access order, oldest at index 0; both getDrawable and add move an id to the end.
		 */
		volatile ArrayList<String> ageList = new ArrayList<String>();
		
		public DrawablePool(int poolSize) {
			this.poolSize = poolSize;
		}
		
		public synchronized boolean contains(String picID) {
			return (drawablePool.get(picID)!=null);
		}
		
		public synchronized Drawable getDrawable(String picID) {
			setYoungest(picID);
			return drawablePool.get(picID);
		}
		
		public synchronized void add(String picID, Drawable d) {
			drawablePool.put(picID, d);
			setYoungest(picID);
			// With a poolSize of 50, adding a 51st drawable removes the ten least recently used,
			// leaving 41.
			if (drawablePool.size() > poolSize) {
				Log.e("DrawablePool Full", 
						Integer.toString(drawablePool.size())+", "+Integer.toString(ageList.size()));
				for (int i=0; i<PREDEFINED_KILL_UNIT; ++i) {
					Drawable evicted = null;
					// ageList can hold ids with no drawable in the map, such as ids that were only
					// looked up through getDrawable, so keys are popped until one actually removes
					// a drawable.
					while(evicted==null) {
						String oldestKey = ageList.remove(0);
						evicted = drawablePool.remove(oldestKey);
					}
					// Clearing the callback drops the drawable's reference to any view it was
					// drawn in.
					evicted.setCallback(null);
				}
				Log.e("DrawablePool Clean", 
						Integer.toString(drawablePool.size())+", "+Integer.toString(ageList.size()));
				System.gc();
			}
		}
		
		private synchronized void setYoungest(String picID) {
			ageList.remove(picID);
			ageList.add(picID);
		}
	}
	
	protected class CachedImageLoadTask extends com.obnonor.util.net.task.ImageLoadTask {
		String mPicID;
		
		public CachedImageLoadTask(String url, ImageLoadSuccessCallback onSuccess,
				FailCallback onFail, int maxWidth, int maxHeight) {
			super(url, onSuccess, onFail, maxWidth, maxHeight);
		}

		public void setPicID(String picID) {
			mPicID=picID;
		}

		@Override
		public void work(Runnable onFinish) {
			// A cached id skips the download but still runs onFinish, so the manager moves on to
			// the next task.
			if (!mDrawablePool.contains(mPicID)) {
				super.work(onFinish);
			} else {
				mOnSuccess.onSuccess(mDrawablePool.getDrawable(mPicID));
				onFinish.run();
			}
		}
	}
}
