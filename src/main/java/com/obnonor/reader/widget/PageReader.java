/*
 * Displays a paged document as a swipeable three-screen strip: the middle screen shows the current
 * page and the left and right screens hold its neighbours, with pages supplied by a PageAdapter.
 * When a swipe lands on a side screen, onScreenChanged steps the 1-based current page and moves
 * the far container to the opposite end so the arrived screen is again in the middle.
 * onPageChanged then resets scroll locks, spinners, cache preparation and side-page preloading
 * before notifying listeners. Reading direction decides whether the next page lies to the right
 * (code 0) or the left (code 1), and every page-to-screen mapping branches on it. A bottom
 * SeekBar, an empty view and a retry box overlay the strip, and ReaderState persists page,
 * direction and scale in preferences.
 */
package com.obnonor.reader.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obnonor.reader.util.AnimUtils;
import com.obnonor.reader.util.ReflectionUtils;
import com.obnonor.reader.util.UIUtils;
import com.obnonor.reader.view.PageContent;
import com.obnonor.reader.view.PageContentHelper;
import com.obnonor.wistream.AppConfig;

import java.util.Arrays;

/**
 * Registers itself as the workspace's screen-change listener only once setupWorkspaceContent has
 * filled the three screens.
 */
public class PageReader extends FrameLayout implements Workspace.OnScreenChangeListener {
	private static final String TAG = "PageReader";
	/**
	 * One flag per page, indexed page - 1. setAdapter sets all of them to true, and loadImage
	 * clears a page's flag once the adapter reports it loaded.
	 */
	protected boolean mIsPageLoading[];
	private ReaderWorkspace mWorkspace;
	private EmptyView mEmptyView;
	public CharSequence mResTextRetry ;
	private RetryBox mGalleryRetryBox;
	private PageAdapter mAdapter;
	/**
	 * Whether the right or left side screen already holds its adjacent page. They stop
	 * onWorkspaceScroll from reloading on every scroll callback and are reset whenever side
	 * content is cleared.
	 */
	private boolean mRightImageLoaded;
	private boolean mLeftImageLoaded;
	private PageReaderEventListener mListener;
	/**
	 * Receives the same events as mListener. It holds the built-in SeekBar control, so the
	 * scrollbar follows page and direction changes.
	 */
	private PageReaderEventListener mInternalListener;
	private BuiltInControl mBuiltInControl; 

	private int mPageCount;
	private boolean VERBOSE = false;
	private boolean mIsPreloadNextPage = true;
	private boolean mIsBuiltInControlEnabled = false;
	private boolean mUseDarkSpinner = false;

	private static final CharSequence STRING_RETRY = AppConfig.STR_RETRY;

	private static final int DEFAULT_PREPARED_COUNT = 3;

	/**
	 * Number of pages ahead handed to preparePage on each page change. A value of zero or below
	 * also turns off next-page preloading.
	 */
	private int mPrepareCount = DEFAULT_PREPARED_COUNT;
	/**
	 * Negative means use the system's scaled paging slop; see ReaderWorkspace.setPagingTouchSlop.
	 */
	private int mPagingTouchSlop = -1;

	/**
	 * Set while a page change is animating or after a programmatic scroll. While it is true,
	 * onInterceptTouchEvent takes ACTION_DOWN away from the children, and the next ACTION_UP
	 * clears it.
	 */
	private boolean mLockTouchEvent;

	private boolean mIsBuiltInTouchControlEnabled = true;
	private boolean mIsTouchControlEnabled = true;
	private GestureDetector.OnGestureListener mOnGestureListener = null;

	private CharSequence mRetryMessage = STRING_RETRY;
	private Context mContext;
	/**
	 * The three content helpers made by the adapter. They are kept here because their containers
	 * swap positions in the workspace, so the setters can reach every helper without knowing its
	 * current screen.
	 */
	private PageContentHelper mViewHelpers[] = new PageContentHelper[3];

	private String mBookName = "";

	/**
	 * 1-based; loadState and setPage keep it within 1..mPageCount once pages exist.
	 */
	private int mCurrentPage = 1;
	/**
	 * True maps to direction code 0, where page numbers grow to the right; false is code 1, where
	 * they grow to the left.
	 */
	private boolean mReadingDirectionRight = true;
	/**
	 * Scale type handed to every content helper; loadState overwrites it from the state it is
	 * given.
	 */
	private int mInitScaleType = 3;
	
	public interface PageReaderEventListener {
		/**
		 * Callback when a new page is loaded
		 * 
		 * @param pageNum
		 */
		public void onPageChanged(int pageNum);

		/**
		 * Callback when a page started to change
		 */
		public void onPageChanging();

		/**
		 * Callback when reading direction changed
		 * 
		 * @param direction
		 */
		public void onReadingDirectionChanged(int direction);

		/**
		 * Callback when there is an error in the current page
		 * 
		 * @param pageNum
		 * @param errorCode
		 */
		public void onPageError(int pageNum, int errorCode);
	}

	/**
	 * Workspace whose own touch handling is switched off: it never intercepts and ignores the
	 * touches it receives normally, so gestures go to the page contents. Its scroll logic only
	 * sees events that something passes to triggerTouchEvent.
	 */
	public static class ReaderWorkspace extends Workspace {
		/**
		 * Last coordinates the workspace saw in dispatchTouchEvent, in its own coordinate space.
		 */
		private float lastX, lastY;
		/**
		 * Whether the workspace's scroll logic has received a down event for the gesture now being
		 * forwarded.
		 */
		private boolean haveActionDown = false;

		public ReaderWorkspace(Context context) {
			super(context);
		}

		/**
		 * A slop of zero or more is used as is. A negative value asks ViewConfiguration for
		 * getScaledPagingTouchSlop by reflection, passing twice the ordinary touch slop as the
		 * default.
		 */
		public void setPagingTouchSlop(int slop) {
			if (slop >= 0) {
				super.mPagingTouchSlop = slop;
			} else {
				final ViewConfiguration configuration = ViewConfiguration
						.get(getContext());

				super.mPagingTouchSlop = ReflectionUtils.callWithDefault(
						configuration, "getScaledPagingTouchSlop",
						super.mTouchSlop * 2).intValue();
			}
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {

			// Recorded before dispatch, so triggerTouchEvent can restore workspace coordinates on
			// an event whose location was offset for a child.
			lastX = ev.getX();
			lastY = ev.getY();
			return super.dispatchTouchEvent(ev);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			return false;
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			return false;
		}

		/**
		 * Call this function to trigger children's onTouchEvent()
		 * 
		 * @param ev
		 */
		public void triggerTouchEvent(MotionEvent ev) {
			final int action = ev.getAction();

			// Rewrites the location of the caller's own event object to the last workspace
			// coordinates, so the change is visible to the caller.
			ev.setLocation(lastX, lastY);

			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				haveActionDown = true;
				super.onTouchEvent(ev);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				haveActionDown = false;
				super.onTouchEvent(ev);
				break;
			// A secondary pointer going up ends the scroll: both direction locks are lifted and
			// the workspace sees an ACTION_UP. The original action is restored afterwards, so the
			// caller's event keeps its own action.
			case MotionEvent.ACTION_POINTER_UP:
				unlockScrollingLeft();
				unlockScrollingRight();
				haveActionDown = false;
				ev.setAction(MotionEvent.ACTION_UP);
				super.onTouchEvent(ev);
				ev.setAction(action);
				break;
			case MotionEvent.ACTION_MOVE:
				// A move without a forwarded down becomes a synthetic down only when the strip
				// rests exactly on a screen (a fraction such as 1.0, not 1.4) and one finger is
				// down. Otherwise this move is dropped.
				if (!haveActionDown) {
					float scrollPage = getCurrentScreenFraction();
					if (scrollPage % 1.0f == 0.0f &&
							ev.getPointerCount() == 1)
						{
							/*
						 * 因為沒有收到ACTION_DOWN,所以模擬一次傳給workspace, 但這樣這個down
						 * event有兩個效果
						 * 1. 模擬的動作
						 * 2. 原收到的move，使得work忽略前幾個動作
						 * 這個方式可能會使workspace少幾個(甚至數十個)動作
						 * 
						 * 以看圖的話, 手指快速移動時,這個down會造成上一個
						 * 動作reset的效果
						 */
						ev.setAction(MotionEvent.ACTION_DOWN);
						super.onTouchEvent(ev);
						haveActionDown = true;
						// 這裡如果傳給workspace,會造成preScrollx重設為新位置,
						// 但事實上,這時候認為workspace已經重設
						ev.setAction(MotionEvent.ACTION_MOVE);
						super.onInterceptTouchEvent(ev);
	
					}
				}
				// Moves reach the scroll logic only after a real or synthetic down.
				if (haveActionDown) {
					super.onTouchEvent(ev);
				}
				break;
			default:
				super.onTouchEvent(ev);
				break;
			}
		}

		public boolean isTouchEventHaveActionDown() {
			return haveActionDown;
		}

		public void clearActionDownEvent() {
			haveActionDown = false;
		}
	}

	/**
	 * Shown in place of the workspace when there are no pages. After setContent replaces the
	 * default label, setMessage has nothing to update.
	 */
	private static class EmptyView extends LinearLayout {
		private TextView textView;

		public EmptyView(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
			textView = new TextView(context);
			textView.setText("No Items");
			addView(textView);
		}

		public void setMessage(CharSequence text) {
			if (textView != null)
				textView.setText(text);
		}

		public void setContent(View view) {
			removeAllViews();
			addView(view);
			textView = null;
		}
	}

	/**
	 * One workspace screen: it holds the view of one content helper plus a centred spinner.
	 */
	private static class PageContainer extends FrameLayout {
		private PageContentHelper helper;
		private View mSpinner;

		public PageContainer(Context context) {
			super(context);
		}

		/**
		 * Only the helper's view is swapped; the spinner child stays in place.
		 */
		public void setView(PageContentHelper helper) {
			// Remove previous content view
			if (this.helper != null)
				removeView(this.helper.getView());
			this.helper = helper;
			if (helper != null)
				addView(helper.getView());
		}

		public PageContentHelper getHelper() {
			return helper;
		}

		/**
		 * Requires addSpinner to have run first, which createPageView always does. bringToFront is
		 * needed because a helper's view added later by setView would otherwise cover the spinner.
		 */
		public void showSpinner() {
			mSpinner.setVisibility(View.VISIBLE);
			mSpinner.bringToFront();
		}

		public void hideSpinner() {
			if (mSpinner != null)
				mSpinner.setVisibility(View.GONE);
		}

		/**
		 * Replaces the spinner. The new one starts INVISIBLE, so a spinner that was showing stays
		 * hidden until showSpinner runs again.
		 */
		public void addSpinner(View view) {
			// Remove previous spinner view
			removeView(mSpinner);
			mSpinner = view;
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			mSpinner.setVisibility(View.INVISIBLE);
			addView(mSpinner, params);
		}
	}

	/**
	 * Bottom SeekBar that mirrors the current page and jumps to a page when the user releases the
	 * thumb. It is registered as the internal event listener, so it tracks page and direction
	 * changes.
	 */
	private static class BuiltInControl implements PageReaderEventListener,
			SeekBar.OnSeekBarChangeListener {
		private SeekBar mScrollBar;
		private int mPageCount = 0;
		private int mDirection = 0;
		private PageReader mPageReader;

		public BuiltInControl(Context context) {
			mScrollBar = new SeekBar(context);
			mScrollBar.setIndeterminate(false);

			mScrollBar.setProgressDrawable(context.getResources()
					.getDrawable(
							android.R.drawable.progress_horizontal));

			mScrollBar.setSecondaryProgress(0);
			mScrollBar.setOnSeekBarChangeListener(this);
		}

		public void hide() {
			mScrollBar.setVisibility(View.GONE);
		}

		public void show() {
			mScrollBar.setVisibility(View.VISIBLE);
		}

		public void fadeIn() {
			AnimUtils.fadeInIfNotVisible(mScrollBar);
		}

		public void fadeOut() {
			AnimUtils.fadeOutIfVisible(mScrollBar);
		}

		/**
		 * Re-reads page count and direction from the reader. It must follow addViewTo, which sets
		 * mPageReader.
		 */
		public void refresh() {
			mPageCount = mPageReader.getPageCount();
			mDirection = mPageReader.getReadingDirection();
			mScrollBar.setMax(mPageCount - 1);

			onPageChanged(mPageReader.getCurrentPage());
		}

		public void addViewTo(PageReader pageReader) {
			mPageReader = pageReader;

			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			pageReader.addView(mScrollBar, params);
		}

		/**
		 * Direction 0 puts page 1 at the left end (progress 0); any other direction mirrors this,
		 * so the last page sits at progress 0. With 10 pages and direction 1, page 3 maps to
		 * progress 7.
		 */
		private static int pageToProgress(int pageNum, int pageCount,
				int direction) {
			return (direction == 0) ? pageNum - 1
					: pageCount - pageNum;
		}

		/**
		 * Inverse of pageToProgress: with 10 pages and direction 1, progress 7 gives page 10 - 7 =
		 * 3.
		 */
		private static int progressToPage(int progress, int pageCount,
				int direction) {
			return (direction == 0) ? progress + 1
					: pageCount - progress;
		}

		@Override
		public void onPageChanged(int pageNum) {
			mScrollBar.setProgress(pageToProgress(pageNum, mPageCount,
					mDirection));
		}

		@Override
		public void onPageChanging() {
			return;
		}

		@Override
		public void onReadingDirectionChanged(int direction) {
			mDirection = direction;
			onPageChanged(mPageReader.getCurrentPage());
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			return;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			return;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Seeks only when the drag ends, so intermediate progress values never load pages.
			// setPage ignores out-of-range results.
			int progress = seekBar.getProgress();
			int page = progressToPage(progress, mPageCount, mDirection);
			mPageReader.setPage(page);
		}

		@Override
		public void onPageError(int pageNum, int errorCode) {
			return;
		}
	}

	/**
	 * Snapshot of reading position, direction, book name and initial scale. Only page, direction
	 * and scale are written to the "GalleryState" preferences, each under its prefix joined to a
	 * caller-supplied key.
	 */
	public static class ReaderState {
		private int mCurrentPage;
		private int[] mBookMarks;
		private int mDirection;
		private String mBookName;
		private int mInitialScaleType;

		public ReaderState(int currentPage, int[] bookmarks, int direction,
				String bookname, int initScaleType) {
			this.mCurrentPage = currentPage;
			this.mBookMarks = bookmarks;
			this.mDirection = direction;
			this.mBookName = bookname;
			this.mInitialScaleType = initScaleType;
		}

		public ReaderState() {
			// Defaults: page 1, direction 0, empty name, scale type 0.
			mCurrentPage = 1;
			mBookMarks = null;
			mDirection = 0;
			mBookName = "";
			mInitialScaleType = 0;
		}

		public ReaderState(Context baseContext, String subkey) {
			loadFromPref(baseContext, subkey);
		}

		public void setBookName(String bookName) {
			mBookName = bookName;
		}

		public String getBookName() {
			return mBookName;
		}

		public int getReadDirection() {
			return mDirection;
		}

		public void saveToPref(Context baseContext, String key) {
			// Uses commit, so the write finishes before this returns. Book name and bookmarks are
			// not stored.
			SharedPreferences preferences = baseContext.getSharedPreferences(
					"GalleryState", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("Page" + key, mCurrentPage);
			editor.putInt("Direction" + key, mDirection);
			editor.putInt("Scale" + key, mInitialScaleType);
			editor.commit();
		}

		public static void removeFromPref(Context baseContext, String key) {
			// Removes only the three entries for this key.
			SharedPreferences preferences = baseContext.getSharedPreferences(
					"GalleryState", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove("Page" + key);
			editor.remove("Direction" + key);
			editor.remove("Scale" + key);
			editor.commit();
		}

		public static void clearAll(Context baseContext) {
			// Wipes every entry in the "GalleryState" file, for all keys.
			SharedPreferences preferences = baseContext.getSharedPreferences(
					"GalleryState", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.clear();
			editor.commit();
		}

		public boolean loadFromPref(Context baseContext, String key) {
			return false;
		}

		public static boolean isAutoRecordPage(Context baseContext) {
			// Reads the "savePageState" flag from the default preferences; it is true when it has
			// never been set.
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(baseContext);
			return preferences.getBoolean("savePageState", true);
		}

		/**
		 * Get ReaderState based on key
		 * 
		 * @param baseContext
		 * @param key
		 */
		public static ReaderState getReaderState(Context baseContext, String key) {
			ReaderState state = new ReaderState();

			// Returns null when loadFromPref reports that nothing was stored for the key.
			boolean exist = state.loadFromPref(baseContext, key);

			// If no recorded page, return null
			if (exist == false)
				state = null;
			return state;
		}

		public int getPage() {
			return mCurrentPage;
		}
	}

	/**
	 * Call this function to prepare content
	 * 
	 * @param pageNum
	 */
	protected void preparePage(int pageNum) {
		// Forwards to the adapter so it can cache the page ahead of display; onPageChanged calls
		// it for pages after the current one.
		if (mAdapter != null)
			mAdapter.preparePage(pageNum);
		Log.v(TAG, "Prepare page: " + pageNum);
	}

	protected void onCreate() {
		// Can call preparePage() in this function to prepare pages in advance
		// Will be called in the end of the constructor method
	}

	public PageReader(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		initViews();
		onCreate();
	}

	public PageReader(Context context) {
		super(context);

		mContext = context;
		initViews();
		onCreate();
	}

	private void initViews() {
		// Children are added in stacking order: retry box, empty view, workspace, then the SeekBar
		// on top. The workspace gets three empty containers and starts on the middle one. Its
		// screen-change listener stays null until setupWorkspaceContent fills the containers, and
		// the reader starts in the empty state.
		final LayoutParams matchParent = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, Gravity.CENTER);

		mGalleryRetryBox = new RetryBox(mContext);
		addView(mGalleryRetryBox, matchParent);

		mEmptyView = new EmptyView(mContext);
		addView(mEmptyView, matchParent);

		mWorkspace = new ReaderWorkspace(mContext);
		mWorkspace.setPagingTouchSlop(mPagingTouchSlop);
		mWorkspace.setOnScreenChangeListener(null, false);
		
		// Scroll progress drives loading of whichever side page is coming into view.
		mWorkspace.setOnScrollListener(new Workspace.OnScrollListener() {

			@Override
			public void onScroll(float scrollFraction) {
				 onWorkspaceScroll(scrollFraction);
			}
			
		}, false);

		for (int i = 0; i < 3; i++) {
			mWorkspace.addView(createPageView(null));
		}
		mWorkspace.setCurrentScreen(1);
		addView(mWorkspace, matchParent);

		mBuiltInControl = new BuiltInControl(mContext);
		mBuiltInControl.addViewTo(this);
		// Runs before any adapter exists, so the bar starts with a page count of zero; setAdapter
		// refreshes it again.
		mBuiltInControl.refresh();
		setInternalEventListener(mBuiltInControl, false);

		setBuiltInControlEnabled(mIsBuiltInControlEnabled);
		setEmpty(true);
	}

	private void setEmpty(boolean isEmpty) {
		if (isEmpty) {
			mEmptyView.setVisibility(View.VISIBLE);
			// The workspace is made INVISIBLE rather than GONE, so it keeps its layout while the
			// empty view shows.
			mWorkspace.setVisibility(View.INVISIBLE);
		} else {
			mEmptyView.setVisibility(View.INVISIBLE);
			mWorkspace.setVisibility(View.VISIBLE);
		}
	}

	public void setRetryDialogLayoutResource(int layoutResId, int labelViewId,
			int confirmBtnViewId) {
		mGalleryRetryBox.setLayout(layoutResId, labelViewId, confirmBtnViewId);
	}

	/**
	 * Set whether to show built-in control widget in the page
	 * 
	 * @param enabled
	 */
	public void setBuiltInControlEnabled(boolean enabled) {
		mIsBuiltInControlEnabled = enabled;
		if (mIsBuiltInControlEnabled)
			mBuiltInControl.show();
		else
			mBuiltInControl.hide();
	}

	public void setUseDarkSpinner(boolean bUse) {
		// Acts only on a change, replacing the spinner in all three containers with one of the new
		// style.
		if (mUseDarkSpinner != bUse) {
			mUseDarkSpinner = bUse;

			if (mWorkspace.getChildCount() >= 3) {
				for (int i = 0; i < 3; i++) {
					PageContainer container = (PageContainer) mWorkspace
							.getChildAt(i);
					container.addSpinner(createSpinner());
				}
			}
		}
	}

	public void setAdapter(PageAdapter adapter) {
		// Order matters: the adapter gets a back-reference, the loading flags are reset to true,
		// and the current state is clamped to the new page count. Content views are created next,
		// then the middle page loads before onPageChanged handles the sides. With no pages only
		// the empty view is shown, and the old loading flags are left as they were.
		mAdapter = adapter;

		if (mAdapter != null) {
			mAdapter.setReader(this);

			// Built from the reader's own fields, so loadState re-clamps the current page: page 12
			// with a 10-page adapter becomes page 10.
			ReaderState state = getReaderState();
			mPageCount = mAdapter.getPageCount();
			if (mPageCount > 0) {
				mIsPageLoading = new boolean[mPageCount];
				Arrays.fill(mIsPageLoading, true);

				loadState(state);
				setupWorkspaceContent();

				refresh();
				onPageChanged();
				mBuiltInControl.refresh();
				setEmpty(false);
			} else {
				setEmpty(true);
			}
		}
	}

	public PageAdapter getAdapter() {
		return mAdapter;
	}

	public void setEventListener(PageReaderEventListener listener) {
		setEventListener(listener, false);
	}

	public void setEventListener(PageReaderEventListener listener,
			boolean bSendEvent) {
		// When bSendEvent is true, the new listener immediately gets the current page and
		// direction, so it can sync without waiting for a change.
		mListener = listener;
		if (mListener != null && bSendEvent) {
			mListener.onPageChanged(mCurrentPage);
			mListener.onReadingDirectionChanged(getReadingDirection());
		}
	}

	private void setInternalEventListener(PageReaderEventListener listener,
			boolean bSendEvent) {
		mInternalListener = listener;
		if (mInternalListener != null && bSendEvent) {
			mInternalListener.onPageChanged(mCurrentPage);
			mInternalListener.onReadingDirectionChanged(getReadingDirection());
		}
	}

	private void setupWorkspaceContent() {
		// Creates one content view per screen and applies every setting stored so far (scale,
		// built-in touch control, dispatch flag, gesture listener), because those setters only
		// reach helpers that already exist. Registering this reader as the screen listener only
		// now keeps onScreenChanged from running on empty containers.
		if (mAdapter == null)
			return;
		for (int i = 0; i < 3; i++) {
			mViewHelpers[i] = mAdapter.createContentView(this).getHelper();
			mViewHelpers[i].setDefaultScaleType(mInitScaleType);
			mViewHelpers[i]
					.setBuiltInTouchControlEnabled(mIsBuiltInTouchControlEnabled);
			mViewHelpers[i].setDispatchTouchEventToChild(!mIsTouchControlEnabled);
			mViewHelpers[i].setOnGestureListener(mOnGestureListener);

			PageContainer container = (PageContainer) mWorkspace.getChildAt(i);
			container.setView(mViewHelpers[i]);
		}

		mWorkspace.setOnScreenChangeListener(this, false);
		mWorkspace.setCurrentScreen(1);
	}

	private PageContainer createPageView(PageContentHelper content) {
		PageContainer container = new PageContainer(mContext);

		container.setView(content);
		container.addSpinner(createSpinner());

		return container;
	}

	protected View createSpinner() {

		ProgressBar view;
		// Tablets get the regular-size spinner and other devices the small one; the inverse styles
		// are used when mUseDarkSpinner is set.
		if (UIUtils.isTablet(getContext())) {

			if (mUseDarkSpinner)
				view = new ProgressBar(mContext, null,
						android.R.attr.progressBarStyleInverse);
			else
				view = new ProgressBar(mContext, null,
					android.R.attr.progressBarStyle);
		} else {
			if (mUseDarkSpinner)
				view = new ProgressBar(mContext, null,
						android.R.attr.progressBarStyleSmallInverse);
			else
				view = new ProgressBar(mContext, null,
					android.R.attr.progressBarStyleSmall);
		}
		view.setIndeterminate(true);

		return view;
	}

	@Override
	public void onScreenChanging(View newScreen, int newScreenIndex) {
		if (VERBOSE)
			Log.d(TAG, "onScreenChanging index:" + newScreenIndex);
		if (mListener != null)
			mListener.onPageChanging();
		if (mInternalListener != null)
			mInternalListener.onPageChanging();
		// onScreenChanged unlocks the screen again. mLockTouchEvent keeps new gestures away from
		// the page contents until it is cleared there or by an ACTION_UP.
		mWorkspace.lockCurrentScreen();
		mLockTouchEvent = true;
	}

	@Override
	public void onScreenChanged(View newScreen, int newScreenIndex) {
		// The arrived screen's helper is read before the children are reordered; after the move
		// that same helper sits in the middle.
		final PageContainer container = (PageContainer) newScreen;
		final PageContentHelper contentHelper = container.getHelper();
		// 原則上這裡要把新轉入的圖片讀入
		// 而舊的圖片釋放出去
		// 由於是等價關係, 故同時做轉入轉出的工作
		if (mWorkspace.getScreenCount() == 3) {
			// Arriving on the left screen means the previous page in right-reading order,
			// otherwise the next one. The right-hand container is then moved to the front, so the
			// arrived screen becomes index 1. Example: right-reading on page 5, swiping left gives
			// page 4.
			if (newScreenIndex == 0) {
				if (VERBOSE)
					Log.v(TAG, "Scrolling to Left: Prev Page: " + mCurrentPage);

				if (mReadingDirectionRight == true) {
					if (mCurrentPage > 1) {
						--mCurrentPage;
					} else
						Log.e(TAG, "Gallery page error:" + mCurrentPage);
				} else { // 預設左軸，正常情況(page < final)
					if (mCurrentPage < mPageCount) {
						++mCurrentPage;
					} else
						Log.e(TAG, "Gallery page error:" + mCurrentPage);
				}

				// 將右邊的Panel移到左邊
				View view = mWorkspace.getChildAt(2);
				mWorkspace.removeViewFromBack();
				mWorkspace.addViewToFront(view);

				// Jumps to the middle without animation, since the content did not move; only its
				// index changed.
				mWorkspace.setCurrentScreenNow(1, false);

				// Loads the page here only if the scroll-time load did not succeed or preloading
				// is off. Alignment 2 matches the left side it arrived from.
				if (mLeftImageLoaded == false || mIsPreloadNextPage == false) {
					loadImage(contentHelper, mCurrentPage, 2);
				}

			} else if (newScreenIndex == 2) {
				// Mirror case for the right screen: right-reading on page 5 gives page 6, and the
				// left-hand container moves to the back.
				if (VERBOSE)
					Log.v(TAG, "Scrolling to Right: Prev Page: " + mCurrentPage);
				if (mReadingDirectionRight == true) {
					if (mCurrentPage < mPageCount) {
						++mCurrentPage;
					} else
						Log.e(TAG, "Gallery page error:" + mCurrentPage);

				} else { // 預設左軸，正常情況(page > 1)
					if (mCurrentPage > 1) {
						--mCurrentPage;
					} else
						Log.e(TAG, "Gallery page error:" + mCurrentPage);
				}

				// 將左邊的Panel移到右邊
				View view = mWorkspace.getChildAt(0);
				mWorkspace.removeViewFromFront();
				mWorkspace.addViewToBack(view);

				mWorkspace.setCurrentScreenNow(1, false);

				if (mRightImageLoaded == false || mIsPreloadNextPage == false) {
					loadImage(contentHelper, mCurrentPage, 1);
				}

			}
			// Runs for every arrival, including index 1, then releases the locks set in
			// onScreenChanging.
			onPageChanged();
			mWorkspace.unlockCurrentScreen();
			mLockTouchEvent = false;
		}

	}

	public void onWorkspaceScroll(float scrollFraction) {
 	       // A fraction between 1 and 2 means the strip is moving toward the right screen; between
 	       // 0 and 1 means toward the left. Only the side coming into view is kept: the opposite
 	       // side is cleared and its flag reset, and the approaching side is loaded once. Its flag
 	       // stops reloads on later callbacks. Example: right-reading on page 5, dragging toward
 	       // the right loads page 6 into the right screen with alignment 1.
 	       if(scrollFraction > 1.0f && scrollFraction < 2.0f 
					&& mRightImageLoaded == false) {
				// Right (Next) Page
	    	   if(VERBOSE)	
					Log.v(TAG, "onWorkspaceScroll Right");
				PageContentHelper contentHelper = getRightContentHelper();
				getLeftContentHelper().clear();
				mLeftImageLoaded = false;
				contentHelper.setDefaultAlignment(1);
					
				if (mReadingDirectionRight == true) {
					if (mCurrentPage < mPageCount) {
						mRightImageLoaded = loadImage(contentHelper, mCurrentPage+1,
								1);
					} else
						Log.e(TAG, "Page Error!!");
				} else { // 預設左軸，正常情況(page > 1)
					if (mCurrentPage > 1) {
						mRightImageLoaded = loadImage(contentHelper, mCurrentPage-1,
								1);
					} else
						Log.e(TAG, "Page Error!!");
				}
			} else if(scrollFraction < 1.0f && scrollFraction > 0.0f
					&& mLeftImageLoaded == false) {
		    	   if(VERBOSE)
						Log.v(TAG, "onWorkspaceScroll Left");
					// Left side: right-reading loads the previous page and left-reading the next
					// one, both with alignment 2.
					PageContentHelper contentHelper = getLeftContentHelper();
					getRightContentHelper().clear();
					mRightImageLoaded = false;
					contentHelper.setDefaultAlignment(2);
						
					if (mReadingDirectionRight == true) {
						if (mCurrentPage > 1) {
							mLeftImageLoaded = loadImage(contentHelper, mCurrentPage-1,
									2);
						} else
							Log.e(TAG, "Page Error!!");
					} else { // 預設左軸，正常情況(page < final)
						if (mCurrentPage < mPageCount) {
							mLeftImageLoaded = loadImage(contentHelper, mCurrentPage+1,
									2);
						} else
							Log.e(TAG, "Page Error!!");
					}
			}
	}

	private void loadState(ReaderState state) {

		// A null state gives page 1 and keeps the current direction and scale. Otherwise the page
		// is clamped into 1..mPageCount, so a saved page of 0 becomes 1.
		if (state != null) {
			mCurrentPage = state.mCurrentPage;
			mReadingDirectionRight = (state.mDirection == 0);
			mBookName = state.mBookName;
			mInitScaleType = state.mInitialScaleType;
			if (mCurrentPage >= mPageCount)
				mCurrentPage = mPageCount;
			else if (mCurrentPage <= 1)
				mCurrentPage = 1;

		} else {
			mCurrentPage = 1;
		}

	}

	public void recycleBitmap() {
		// Clears all three helpers and both side flags; setPage calls it before switching pages.
		for (PageContentHelper helper : mViewHelpers) {
			if (helper != null)
				helper.clear();

		}
		mRightImageLoaded = false;
		mLeftImageLoaded = false;
	}

	/**
	 * Load page content with proper alignment
	 * 
	 * @param targetPage
	 * @param align
	 * @return True if image is loaded successfully in cache
	 */
	private boolean loadImage(PageContentHelper viewHelper, int targetPage,
			int align) {
		// Callers pass only pages within 1..mPageCount, which the page - 1 index into
		// mIsPageLoading requires. A false result means the adapter did not have the page ready.
		// The spinner on that page's screen is then shown, and the page stays flagged as loading
		// until a later load succeeds.
		boolean bLoaded = false;

		if (targetPage >= 1 || targetPage <= mPageCount) {
			viewHelper.setDefaultAlignment(align);

			// Try to load image
			if (mAdapter != null)
				bLoaded = mAdapter.loadContent(viewHelper.getContentView(),
						targetPage);

			// If successfully loaded
			if (bLoaded) {
				hideSpinner(targetPage);
				// A success hides the retry box, whichever page was loaded.
				mGalleryRetryBox.hide();
			} else {
				showSpinner(targetPage);
			}
			mIsPageLoading[targetPage - 1] = !bLoaded;
		}
		return bLoaded;
	}

	/**
	 * 計算是否可以scroll至下一頁
	 * 在第一頁時把左邊鎖住
	 * 在最後一頁時把右邊鎖住
	 */
	public void refreshReaderLockState() {
		// Example: right-reading on page 1 of 5 locks the left and unlocks the right; left-reading
		// on page 5 of 5 locks the left instead.
		if (VERBOSE)
			Log.v(TAG, "Refresh scroll lock");
		if (mReadingDirectionRight == true) {
			// 預設右軸，正常情況
			// 最後一頁 => 不能向右
			if (mCurrentPage >= mPageCount) {
				mWorkspace.lockScrollingRight();
				mWorkspace.unlockScrollingLeft();
			}
			// 第一頁 => 不能向左
			else if (mCurrentPage <= 1) {
				mWorkspace.lockScrollingLeft();
				mWorkspace.unlockScrollingRight();
			} else {
				mWorkspace.unlockScrollingLeft();
				mWorkspace.unlockScrollingRight();
			}
		} else {
			// 預設左軸，正常情況
			// 第一頁 => 不能向右
			if (mCurrentPage <= 1) {
				mWorkspace.lockScrollingRight();
				mWorkspace.unlockScrollingLeft();
			}
			// 最後一頁 => 不能向左
			else if (mCurrentPage >= mPageCount) {
				mWorkspace.lockScrollingLeft();
				mWorkspace.unlockScrollingRight();
			} else {
				mWorkspace.unlockScrollingLeft();
				mWorkspace.unlockScrollingRight();
			}
		}

		// Lock scrolling if there is only 1 page
		if (mCurrentPage == mPageCount && mCurrentPage == 1) {
			// With a single page the branches above left one side unlocked, so both are locked
			// here.
			mWorkspace.lockScrollingRight();
			mWorkspace.lockScrollingLeft();
		}
	}

	/**
	 * A simple method that will do the the works when page changes
	 */
	private void onPageChanged() {
		if (VERBOSE)
			Log.v(TAG, "onPageChanged: Page " + mCurrentPage);

		// Called after every change of the current page or direction. Every step below depends on
		// mCurrentPage already holding the new value.
		refreshReaderLockState();

		// The middle spinner follows the page's loading flag, and a loaded page removes any retry
		// box.
		if (isCurrentPageLoading())
			showSpinner(mCurrentPage);
		else {
			hideSpinner(mCurrentPage);
			mGalleryRetryBox.hide();
		}
			

		// 把後面幾頁先載入adapter的cache中
		final int size = Math.min(mPageCount, mCurrentPage + mPrepareCount);
		// Counts down from the furthest page: with 10 pages, page 2 and a prepare count of 3, it
		// prepares 5, 4, 3; on page 9 it prepares only page 10.
		for (int i = size; i > mCurrentPage; i--)
			preparePage(i);

		// Both sides are emptied so no stale neighbour remains after a rotation. The forward
		// neighbour is reloaded below, and the backward one waits for onWorkspaceScroll.
		getLeftContentHelper().clear();
		getRightContentHelper().clear();
		mRightImageLoaded = false;
		mLeftImageLoaded = false;

		// Only the next page (current + 1) is preloaded, on the side where it appears for the
		// current direction: right with alignment 1, or left with alignment 2.
		if (mCurrentPage < mPageCount && mIsPreloadNextPage) {

			// 先載入隔壁的圖片
			if (mReadingDirectionRight)
				mRightImageLoaded = loadImage(getRightContentHelper(),
						mCurrentPage + 1, 1);
			else
				mLeftImageLoaded = loadImage(getLeftContentHelper(),
						mCurrentPage + 1, 2);

		}

		/** Send event notifications **/
		if (mListener != null)
			mListener.onPageChanged(mCurrentPage);
		if (mInternalListener != null)
			mInternalListener.onPageChanged(mCurrentPage);
	}

	

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Compares the full action, not the masked one. A down while mLockTouchEvent is set is
		// taken from the page contents, and this view's onTouchEvent then receives the rest of
		// that gesture. An up clears the lock.
		final int action = event.getAction();
		final boolean intercept;
		 
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			intercept = mLockTouchEvent;
			break;
		case MotionEvent.ACTION_UP:
			mLockTouchEvent = false;
			intercept = false;
			break;
		default:
			intercept = false;
		}
		
		return intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true for every event, so an intercepted gesture stays here; only ACTION_UP
		// changes state.
		final int action = event.getAction();
		
		switch (action) {
		case MotionEvent.ACTION_UP:
			mLockTouchEvent = false;
			break;
		}
				
		return true;
	}

	void notifyPageError(final int pageNum, final int errorCode) {
		// Package-level entry point that routes to the overridable onPageError.
		onPageError(pageNum, errorCode);
	}

	protected void onPageError(int pageNum, int errorCode) {
		// Offer a retry if loading the current page failed
		if (pageNum == mCurrentPage && mGalleryRetryBox != null && mPageCount > 0) {
			// The spinner is hidden so it does not show alongside the retry box. Errors for side
			// pages only reach the listeners.
			hideSpinner(mCurrentPage);
			mGalleryRetryBox.show();
		}

		// Notify gallery listener that loading image is failed
		if (mListener != null) {
			mListener.onPageError(pageNum, errorCode);
		}

		if (mInternalListener != null)
			mInternalListener.onPageError(pageNum, errorCode);

	}

	/**
	 * Inner, non-static view, so its click can call the reader's refresh(), which retries loading
	 * the current page into the middle screen. It starts INVISIBLE with a default button and
	 * label.
	 */
	private class RetryBox extends LinearLayout implements View.OnClickListener {
		private TextView textTitle;

		public RetryBox(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
			setOrientation(LinearLayout.VERTICAL);

			Button buttonRetry = new Button(context);
			buttonRetry.setOnClickListener(this);

			buttonRetry.setText(STRING_RETRY);
			addView(buttonRetry);

			textTitle = new TextView(context);
			addView(textTitle);

			setVisibility(View.INVISIBLE);
		}

		/**
		 * Replaces the default views with an inflated layout. A missing button leaves no click
		 * handler, and a label id that does not name a TextView makes setMessage do nothing.
		 */
		public void setLayout(int layoutResId, int labelViewId, int retryBtnId) {
			// clear all default views
			removeAllViews();

			final LayoutInflater inflater = LayoutInflater
					.from(getContext());
			final View content = inflater.inflate(layoutResId, this);

			final View btn = content.findViewById(retryBtnId);
			if (btn != null) {
				btn.setOnClickListener(this);
			}

			final View view = findViewById(labelViewId);
			if (view instanceof TextView) {
				textTitle = (TextView) view;
			} else
				textTitle = null;
		}

		public void setMessage(CharSequence msg) {
			if (textTitle != null)
				textTitle.setText(msg);
		}

		public void show() {

			setVisibility(View.VISIBLE);
			// bringToFront puts it above the workspace, which was added after it.
			bringToFront();
		}

		public void hide() {
			setVisibility(View.INVISIBLE);
		}

		@Override
		public void onClick(View v) {
			hide();
			refresh();
		}
	}

	public boolean isCurrentPageLoading() {
		// Returns false before any pages are loaded, since mCurrentPage then lies outside
		// 1..mPageCount.
		if (mCurrentPage < 1 || mCurrentPage > mPageCount) {
			// Avoid array index out of bounds error
			Log.e(TAG, "Array index out of bounds error:" + mCurrentPage);
			return false;
		} else
			return mIsPageLoading[mCurrentPage - 1];
	}

	private PageContentHelper getLeftContentHelper() {
		// Screens are looked up by current position, not by a fixed helper, because
		// onScreenChanged moves the containers around.
		PageContainer container = (PageContainer) mWorkspace.getScreenAt(0);
		return container.getHelper();
	}

	private PageContentHelper getRightContentHelper() {
		PageContainer container = (PageContainer) mWorkspace.getScreenAt(2);
		return container.getHelper();
	}

	private PageContentHelper getMiddleContentHelper() {
		PageContainer container = (PageContainer) mWorkspace.getScreenAt(1);
		return container.getHelper();
	}

	public void setPage(int page) {
		// Out-of-range pages are ignored without error. All three helpers are cleared so nothing
		// from the old position stays on screen before the middle page loads.
		if (page > mPageCount || page < 1)
			return;

		recycleBitmap();
		mCurrentPage = page;
		refresh();
		onPageChanged();
	}

	public void refresh() {
		if (mPageCount > 0) {
			// The middle page uses the same alignment as the side where the next page appears: 1
			// for right-reading, 2 for left-reading.
			int align = mReadingDirectionRight ? 1 : 2;
			loadImage(getMiddleContentHelper(), mCurrentPage, align);
		}
	}

	/**
	 * Set default scaletype
	 * 
	 * @param scaleType
	 */
	public void setDefaultScale(int scaleType) {
		mInitScaleType = scaleType;
		// Stored for helpers created later. It is applied to existing helpers, with their initial
		// scale re-run, only when pages exist, the same case in which setupWorkspaceContent has
		// created them.
		if (mPageCount > 0) {
			for (int i = 0; i < 3; i++) {
				mViewHelpers[i].setDefaultScaleType(mInitScaleType);
				mViewHelpers[i].initialScale();
			}
		}
	}

	public int getDefaultScale() {
		return mInitScaleType;
	}

	/**
	 * 設定預備幾頁
	 */
	public void setPrepareCount(int count) {
		mPrepareCount = count;
		// A count of zero or less also turns off next-page preloading, so onScreenChanged loads
		// each arrived page itself.
		mIsPreloadNextPage = (mPrepareCount > 0);
	}

	public void scrollRight() {

		// At the right-hand edge (last page when right-reading, first page when left-reading)
		// nothing scrolls and the touch lock is cleared. Otherwise the workspace scrolls and
		// touches stay blocked until the screen change or the next ACTION_UP.
		if (mReadingDirectionRight == true && mCurrentPage >= mPageCount) {
			mCurrentPage = mPageCount;
			mLockTouchEvent = false;
		} else if (mReadingDirectionRight == false && mCurrentPage <= 1) {
			mCurrentPage = 1;
			mLockTouchEvent = false;
		} else {
			mWorkspace.scrollRight();
			mLockTouchEvent = true;
		}
	}

	public void scrollLeft() {

		// Mirror of scrollRight: the left-hand edge is the first page when right-reading and the
		// last page when left-reading.
		if (mReadingDirectionRight == false && mCurrentPage >= mPageCount) {
			mCurrentPage = mPageCount;
			mLockTouchEvent = false;
		} else if (mReadingDirectionRight == true && mCurrentPage <= 1) {
			mCurrentPage = 1;
			mLockTouchEvent = false;
		} else {
			mWorkspace.scrollLeft();
			mLockTouchEvent = true;
		}
	}

	public ReaderWorkspace getWorkspace() {
		return mWorkspace;
	}

	public void changeReadingDirection() {
		mReadingDirectionRight = !mReadingDirectionRight;
		// The built-in control hears about the new direction before the public listener.
		if (mInternalListener != null) {
			mInternalListener.onReadingDirectionChanged(getReadingDirection());
		}

		if (mListener != null) {
			mListener.onReadingDirectionChanged(getReadingDirection());
		}
		// the side screens and scroll locks follow the new direction
		if (mPageCount > 0)
			onPageChanged();

	}

	public void setReadingDirection(int direction) {

		// 0 means right-reading; every other value means left-reading.
		mReadingDirectionRight = (direction == 0);

		if (mInternalListener != null) {
			mInternalListener.onReadingDirectionChanged(getReadingDirection());
		}

		if (mListener != null) {
			mListener.onReadingDirectionChanged(getReadingDirection());
		}
		if (mPageCount > 0)
			onPageChanged();
	}

	public void setBookName(String bookname) {
		mBookName = bookname;
	}

	public String getBookName() {
		return mBookName;
	}

	public int getPageCount() {
		return mPageCount;
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}

	public PageContent getCurrentPageContent() {
		return mPageCount > 0 ? getMiddleContentHelper().getContentView()
				: null;
	}

	public int getReadingDirection() {
		// Returns 0 for right-reading and 1 for left-reading, the codes ReaderState and the
		// listeners use.
		return mReadingDirectionRight ? 0 : 1;
	}

	private void showSpinner(int pageNum) {
		// Maps a page to its screen relative to the current page: with right-reading on page 5,
		// page 6 is child 2 and page 4 is child 0, and left-reading swaps them. Pages further away
		// have no screen and are ignored, as is every call before the three containers exist.
		if (mWorkspace.getChildCount() >= 3) {
			PageContainer container = null;
			if (pageNum == mCurrentPage) {
				container = (PageContainer) mWorkspace.getChildAt(1);
			} else if ((pageNum == mCurrentPage + 1 && mReadingDirectionRight)
					|| (pageNum == mCurrentPage - 1 && !mReadingDirectionRight)) {
				container = (PageContainer) mWorkspace.getChildAt(2);
			} else if ((pageNum == mCurrentPage + 1 && !mReadingDirectionRight)
					|| (pageNum == mCurrentPage - 1 && mReadingDirectionRight)) {
				container = (PageContainer) mWorkspace.getChildAt(0);
			}

			if (container != null)
				container.showSpinner();
		}
	}

	private void hideSpinner(int pageNum) {
		// Uses the same page-to-screen mapping as showSpinner.
		if (mWorkspace.getChildCount() >= 3) {
			PageContainer container = null;
			if (pageNum == mCurrentPage) {
				container = (PageContainer) mWorkspace.getChildAt(1);
			} else if ((pageNum == mCurrentPage + 1 && mReadingDirectionRight)
					|| (pageNum == mCurrentPage - 1 && !mReadingDirectionRight)) {
				container = (PageContainer) mWorkspace.getChildAt(2);
			} else if ((pageNum == mCurrentPage + 1 && !mReadingDirectionRight)
					|| (pageNum == mCurrentPage - 1 && mReadingDirectionRight)) {
				container = (PageContainer) mWorkspace.getChildAt(0);
			}

			if (container != null)
				container.hideSpinner();
		}
	}

	public void showWidget() {
		if (mBuiltInControl != null)
			mBuiltInControl.fadeIn();
	}

	public void hideWidget() {
		if (mBuiltInControl != null)
			mBuiltInControl.fadeOut();
	}

	public ReaderState getReaderState() {
		// Bookmarks are not tracked here and are always null in the returned state.
		return new ReaderState(mCurrentPage, null, getReadingDirection(),
				mBookName, mInitScaleType);
	}

	public void setBuiltInTouchControlEnabled(boolean enabled) {
		// The flag is kept for helpers made later by setupWorkspaceContent; existing helpers are
		// updated only when pages exist.
		mIsBuiltInTouchControlEnabled = enabled;
		if (mPageCount > 0)
			for (PageContentHelper helper : mViewHelpers) {
				helper.setBuiltInTouchControlEnabled(enabled);
			}
	}

	public void setTouchControlEnabled(boolean enabled) {
		// Inverted for the helpers: enabling touch control turns off dispatching touches to the
		// child view.
		mIsTouchControlEnabled = enabled;
		if (mPageCount > 0)
			for (PageContentHelper helper : mViewHelpers) {
				helper.setDispatchTouchEventToChild(!enabled);
			}
	}

	public void setOnGestureListener(GestureDetector.OnGestureListener onGestureListener) {
		mOnGestureListener = onGestureListener;
		if (mPageCount > 0)
			for (PageContentHelper helper : mViewHelpers) {
				helper.setOnGestureListener(onGestureListener);
			}
	}

	public void setEmptyView(View view) {
		// After this, setEmptyMessage no longer has a label to update.
		mEmptyView.setContent(view);
	}

	public void setEmptyMessage(CharSequence text) {
		mEmptyView.setMessage(text);
	}

	public void setRetryMessage(int resId) {
		mGalleryRetryBox.setMessage(mContext.getString(resId));
	}

	public void setRetryMessage(CharSequence msg) {
		mRetryMessage = msg;
		mGalleryRetryBox.setMessage(msg);
	}

	public void setPagingTouchSlop(int slop) {
		mPagingTouchSlop = slop;
		if (mWorkspace != null)
			mWorkspace.setPagingTouchSlop(mPagingTouchSlop);
	}
	
	public void notifyContentLoaded(int pageNum) {
		// Resolves the page to the middle, left or right helper using the same direction rules as
		// the spinner methods; other pages are ignored. Initial scale and alignment are re-run
		// only once the content view has a width and are skipped while it has none.
		PageContentHelper helper = null;
		if (pageNum == mCurrentPage) {
			helper = getMiddleContentHelper();
		} else if ((pageNum == mCurrentPage - 1 && mReadingDirectionRight)
				|| (pageNum == mCurrentPage + 1 && !mReadingDirectionRight)) {
			helper = getLeftContentHelper();
		} else if ((pageNum == mCurrentPage + 1 && mReadingDirectionRight)
				|| (pageNum == mCurrentPage - 1 && !mReadingDirectionRight)) {
			helper = getRightContentHelper();
		} 
		if(helper != null && helper.getContentView().getWidth() > 0) {
			helper.initialScale();
			helper.initialAlign();
		}
	}

}
