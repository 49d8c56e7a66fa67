/*
 * Wraps one image load as a SixTask. exec resizes the drawable at mPath to the given bounds
 * through ImageUtil, stores it in item, and reports success only when a drawable came back.
 */
package com.obnonor.util.net;

import android.graphics.drawable.Drawable;

import com.obnonor.lib.task.SixTask;
import com.obnonor.lib.utils.ImageUtil;

public class ImageLoadTask extends SixTask {
	String mPath;
	int mWidth, mHeight;
	boolean mRough;
	
	public ImageLoadTask(String path, int width, int height, boolean rough) {
		super(path);
		mPath = path;
		mWidth = width;
		mHeight = height;
		mRough = rough;
	}
	
	@Override
	public boolean exec() {
		Drawable downloaded = ImageUtil.ResizeDrawable(mPath, mWidth, mHeight, mRough);
		item = downloaded;
		return downloaded!=null;
	}
	
	@Override
	public boolean onStop() {
		return false;
	}
}
