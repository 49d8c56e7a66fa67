/*
 * Specialises AsyncAdapter for pages backed by image files. Each page is shown in an
 * ImagePageView, and its File is handed to BitmapManager, whose completion callback tells the
 * reader that the page's content is loaded.
 */
package com.obnonor.reader.widget.adapter;

import android.content.Context;

import com.obnonor.reader.util.BitmapManager;
import com.obnonor.reader.view.ImagePageView;
import com.obnonor.reader.view.PageContent;
import com.obnonor.reader.widget.PageReader;

import java.io.File;

public abstract class ImageFileAdapter<T> extends AsyncAdapter<T, File> {
	protected Context mContext;
	
	public ImageFileAdapter(Context context) {
		// Holds the application context, so the adapter keeps no reference to the context that was
		// passed in.
		mContext = context.getApplicationContext();
	}
	
	@Override
	public PageContent createContentView(PageReader pageReader) {
		return new ImagePageView(mContext, pageReader);
	}

	@Override
	protected boolean loadContent(PageContent pageContent, int page, File data) {
		ImagePageView imageView = (ImagePageView) pageContent;
		BitmapManager manager = BitmapManager.instance();
		manager.loadImageFile(imageView, data, new BitmapCallback(mPageReader, page));
		// Returns true as soon as loading starts; the bitmap arrives later, when BitmapCallback
		// notifies the reader.
		return true;
	}
	
	/**
	 * Bitmap loading callback.
	 */
	private static class BitmapCallback implements Runnable {
		
		private final PageReader mPageReader;
		private final int mPage;
		
		public BitmapCallback(PageReader pageReader, int page) {
			mPageReader = pageReader;
			mPage = page;
		}
		
		@Override
		public void run() {
			mPageReader.notifyContentLoaded(mPage);
		}
	}
}
