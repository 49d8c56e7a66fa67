/*
 * A static activity and a static dialog, shared across the app, with two fixed runnables that act
 * on them. setFocusActivity must have run before the show runnable runs, because
 * ProgressDialog.show needs an activity to attach the dialog to. Both runnables touch the dialog
 * field without locking, so they depend on being run on the UI thread.
 */
package com.obnonor.wistream.commonresource;

import android.app.Activity;
import android.app.ProgressDialog;

import com.obnonor.wistream.AppConfig;

/**
 * Holds the top-level activity that dialogs are shown on: the dialogs of the tab activities must
 * be shown on their parent. The two runnables show and close one shared loading dialog there and
 * are meant to be posted to the UI thread.
 */
public class StaticVariable {
	/**
	 * This is null until setFocusActivity is called. The show runnable reads it when it runs, not
	 * when it was fetched, so the latest activity set is the one used.
	 */
	private static Activity focusActivity = null;
	private static ProgressDialog loadingProgressDialog = null;

	private static Runnable runnableShowLoadingDialog = new Runnable() {
		@Override
		public void run() {
			// A dialog already up is closed first, so only one is tracked.
			if (loadingProgressDialog != null && loadingProgressDialog.isShowing()) {
				loadingProgressDialog.dismiss();
				loadingProgressDialog = null;
			}
			// A null title is passed, so only the loading message shows.
			loadingProgressDialog = ProgressDialog.show(focusActivity, null, AppConfig.STR_LOADING_MSG);
		}
	};

	private static Runnable runnableCloseLoadingDialog = new Runnable() {
		@Override
		public void run() {
			// The reference is kept after the dialog is dismissed. The next show finds isShowing
			// false and simply replaces it.
			if (loadingProgressDialog != null && loadingProgressDialog.isShowing()) {
				loadingProgressDialog.dismiss();
			}
		}
	};

	/**
	 * Changing the activity does not move a dialog already showing. That dialog stays on the old
	 * activity until it is closed.
	 */
	public static void setFocusActivity(Activity activity) {
		focusActivity = activity;
	}

	public static Runnable getShowLoadingDialogRunnable() {
		return runnableShowLoadingDialog;
	}

	public static Runnable getCloseLoadingDialogRunnable() {
		return runnableCloseLoadingDialog;
	}
}
