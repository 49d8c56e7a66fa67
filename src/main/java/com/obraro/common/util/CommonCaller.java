/*
 * Keeps process-wide static state for the tabbed app and raises the dialogs any screen shares.
 * MainTabActivity must hand in itself and its TabHost through the two setters before switchTab or
 * showExitDialog is called, since both go straight through those references. The flag getters and
 * setters share plain or volatile statics. Two path fields carry one-shot signals between
 * transfers and screens: one marks the download file still being written, and the other tells the
 * remote list to reload the folder an upload just finished into.
 */
package com.obraro.common.util;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TabHost;

import com.mileren.data_reader.R;
import com.obnonor.wistream.gui.MainTabActivity;

/**
 * App-wide state shared by the tabs, and the dialogs that any screen raises. The tab activity and
 * its TabHost are handed in by MainTabActivity when it starts.
 */
public class CommonCaller {

	public static boolean boolShowUploadLock = false;

	/**
	 * Null until MainTabActivity calls the setter; any call made through it before then throws a
	 * NullPointerException.
	 */
	private static MainTabActivity _mainTabActivity = null;
	private static TabHost _tabHost = null;

	// timeout in ms for one device status request
	private static final int INT_TIMEOUT = 3000;

	private static boolean _boolShowMultiPartition = false;
	private static boolean _boolShowSpecialFolder = true;
	/**
	 * Volatile, like the two path fields, so a write made on one thread is seen by the next read
	 * on any other.
	 */
	private static volatile boolean _boolDeviceAlive = false;

	// temp file of the download being written, "" when none
	private static volatile String _strCompletingDownloadPath = "";
	// remote folder of the last finished upload, null once the list has been refreshed
	private static volatile String _strCompletedUploadPath = null;

	public static void setMainTabActivity(MainTabActivity mainTabActivity) {
		_mainTabActivity = mainTabActivity;
	}

	public static void setTabHost(TabHost tabHost) {
		_tabHost = tabHost;
	}

	/**
	 * Tab order is set by MainTabActivity: 0 remote, 1 Collection, 2 Status, 3 Settings.
	 */
	public static void switchTab(int intIndex) {
		// TabHost.setCurrentTab returns without any change for an index outside the tabs that were
		// added.
		_tabHost.setCurrentTab(intIndex);
	}

	public static void showExitDialog() {
		_mainTabActivity.showExitDialog();
	}

	public static void alertMessage(Context context, String strTitle, String strMessage) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(strTitle);
		alert.setMessage(strMessage);
		// A null listener means the button only dismisses the dialog.
		alert.setPositiveButton(R.string._confirm, null);
		alert.show();
	}

	public static void alertMessage(Context context, String strTitle, int intMessageId) {
		// The id is resolved with the given context's resources, then the text overload builds the
		// dialog.
		alertMessage(context, strTitle, context.getString(intMessageId));
	}

	public static boolean getBoolShowMultiPartition() {
		return _boolShowMultiPartition;
	}

	public static void changeBoolShowMultiPartition(boolean boolShowMultiPartition) {
		_boolShowMultiPartition = boolShowMultiPartition;
	}

	public static boolean getBoolShowSpecialFolder() {
		return _boolShowSpecialFolder;
	}

	public static void changeBoolShowSpecialFolder(boolean boolShowSpecialFolder) {
		_boolShowSpecialFolder = boolShowSpecialFolder;
	}

	public static int getIntTimeout() {
		return INT_TIMEOUT;
	}

	public static void setBoolDeviceAlive(boolean boolDeviceAlive) {
		_boolDeviceAlive = boolDeviceAlive;
	}

	public static boolean getBoolDeviceAlive() {
		return _boolDeviceAlive;
	}

	/**
	 * Pass "" to mark that no download is running; isDownloadingFile never matches the empty
	 * string.
	 */
	public static void setCompletingDownloadPath(String strPath) {
		_strCompletingDownloadPath = strPath;
	}

	/**
	 * "Clean cache" skips the file that a running download is still writing.
	 */
	public static boolean isDownloadingFile(String strPath) {
		// The length check keeps an empty argument from matching while no download runs; otherwise
		// only an exact, case-sensitive equal path counts.
		return _strCompletingDownloadPath.length() > 0 && _strCompletingDownloadPath.equals(strPath);
	}

	public static void setCompletedUploadPath(String strPath) {
		_strCompletedUploadPath = strPath;
	}

	/**
	 * True once after an upload has finished into the folder shown, so that folder is listed
	 * again.
	 */
	public static boolean isNeedToRefreshRemoteFileList(String strCurrentPath) {
		// Reading the signal consumes it: for "/sda1/movies" the first matching call clears the
		// field and returns true, and the next returns false until another upload sets it. A null
		// current path never matches.
		if (strCurrentPath != null && strCurrentPath.equals(_strCompletedUploadPath)) {
			_strCompletedUploadPath = null;
			return true;
		}
		return false;
	}
}
