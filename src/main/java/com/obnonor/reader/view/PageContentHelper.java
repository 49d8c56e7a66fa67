package com.obnonor.reader.view;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.obnonor.reader.widget.PageReader;

/**
 * Scales, aligns, zooms and pans the image of a page, and hands the swipes that are not used
 * for panning to the reader's workspace, which flips the pages.
 */
public class PageContentHelper {
	/** Scale types: the image at its own size, fit to the width, to the height, or whole in view. */
	private static final int SCALE_ORIGINAL = 0;
	private static final int SCALE_FIT_WIDTH = 1;
	private static final int SCALE_FIT_HEIGHT = 2;
	private static final int SCALE_FIT_SCREEN = 3;

	/**
	 * Alignments of an image wider than the view: centre, show its left edge, or its right edge,
	 * so a page meets its neighbour. An image that fits is always centred.
	 */
	private static final int ALIGN_CENTER = 0;
	private static final int ALIGN_LEFT = 1;
	private static final int ALIGN_RIGHT = 2;

	private static final float MAX_ZOOM = 4.0f;

	private final ImagePageView mView;
	private final PageReader mPageReader;
	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	private int mScaleType = SCALE_FIT_SCREEN;
	private int mAlignment = ALIGN_CENTER;
	private float mBaseScale = 1.0f;
	private boolean mBuiltInTouchControl = true;
	private boolean mDispatchToChild = false;
	private float mLastX, mLastY;

	PageContentHelper(ImagePageView view, PageReader pageReader) {
		mView = view;
		mPageReader = pageReader;
		mScaleDetector = new ScaleGestureDetector(view.getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
						return true;
					}
				});
	}

	/**
	 * The view that goes into the reader's page container.
	 */
	public View getView() {
		return mView;
	}

	public PageContent getContentView() {
		return mView;
	}

	public void setDefaultScaleType(int scaleType) {
		mScaleType = scaleType;
	}

	public void setDefaultAlignment(int alignment) {
		mAlignment = alignment;
	}

	public void setBuiltInTouchControlEnabled(boolean enabled) {
		mBuiltInTouchControl = enabled;
	}

	/**
	 * When set, touches are left to the content view itself: no zoom, pan or page flip.
	 */
	public void setDispatchTouchEventToChild(boolean dispatch) {
		mDispatchToChild = dispatch;
	}

	public void setOnGestureListener(GestureDetector.OnGestureListener listener) {
		mGestureDetector = (listener == null) ? null
				: new GestureDetector(mView.getContext(), listener);
	}

	/**
	 * Drops the shown image, and with it any load still pending for this view (BitmapManager
	 * keeps its request in the view's tag).
	 */
	public void clear() {
		mView.setTag(null);
		mView.setImageDrawable(null);
		mMatrix.reset();
		mView.setImageMatrix(mMatrix);
	}

	/**
	 * Scales the image by the default scale type, once the view is laid out.
	 */
	public void initialScale() {
		Drawable d = mView.getDrawable();
		int width = mView.getWidth(), height = mView.getHeight();
		if (d == null || width == 0 || height == 0 || d.getIntrinsicWidth() <= 0
				|| d.getIntrinsicHeight() <= 0)
			return;
		float scaleX = (float) width / d.getIntrinsicWidth();
		float scaleY = (float) height / d.getIntrinsicHeight();
		switch (mScaleType) {
		case SCALE_FIT_WIDTH:
			mBaseScale = scaleX;
			break;
		case SCALE_FIT_HEIGHT:
			mBaseScale = scaleY;
			break;
		case SCALE_FIT_SCREEN:
			mBaseScale = Math.min(scaleX, scaleY);
			break;
		default:
			mBaseScale = 1.0f;
		}
		mMatrix.setScale(mBaseScale, mBaseScale);
		mView.setImageMatrix(mMatrix);
	}

	/**
	 * Places the scaled image by the default alignment: centred where it fits, otherwise at the
	 * aligned edge and the top.
	 */
	public void initialAlign() {
		RectF rect = getImageRect();
		if (rect == null)
			return;
		int width = mView.getWidth(), height = mView.getHeight();
		float dx, dy;
		if (rect.width() <= width || mAlignment == ALIGN_CENTER)
			dx = (width - rect.width()) / 2 - rect.left;
		else if (mAlignment == ALIGN_RIGHT)
			dx = width - rect.right;
		else
			dx = -rect.left;
		if (rect.height() <= height)
			dy = (height - rect.height()) / 2 - rect.top;
		else
			dy = -rect.top;
		mMatrix.postTranslate(dx, dy);
		mView.setImageMatrix(mMatrix);
	}

	boolean onTouchEvent(MotionEvent ev) {
		if (mDispatchToChild)
			return false;
		if (mGestureDetector != null)
			mGestureDetector.onTouchEvent(ev);
		if (mBuiltInTouchControl)
			mScaleDetector.onTouchEvent(ev);

		final PageReader.ReaderWorkspace workspace = mPageReader.getWorkspace();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = ev.getX();
			mLastY = ev.getY();
			// A zoomed image pans first; the workspace gets this drag only once the image's
			// edge is reached, and then makes up the DOWN itself.
			if (!isWiderThanView())
				workspace.triggerTouchEvent(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (ev.getPointerCount() > 1)
				break;
			float dx = ev.getX() - mLastX;
			float dy = ev.getY() - mLastY;
			mLastX = ev.getX();
			mLastY = ev.getY();
			if (workspace.isTouchEventHaveActionDown() || !mBuiltInTouchControl) {
				workspace.triggerTouchEvent(ev);
				break;
			}
			RectF rect = getImageRect();
			float panX = (rect == null) ? 0 : panBy(dx, rect.left, rect.right, mView.getWidth());
			float panY = (rect == null) ? 0 : panBy(dy, rect.top, rect.bottom, mView.getHeight());
			if (panX != 0 || panY != 0) {
				mMatrix.postTranslate(panX, panY);
				mView.setImageMatrix(mMatrix);
			}
			if (panX == 0 && dx != 0)
				workspace.triggerTouchEvent(ev);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// the remaining finger goes on from where it is
			int remaining = (ev.getActionIndex() == 0) ? 1 : 0;
			mLastX = ev.getX(remaining);
			mLastY = ev.getY(remaining);
			workspace.triggerTouchEvent(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			workspace.triggerTouchEvent(ev);
			break;
		}
		return true;
	}

	private void zoom(float factor, float focusX, float focusY) {
		RectF rect = getImageRect();
		if (rect == null)
			return;
		float scale = rect.width() / mView.getDrawable().getIntrinsicWidth();
		float newScale = Math.max(mBaseScale, Math.min(scale * factor, mBaseScale * MAX_ZOOM));
		mMatrix.postScale(newScale / scale, newScale / scale, focusX, focusY);
		// keep the image on the view: centred where it fits, no gap at an edge otherwise
		rect = getImageRect();
		mMatrix.postTranslate(fit(rect.left, rect.right, mView.getWidth()),
				fit(rect.top, rect.bottom, mView.getHeight()));
		mView.setImageMatrix(mMatrix);
	}

	/**
	 * The part of a move by d that the image can follow without leaving a gap.
	 */
	private static float panBy(float d, float start, float end, int size) {
		if (end - start <= size)
			return 0;
		if (d > 0)
			return Math.min(d, Math.max(-start, 0));
		return Math.max(d, Math.min(size - end, 0));
	}

	/**
	 * The move that centres an image that fits, or closes a gap at one edge.
	 */
	private static float fit(float start, float end, int size) {
		if (end - start <= size)
			return (size - (end - start)) / 2 - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}

	private boolean isWiderThanView() {
		RectF rect = getImageRect();
		return mBuiltInTouchControl && rect != null && rect.width() > mView.getWidth() + 0.5f;
	}

	private RectF getImageRect() {
		Drawable d = mView.getDrawable();
		if (d == null)
			return null;
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		return rect;
	}
}
