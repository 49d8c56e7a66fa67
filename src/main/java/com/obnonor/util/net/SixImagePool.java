/*
 * Resolves image URLs to drawables with two caches on top of SixTaskPool: mPool holds loaded
 * drawables and mFailed remembers URLs whose load was interrupted. getDrawable answers from mPool
 * at once, fails at once for a remembered URL, and otherwise queues an ImageLoadTask at the front.
 * That task's listener fills one cache or the other before calling back.
 */
package com.obnonor.util.net;

import android.graphics.drawable.Drawable;

import com.obnonor.lib.cache.SixCacheList;
import com.obnonor.lib.cache.SixCachePool;
import com.obnonor.lib.task.SixTask;
import com.obnonor.lib.task.SixTaskListener;
import com.obnonor.lib.task.SixTaskPool;
import com.obnonor.util.net.callback.FailCallback;
import com.obnonor.util.net.callback.ImageLoadSuccessCallback;

public class SixImagePool extends SixTaskPool<ImageLoadTask> {
	private SixCachePool<Drawable> mPool;
	private SixCacheList mFailed;
	
	public SixImagePool(int numberOfThread, int waitingQueueLength, int imageCacheSize, int failedListSize) {
		super(numberOfThread, waitingQueueLength);
		mPool = new SixCachePool<Drawable>(imageCacheSize);
		mFailed = new SixCacheList(failedListSize);
	}
	
	/**
	 * Defaults are 2 threads, a waiting queue of 15, 80 cached drawables and 20 remembered
	 * failures.
	 */
	public SixImagePool() {
		super(2, 15);
		mPool = new SixCachePool<Drawable>(80);
		mFailed = new SixCacheList(20);
	}
	
	public boolean contains(String url) {
		return mPool.contains(url);
	}
	
	public Drawable getDrawable(String url) {
		return mPool.get(url);
	}
	
	public void getDrawable(String url, int width, int height, final ImageLoadSuccessCallback successCallback, final FailCallback failCallback) {
		Drawable drawableDownloaded = mPool.get(url);
		if (drawableDownloaded != null) {
			successCallback.onSuccess(drawableDownloaded);
		} else {
			if (mFailed.contains(url)) {
				failCallback.onFail();
			} else {
				// The URL doubles as the task name, which the listener uses as the cache key.
				ImageLoadTask task = new ImageLoadTask(url, width, height, true);
				task.setListener(new SixTaskListener() {
					@Override
					public void onInterrupt(SixTask task) {
						mFailed.add(task.getName());
						failCallback.onFail();
					}

					@Override
					public void onFinished(SixTask task) {
						Drawable drawable = (Drawable) task.item;
						mPool.add(task.getName(), drawable);
						successCallback.onSuccess(drawable);
					}
				});
				enqueueFrontTask(task);
			}
		}
	}
}
