package com.obnonor.reader.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.obnonor.reader.widget.PageReader;

/**
 * An image page. Its helper scales and aligns the bitmap, and turns swipes into page flips of
 * the given reader.
 */
public class ImagePageView extends ImageView implements PageContent {
	private final PageContentHelper mHelper;

	public ImagePageView(Context context, PageReader pageReader) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		mHelper = new PageContentHelper(this, pageReader);
	}

	@Override
	public PageContentHelper getHelper() {
		return mHelper;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mHelper.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mHelper.initialScale();
		mHelper.initialAlign();
	}
}
