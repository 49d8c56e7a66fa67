package com.obnonor.reader.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.obnonor.lib.utils.ImageUtil;
import com.obnonor.reader.view.ImagePageView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes page images off the main thread, subsampled to the screen size, and shows them.
 */
public class BitmapManager {
	private static BitmapManager sInstance;

	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static synchronized BitmapManager instance() {
		if (sInstance == null)
			sInstance = new BitmapManager();
		return sInstance;
	}

	/**
	 * Sets the decoded bitmap on the view and then runs onLoaded, both on the main thread. The
	 * request is kept in the view's tag: if the view is cleared or given another file before the
	 * decoding ends, the late bitmap is dropped.
	 */
	public void loadImageFile(final ImagePageView view, final File file, final Runnable onLoaded) {
		final Object request = new Object();
		view.setTag(request);
		// the screen's longer side bounds both sides, so a page fits whichever way it is held
		DisplayMetrics metrics = view.getResources().getDisplayMetrics();
		final int size = Math.max(metrics.widthPixels, metrics.heightPixels);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = ImageUtil.ResizeBitmap(file.getAbsolutePath(), size,
						size, true);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (view.getTag() != request)
							return;
						view.setImageBitmap(bitmap);
						if (onLoaded != null)
							onLoaded.run();
					}
				});
			}
		});
	}
}
