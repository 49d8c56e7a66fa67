/*
 * Browses a remote file server and lets the user open, download, export, rename, move, copy and
 * delete remote entries, and create remote folders. Remote calls run in AsyncTasks or plain
 * threads. Their results return to the main thread through handler posts and Handler messages, and
 * each task shows and then dismisses one shared progress dialog. The inner WiConnection thread
 * polls the device over HTTP and turns the reply into a status. It then either resets the
 * connection and reloads the root menu, or replaces the list with a single error row. The UI
 * callbacks and the background tasks both read and write currentFileList, position, the selection
 * map and the mode flags, while lstPathName records folder titles so the up row and title can be
 * restored on the way back.
 */
package com.obnonor.wistream.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obraro.asynctask.remote.SpecialFolderGetNextBatchTask;
import com.obraro.common.basic.factory.FactoryCenter;
import com.obraro.common.net.HttpCommand;
import com.obraro.common.util.CameoCommonResource;
import com.obraro.common.util.CommonCaller;
import com.obraro.common.util.UtilsString;
import com.obraro.prcoess.remote.OperationRemoteCopy;
import com.obraro.ui.listener.remote.OnClickListenerSpecialPrevNext;
import com.obraro.ui.listener.remote.RemoteOnCancelListener;
import com.obraro.wireader.util.WiReaderHTTPXMLAgent;
import com.mileren.data_reader.R;
import com.obnonor.lib.task.SixTask;
import com.obnonor.lib.transmission.service.SixTransTask;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.commonresource.CommonResource;
import com.obnonor.wistream.file.NewFileItem;
import com.obnonor.wistream.file.Status;
import com.obnonor.wistream.local.CollectionManager;
import com.obnonor.wistream.local.LocalPathActivity;
import com.obnonor.wistream.musicplayer.WiStreamMusicPlayerView;
import com.obnonor.wistream.photoviewer.PhotoURLViewActivity;
import com.obnonor.wistream.remote.ftp.FTPFileAdapter;
import com.obnonor.wistream.remote.ftp.FTPServer;
import com.obnonor.wistream.transferstatus.TransferStatusActivity;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

/**
 * Single-screen browser whose navigation state lives in fields rather than in the back stack: the
 * back key, item clicks and task callbacks all move between root menu, regular folders, special
 * folders and multi-selection by flipping these fields.
 */
public class WiStreamActivity extends Activity {

	public Object objectLock = null;
	/**
	 * Supplies the listings of special folders and the previous/next page flags that showFileList
	 * passes to the adapter.
	 */
	public WiReaderHTTPXMLAgent httpXMLAgent = new WiReaderHTTPXMLAgent();
	/**
	 * Rows currently shown. Row 0 is normally the up item, and it is swapped for a select-all row
	 * while multi mode is on.
	 */
	public ArrayList<NewFileItem> currentFileList = null;
	/**
	 * Folder item last passed to changeDirectory; ChangeDirectoryTask, the special-folder listing
	 * and the copy source path all read it.
	 */
	public NewFileItem currentItem = null;
	public Handler handler = new Handler();

	public TextView txtTitle;

	/**
	 * True while the root menu is shown; sorting, the context popup and list refreshing are all
	 * skipped in that state.
	 */
	public boolean isRootMenu = true;
	public boolean isMultiMode = false;
	public boolean isCancelable = true;

	/**
	 * Last path segment of the section reported by the free-space query in parseStatus; passed to
	 * getRootMenu and to special-folder listings.
	 */
	public String strSingleSection = "";

	private RemoteOnCancelListener _remoteOnCancelListener = new RemoteOnCancelListener(this);
	/**
	 * Checks copy targets and carries out copy jobs; strSourcePath must be set before it is
	 * posted.
	 */
	private OperationRemoteCopy _operationCopy = new OperationRemoteCopy();
	// negative while the error message list is shown
	private int intFileListFromWhere = 1;
	/**
	 * Updated on every scroll so redraws after multi-mode changes, deletes and copies can return
	 * to the same spot.
	 */
	private int _intFirstVisibleItem = 0;
	// 0 for setSelection in WiStreamActivity showFileList()
	final private int INT_ITEM_SHOW_POSITION = 0;
	/**
	 * Item that ReadTempDocTask downloads into the cache folder; the view and mail handlers
	 * rebuild the local path from its name.
	 */
	private NewFileItem mSelectedFile;
	private String mParentName;
	/**
	 * Row index of the last long-press. Stays -1 until a context menu opens, and single-item
	 * operations read currentFileList.get(position).
	 */
	private int position = -1;
	/**
	 * Path of the folder being browsed, built in ChangeDirectoryTask and refreshed by
	 * ChangeDirectoryToParentTask; onResume uses it to decide whether to reload.
	 */
	private String strCurrentPath = "/";
	private String remotePath = "";
	/**
	 * Remote folder being copied from, computed from currentItem when the copy button is pressed
	 * and read again when the picker returns.
	 */
	private String strSourcePath = "";
	/**
	 * Local destination chosen in LocalPathActivity; startDownload does nothing while it is null.
	 */
	private String strDownloadFolderPath = null;

	private FTPFileAdapter adapter = null;
	private EditText renameInput = null;
	private ListView listServerFile = null;
	private RemoteFileServer serverManager = null;
	private ImageView _imageViewOperation = null, imageViewMultiSelection = null;

	/**
	 * Selected items mapped to their row index. The index lets multi mode be left by toggling each
	 * row back in the adapter. The map is cleared whenever multi mode ends or a multi operation
	 * finishes.
	 */
	private Map<NewFileItem, Integer> dicNewFileItemIntMultiSelected = new HashMap<NewFileItem, Integer>();
	/**
	 * Holds the single error row while the device is unreachable; item clicks read from it when
	 * intFileListFromWhere is negative.
	 */
	private ArrayList<NewFileItem> lstNewFileItemError = new ArrayList<NewFileItem>();

	private CollectionManager collectionManager = new CollectionManager();
	private WiConnection wiConnection = new WiConnection();
	private PopupWindow popupWindow = null;
	private View viewRemoteFilePopup = null, viewRemoteDirPopup = null, viewRemoteMultiPopup = null, _viewRemoteOperation = null, viewParent = null;

	/**
	 * Up item set aside while row 0 shows the select-all row, so handleSelectAllItem can put it
	 * back.
	 */
	private NewFileItem newFileItemReplace = null;
	/**
	 * Stack of folder titles. The last entry is the current folder and the one before it is the
	 * parent, which is what the up row is named after.
	 */
	private ArrayList<String> lstPathName = new ArrayList<String>();

	/**
	 * Gate for every remote fetch. ConnectServerTask opens it once after a reset, and
	 * backToGetFileList or an error status closes it again.
	 */
	private boolean boolCanGetDataFromRemote = false;
	/**
	 * Set on every reset so the next ConnectServerTask opens the gate instead of checking the
	 * device status.
	 */
	private boolean boolIsNeedToRestore = true;
	/**
	 * Lets the first onResume start the polling thread and later ones only refresh, since a Thread
	 * can be started once.
	 */
	private boolean boolFromOnCreate = true;
	/**
	 * Visibility of the operation icon, applied by showTopImageView.
	 */
	private boolean boolShowCreateFolder = false;
	/**
	 * Visibility of the multi-selection icon, applied by showTopImageView.
	 */
	private boolean boolShowMultiSelection = false;
	/**
	 * Chooses what happens after ReadTempDocTask: true shares the file, false opens it in a
	 * viewer.
	 */
	private boolean isMail = false;
	/**
	 * Set by a background task that caught an IOException; its onPostExecute reads it, checks the
	 * device status and clears it.
	 */
	private boolean isError = false;
	/**
	 * True while inside a special folder whose rows come from httpXMLAgent rather than the file
	 * server; the operation icon is hidden there outside multi mode.
	 */
	private boolean isClickUnderSPFolder = false;

	/**
	 * The one progress dialog shared by every task; show replaces it and dismiss only hides it.
	 */
	private ProgressDialog loadingProgressDialog = null;
	/**
	 * Posted instead of called so background threads and AsyncTask callbacks can raise the dialog
	 * on the handler's thread.
	 */
	public Runnable runnableProgressDialogShow = new Runnable() {

		@Override
		public void run() {
			// Any dialog already up is closed first, so only one is tracked. isCancelable sets both
			// the indeterminate and cancelable flags.
			if (loadingProgressDialog != null && loadingProgressDialog.isShowing()) {
				loadingProgressDialog.dismiss();
				loadingProgressDialog = null;
			}
			loadingProgressDialog = ProgressDialog.show(WiStreamActivity.this, null, AppConfig.STR_LOADING_MSG, isCancelable, isCancelable,
					_remoteOnCancelListener);
		}
	};

	/**
	 * Posted from onStop, task callbacks and showFileList; it is harmless when no dialog is up.
	 */
	public Runnable runnableProgressDialogDismiss = new Runnable() {
		@Override
		public void run() {
			if (loadingProgressDialog != null && loadingProgressDialog.isShowing()) {
				loadingProgressDialog.dismiss();
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CameoCommonResource.getInstanceRemote(this);
		CameoCommonResource.getInstanceStatus(this);

		setupView();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The first resume only starts polling. Later resumes redraw, delete the document copy
		// opened in another app, reload the folder if CommonCaller asks for it, and resume polling
		// that startFilePlayer paused.
		if (boolFromOnCreate) {
			boolFromOnCreate = false;
			wiConnection.startWiStorageThread();
		} else {
			adapter.notifyDataSetChanged();
			if (tempFile != null) {
				tempFile.delete();
				tempFile = null;
			}
			if (isNeedToRefreshFileList()) {
				new CurrentFileListInitTask().execute();
			}
			wiConnection.startDetect();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Posted so a dialog still showing does not outlive the visible screen.
		handler.post(runnableProgressDialogDismiss);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only clears the loop flag; the polling thread exits after its current sleep.
		wiConnection.terminateThread();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys that onKeyDownWi does not consume fall through to the default handling.
		return onKeyDownWi(keyCode, event) ? true : super.onKeyDown(keyCode, event);
	}

	/**
	 * Back is handled in priority order: ignored during a non-cancelable operation, then leaves
	 * multi mode, then offers to exit at the root, and otherwise goes up one folder. Every other
	 * key reports false.
	 */
	private boolean onKeyDownWi(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (loadingProgressDialog != null && loadingProgressDialog.isShowing() && !isCancelable) {
				// a non-cancelable operation is running
			} else if (isMultiMode) {
				// Row 0 is the select-all row in multi mode, so it is swapped back to the up item
				// before the list is redrawn.
				handleSelectAllItem();
				toggleButton(false);
				showFileList(INT_ITEM_SHOW_POSITION, currentFileList, 0);

				if (isClickUnderSPFolder) {
					_imageViewOperation.setVisibility(View.INVISIBLE);
				} else {
					_imageViewOperation.setBackgroundResource(R.drawable.config);
				}
			} else if (isRootMenu) {
				// At the root there is nothing to go back to, so the exit dialog is offered
				// instead.
				CommonCaller.showExitDialog();
			} else {
				// Reconnects first if the control connection was dropped, so the parent listing
				// can succeed.
				recoverStatus();
				if (isClickUnderSPFolder) {
					// A special folder's parent is always the root menu.
					isRootMenu = true;
				}
				changeDirectoryToParent();
			}
		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// The app's handling runs before the framework's.
		onCreateContextMenuWi(contextMenu, view, menuInfo);
		super.onCreateContextMenu(contextMenu, view, menuInfo);
	}

	public void onCreateContextMenuWi(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// Records the long-pressed row in position, then opens the centred action popup. No popup
		// opens in multi mode, at the root menu or for the up row.
		if (!isMultiMode) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			position = info.position;

			// Indexes currentFileList directly, so the list must still match the rows the adapter
			// shows.
			NewFileItem newFileItem = currentFileList.get(position);

			if (!isRootMenu && !newFileItem.isBack()) {
				onPopupWindow(newFileItem, false);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		onActivityResultWi(requestCode, resultCode, intent);
		super.onActivityResult(requestCode, resultCode, intent);
	}

	public void onActivityResultWi(int requestCode, int resultCode, Intent intent) {
		// download
		if (resultCode == AppConfig.INT_CODE_MOVEPATH_LOCAL) {
			// Results are told apart by resultCode, not requestCode, so each picker must return
			// one of these codes. Here the path extra is the chosen local folder, and any name
			// clash asks before overwriting.
			String strLocalPath = intent.getStringExtra("path");
			strDownloadFolderPath = strLocalPath;
			boolean boolRepeatData = false;
			if (isMultiMode) {
				Set<NewFileItem> lstNewFileItemTemp = dicNewFileItemIntMultiSelected.keySet();
				for (NewFileItem newFileItem : lstNewFileItemTemp) {
					File localFile = new File(strDownloadFolderPath, newFileItem.getName());
					// The loop stops at the first name that already exists locally, since one
					// clash is enough to ask.
					boolRepeatData = localFile.exists();
					if (boolRepeatData) {
						break;
					}
				}

			} else {
				NewFileItem newFileItem = currentFileList.get(position);
				File localFile = new File(strDownloadFolderPath, newFileItem.getName());

				boolRepeatData = localFile.exists();
			}

			if (boolRepeatData) {
				showReplaceDialog(getResources().getString(R.string.file_replace_msg));
			} else {
				startDownload();
			}
		}
		// move
		else if (resultCode == AppConfig.INT_CODE_MOVEPATH_REMOTE) {
			// The chosen remote folder; every selected item, or the long-pressed one, is moved
			// into it.
			remotePath = intent.getStringExtra("path");

			try {
				boolean boolResult = false;
				if (isMultiMode) {
					Set<NewFileItem> lstNewFileItemTemp = dicNewFileItemIntMultiSelected.keySet();
					// One failed item fails the whole move.
					boolResult = true;
					for (NewFileItem newFileItem : lstNewFileItemTemp) {
						// The &= operator does not short-circuit, so every item is still moved
						// after an earlier one fails.
						boolResult &= move(newFileItem, remotePath);
					}

					dicNewFileItemIntMultiSelected.clear();

					// Multi mode is left through a post so the icons change after this callback
					// returns.
					handler.post(new Runnable() {
						@Override
						public void run() {
							toggleButton(false);
						}
					});
				} else {
					NewFileItem newFileItem = currentFileList.get(position);
					boolResult = move(newFileItem, remotePath);
				}

				if (boolResult) {
					CommonResource.showToast(this, R.string._move_successful, Toast.LENGTH_LONG);
				} else {
					CommonCaller.alertMessage(this, AppConfig.APP_NAME, AppConfig.FAIL_MOVE_MSG);
				}

				// The folder is reloaded whether the move succeeded or not; an IOException skips
				// the message and the reload.
				new CurrentFileListInitTask().execute();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (resultCode == AppConfig.INT_RESULT_CODE_COPY) {
			onActivityResultForCopy(intent);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private boolean isNeedToRefreshFileList() {
		// Special folders, the root menu and multi mode never reload on resume; elsewhere
		// CommonCaller decides for the current path.
		return isClickUnderSPFolder || isRootMenu || isMultiMode ? false : CommonCaller.isNeedToRefreshRemoteFileList(strCurrentPath);
	}

	private void setupView() {
		// The root view is kept in viewParent because centred popups are shown against it.
		viewParent = getLayoutInflater().inflate(R.layout.file_list, null);
		setContentView(viewParent);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		_imageViewOperation = (ImageView) findViewById(R.id.createFolder);
		_imageViewOperation.setOnClickListener(_onClickListenerViewOperation);

		imageViewMultiSelection = (ImageView) findViewById(R.id.multiSelection);
		imageViewMultiSelection.setOnClickListener(multiSelectionListener);
		listServerFile = (ListView) findViewById(R.id.listFile);
		listServerFile.setOnItemClickListener(itemClickEvent);
		listServerFile.setOnScrollListener(onScrollListener);
		listServerFile.setSmoothScrollbarEnabled(true);
		// Long-presses on rows open the context menu, which the app replaces with its own popup.
		registerForContextMenu(listServerFile);
		renameInput = new EditText(this);
		// The server manager comes from CommonResource and may be replaced later by WiConnection
		// when it is missing.
		serverManager = CommonResource.getServerManager();
		adapter = new FTPFileAdapter(this, listServerFile, new OnClickListenerSpecialPrevNext(this, -1), new OnClickListenerSpecialPrevNext(
				this, 1));
		listServerFile.setAdapter(adapter);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// One PopupWindow serves every popup; its content view and height are set again before
		// each show. The width is the full screen width in pixels.
		popupWindow = new PopupWindow(this);
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setWidth(dm.widthPixels);
	}

	private void setNetwork() {
		// Runs the authentication step, then warns non-pro users when the pro dialog is enabled.
		FactoryCenter.getAuthentication().execute();

		if (!AppConfig.boolIsPro && AppConfig.boolIsShowProDialog) {
			showNotProDialog(this);
		}
	}

	private OnClickListener _onClickListenerViewOperation = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Outside multi mode the icon opens the sort and create-folder popup. In multi mode it
			// opens the action popup for the selection below the title, or shows a toast when
			// nothing is selected.
			if (!isMultiMode) {
				onPopupWindowOperation();
			} else {
				if (dicNewFileItemIntMultiSelected.size() > 0) {
					onPopupWindow(null, true);
				} else {
					CommonResource.showToast(WiStreamActivity.this, AppConfig.STR_NO_FILE_SELECTED, Toast.LENGTH_LONG);
				}
			}
		}
	};

	private OnClickListener multiSelectionListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Row 0 is swapped before the mode flips, so entering and leaving both toggle it
			// exactly once.
			handleSelectAllItem();

			// multi mode change
			imageViewMultiSelection.setBackgroundResource(isMultiMode ? R.drawable.multi_selection : R.drawable.multi_selection_enabled);

			isMultiMode = !isMultiMode;

			adapter.setMultiMode(isMultiMode);

			if (!isMultiMode) {
				Set<NewFileItem> lstNewFileItemTemp = dicNewFileItemIntMultiSelected.keySet();
				// Each stored row index is toggled in the adapter to clear its mark before the map
				// is emptied.
				for (NewFileItem newFileItem : lstNewFileItemTemp) {
					adapter.changeItemSelected(dicNewFileItemIntMultiSelected.get(newFileItem));
				}
				dicNewFileItemIntMultiSelected.clear();

				if (isClickUnderSPFolder) {
					_imageViewOperation.setVisibility(View.INVISIBLE);
				} else {
					_imageViewOperation.setBackgroundResource(R.drawable.config);
				}
			} else {
				// Multi mode shows the operation icon even inside a special folder, where it is
				// otherwise hidden.
				if (isClickUnderSPFolder) {
					_imageViewOperation.setVisibility(View.VISIBLE);
				}
				_imageViewOperation.setBackgroundResource(R.drawable.operation);
			}
			// Redraws at the last scroll position rather than the top.
			showFileList(_intFirstVisibleItem, currentFileList, 0);
		}
	};

	/**
	 * Swaps row 0 between the up item and a new select-all row, and needs a non-empty list. When
	 * row 0 has the wi_upto icon it is stored in newFileItemReplace and replaced. Otherwise the
	 * stored item is put back, so calls must alternate.
	 */
	private void handleSelectAllItem() {
		NewFileItem newFileItem = currentFileList.get(0);

		if (newFileItem.getIconID() == R.drawable.wi_upto) {
			String strSelectAll = getString(R.string._select_all);
			NewFileItem selectAllItem = new NewFileItem(strSelectAll);
			selectAllItem.setIconID(R.drawable.select_all_disable);
			currentFileList.set(0, selectAllItem);
			newFileItemReplace = newFileItem;
		} else {
			currentFileList.set(0, newFileItemReplace);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Plain information dialog whose only button closes it.
	 */
	private void showNotProDialog(Context context) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(AppConfig.APP_NAME);
		alert.setMessage(getString(R.string._warn_design_message));
		alert.setPositiveButton(getResources().getString(R.string._confirm), null);
		alert.show();
	}

	private void onPopupWindowOperation() {
		// The sort and create popup is inflated once and reused, unlike the item popups.
		if (null == _viewRemoteOperation) {
			_viewRemoteOperation = getLayoutInflater().inflate(R.layout.operation_popup, null);

			Button btnCreateNewFolder = (Button) _viewRemoteOperation.findViewById(R.id.create_new_folder);
			btnCreateNewFolder.setOnClickListener(popupClickListener);

			Button btnSortByName = (Button) _viewRemoteOperation.findViewById(R.id.sort_by_name);
			btnSortByName.setOnClickListener(popupClickListener);

			Button btnSortByType = (Button) _viewRemoteOperation.findViewById(R.id.sort_by_type);
			btnSortByType.setOnClickListener(popupClickListener);

			Button btnSortByDate = (Button) _viewRemoteOperation.findViewById(R.id.sort_by_date);
			btnSortByDate.setOnClickListener(popupClickListener);

		}

		// 0: by name, 1: by type, 2: by date
		Button btnSortByName = (Button) _viewRemoteOperation.findViewById(R.id.sort_by_name);
		// The button for the active sort type is disabled, so only the other two orders can be
		// chosen.
		btnSortByName.setEnabled(CommonResource.intSortType != 0);
		Button btnSortByType = (Button) _viewRemoteOperation.findViewById(R.id.sort_by_type);
		btnSortByType.setEnabled(CommonResource.intSortType != 1);
		Button btnSortByDate = (Button) _viewRemoteOperation.findViewById(R.id.sort_by_date);
		btnSortByDate.setEnabled(CommonResource.intSortType != 2);

		popupWindow.setContentView(_viewRemoteOperation);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		// Drops down under the operation icon that opened it.
		popupWindow.showAsDropDown(_imageViewOperation);

	}

	/**
	 * Builds and shows the action popup for one item or a selection. With more than one item
	 * selected the multi popup is used. With exactly one selected, that item replaces the argument
	 * and gets the single-item popup. A true boolBtnClickInput anchors the popup under the title,
	 * and false centres it.
	 */
	private void onPopupWindow(NewFileItem newFileItem, boolean boolBtnClickInput) {
		if (isMultiMode) {
			if (dicNewFileItemIntMultiSelected.size() > 1) {

				// Inflated afresh on each call, so listeners and removed buttons never carry over.
				viewRemoteMultiPopup = getLayoutInflater().inflate(R.layout.remote_multi_popup, null);
				Button btnDownload = (Button) viewRemoteMultiPopup.findViewById(R.id.download);
				btnDownload.setOnClickListener(popupClickListener);

				Button btnDownloadSdCard = (Button) viewRemoteMultiPopup.findViewById(R.id.downloadSdCard);
				btnDownloadSdCard.setOnClickListener(popupClickListener);

				Button btnMoveMulti = (Button) viewRemoteMultiPopup.findViewById(R.id.moveMulti);
				btnMoveMulti.setOnClickListener(popupClickListener);

				Button btnDeleteMulti = (Button) viewRemoteMultiPopup.findViewById(R.id.deleteMulti);
				btnDeleteMulti.setOnClickListener(popupClickListener);

				Button btnCancel = (Button) viewRemoteMultiPopup.findViewById(R.id.cancel);
				btnCancel.setOnClickListener(popupClickListener);

				Button btnCopy = (Button) viewRemoteMultiPopup.findViewById(R.id.copy);
				btnCopy.setOnClickListener(popupClickListener);
				// The copy button is taken out of the layout every time a popup is built, so copy
				// is never offered from these popups.
				removeCopyButton(btnCopy);

				popupWindow.setContentView(viewRemoteMultiPopup);
				popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
				if (boolBtnClickInput) {
					popupWindow.showAsDropDown(txtTitle);
				} else {
					popupWindow.showAtLocation(viewParent, Gravity.CENTER, 0, 0);
				}
				return;
			} else {
				// Exactly one key is in the map here, so the loop leaves that item in newFileItem.
				Set<NewFileItem> lstNewFileItemTemp = dicNewFileItemIntMultiSelected.keySet();
				for (NewFileItem fileItemTemp : lstNewFileItemTemp) {
					newFileItem = fileItemTemp;
				}
			}
		}

		// Directories get rename-folder and delete-folder; files also get export.
		if (newFileItem.isDirectory()) {
			viewRemoteDirPopup = getLayoutInflater().inflate(R.layout.remote_dir_popup, null);
			Button btnDownload = (Button) viewRemoteDirPopup.findViewById(R.id.download);
			btnDownload.setOnClickListener(popupClickListener);

			Button btnDownloadSdCard = (Button) viewRemoteDirPopup.findViewById(R.id.downloadSdCard);
			btnDownloadSdCard.setOnClickListener(popupClickListener);

			Button btnRenameDir = (Button) viewRemoteDirPopup.findViewById(R.id.renamedir);
			btnRenameDir.setOnClickListener(popupClickListener);

			Button btnMove = (Button) viewRemoteDirPopup.findViewById(R.id.move);
			btnMove.setOnClickListener(popupClickListener);

			Button btnDeleteDir = (Button) viewRemoteDirPopup.findViewById(R.id.deletedir);
			btnDeleteDir.setOnClickListener(popupClickListener);

			Button btnCancel = (Button) viewRemoteDirPopup.findViewById(R.id.cancel);
			btnCancel.setOnClickListener(popupClickListener);

			Button btnCopy = (Button) viewRemoteDirPopup.findViewById(R.id.copy);
			btnCopy.setOnClickListener(popupClickListener);
			removeCopyButton(btnCopy);

			popupWindow.setContentView(viewRemoteDirPopup);
			popupWindow.setHeight(LayoutParams.WRAP_CONTENT);

		} else {
			viewRemoteFilePopup = getLayoutInflater().inflate(R.layout.remote_file_popup, null);
			Button btnDownload = (Button) viewRemoteFilePopup.findViewById(R.id.download);
			btnDownload.setOnClickListener(popupClickListener);

			Button btnDownloadSdCard = (Button) viewRemoteFilePopup.findViewById(R.id.downloadSdCard);
			btnDownloadSdCard.setOnClickListener(popupClickListener);

			Button btnExport = (Button) viewRemoteFilePopup.findViewById(R.id.export);
			btnExport.setOnClickListener(popupClickListener);

			Button btnRename = (Button) viewRemoteFilePopup.findViewById(R.id.rename);
			btnRename.setOnClickListener(popupClickListener);

			Button btnMove = (Button) viewRemoteFilePopup.findViewById(R.id.move);
			btnMove.setOnClickListener(popupClickListener);

			Button btnDelete = (Button) viewRemoteFilePopup.findViewById(R.id.delete);
			btnDelete.setOnClickListener(popupClickListener);

			Button btnCancel = (Button) viewRemoteFilePopup.findViewById(R.id.cancel);
			btnCancel.setOnClickListener(popupClickListener);

			Button btnCopy = (Button) viewRemoteFilePopup.findViewById(R.id.copy);
			btnCopy.setOnClickListener(popupClickListener);
			removeCopyButton(btnCopy);

			popupWindow.setContentView(viewRemoteFilePopup);
			popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		}
		if (boolBtnClickInput) {
			popupWindow.showAsDropDown(txtTitle);
		} else {
			popupWindow.showAtLocation(viewParent, Gravity.CENTER, 0, 0);
		}
	}

	private void removeCopyButton(Button btn) {
		// The cast requires the button's direct parent to be a LinearLayout.
		LinearLayout lay = (LinearLayout) btn.getParent();
		lay.removeView(btn);
	}

	private OnClickListener popupClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// The popup is closed before the action runs, so any dialog the action opens is not
			// covered by it.
			popupWindow.dismiss();
			onContextItemSelected(view.getId());
		}
	};

	/**
	 * Dispatches a popup button by its view id. Items come from the selection map in multi mode
	 * and from currentFileList.get(position) otherwise.
	 */
	public void onContextItemSelected(int intIDInput) {
		// copy
		if (intIDInput == R.id.copy) {
			// The copy source is the folder entered, not the clicked row: a currentItem with path
			// "/" and name "music" gives "/music", and any other path is used as is.
			strSourcePath = "/".equals(currentItem.getPath()) ? "/" + currentItem.getName()
					: currentItem.getPath();

			// When chooseCopyTargetPath returns false the copy stops with an explanation instead
			// of opening the picker.
			if (_operationCopy.chooseCopyTargetPath(this, strSourcePath)) {
				Intent intent = new Intent(this, ChooseLocationActicity.class);
				intent.putExtra("boolCopy", true);
				strSourcePath = "/".equals(currentItem.getPath()) ? "/" + currentItem.getName()
						: currentItem.getPath();
				intent.putExtra("strSourcePath", strSourcePath);
				startActivityForResult(intent, AppConfig.INT_RESULT_CODE_COPY);
			} else {
				showCopyExistsDialog(this);
			}
		}
		// download
		else if (intIDInput == R.id.download) {
			executeDownloadProcess();
		}
		// downloadSdCard
		else if (intIDInput == R.id.downloadSdCard) {
			executeDownloadToSdCardProcess();
		}
		// export
		else if (intIDInput == R.id.export) {
			// Export reuses the temporary download, then shares the file instead of viewing it.
			isMail = true;
			NewFileItem newFileItem = null;
			if (isMultiMode) {
				Set<NewFileItem> lstNewFileItemTemp = dicNewFileItemIntMultiSelected.keySet();
				for (NewFileItem fileItemTemp : lstNewFileItemTemp) {
					newFileItem = fileItemTemp;
				}
			} else {
				newFileItem = currentFileList.get(position);
			}
			playByTemp(newFileItem);
		}
		// rename
		else if (intIDInput == R.id.rename) {
			showRenameDialog(AppConfig.STR_RENAME_FILE);
		} else if (intIDInput == R.id.renamedir) {
			showRenameDialog(AppConfig.STR_RENAME_FOLDER);
		}
		// move
		else if (intIDInput == R.id.moveMulti) {
			showMoveDialog(AppConfig.STR_MOVE);
		} else if (intIDInput == R.id.move) {
			showMoveDialog(AppConfig.STR_MOVE);
		}
		// delete
		else if (intIDInput == R.id.deleteMulti) {
			showDeleteDialog(getResources().getString(R.string.file_delete_msg), R.id.deleteMulti);
		} else if (intIDInput == R.id.delete) {
			showDeleteDialog(getResources().getString(R.string.file_delete_msg), R.id.delete);
		} else if (intIDInput == R.id.deletedir) {
			showDeleteDialog(getResources().getString(R.string.folder_delete_msg), R.id.deletedir);
		} else if (intIDInput == R.id.delete) {
			popupWindow.dismiss();
		} else if (intIDInput == R.id.create_new_folder) {
			showMakeDirDialog();
		} else if (intIDInput == R.id.sort_by_name) {
			// The sort type is stored globally in CommonResource, then the redraw applies it
			// through sortFileList.
			CommonResource.intSortType = 0;
			showFileList(INT_ITEM_SHOW_POSITION, currentFileList, 0);
		} else if (intIDInput == R.id.sort_by_type) {
			CommonResource.intSortType = 1;
			showFileList(INT_ITEM_SHOW_POSITION, currentFileList, 0);
		} else if (intIDInput == R.id.sort_by_date) {
			CommonResource.intSortType = 2;
			showFileList(INT_ITEM_SHOW_POSITION, currentFileList, 0);
		}
	}

	/**
	 * Both download entries open the same local folder picker and differ only in the boolean extra
	 * sent to it.
	 */
	private void executeDownloadProcess() {
		if (canDownload()) {
			Intent intent = new Intent(this, LocalPathActivity.class);
			intent.putExtra("boolDownload", true);
			// The picker answers with INT_CODE_MOVEPATH_LOCAL as its result code, which
			// onActivityResultWi checks.
			startActivityForResult(intent, AppConfig.INT_CODE_MOVEPATH_LOCAL);
		} else {
			showNoSdSpaceDialog();
		}
	}

	private void executeDownloadToSdCardProcess() {
		if (canDownload()) {
			Intent intent = new Intent(this, LocalPathActivity.class);
			intent.putExtra("boolDownloadSdCard", true);
			startActivityForResult(intent, AppConfig.INT_CODE_MOVEPATH_LOCAL);
		} else {
			showNoSdSpaceDialog();
		}
	}

	/**
	 * Compares free space on external storage with the download size. Free space is available
	 * blocks times block size, so 1000 blocks of 4096 bytes give 4,096,000 bytes. Directory sizes
	 * are summed from remote listings, and a download exactly equal to the free space is refused.
	 */
	private boolean canDownload() {

		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long sdFreeSize = 0;
		// Both factors are cast to long before multiplying, so large cards do not overflow int.
		sdFreeSize = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();

		long downloadSize = 0;
		if (isMultiMode) {
			Set<NewFileItem> lstNewFileItemTemp = dicNewFileItemIntMultiSelected.keySet();
			for (NewFileItem newFileItem : lstNewFileItemTemp) {
				downloadSize += getRemoteSize(newFileItem);
			}
		} else {
			NewFileItem newFileItem = currentFileList.get(position);
			if (newFileItem.isDirectory()) {
				downloadSize = getRemoteSize(newFileItem);
			} else {
				downloadSize = newFileItem.getLength();
			}
		}
		Log.d("sizetest", "{File Size} " + downloadSize);
		Log.d("sizetest", "{SD Size} " + sdFreeSize);
		return sdFreeSize > downloadSize;
	}

	/**
	 * Adds file lengths recursively through remote folders. The path's UTF-8 bytes are reread as
	 * ISO-8859-1 for the listing call, and a folder whose listing fails counts as 0 bytes.
	 */
	private long getRemoteSize(NewFileItem newFileItem) {
		long size = 0;
		if (newFileItem.isDirectory()) {
			size = 0;
			ArrayList<NewFileItem> lstDownloadFileList = null;
			try {
				lstDownloadFileList = serverManager.getCurrentFileList(new String((newFileItem.getPath() + "/" + newFileItem.getName()).getBytes("UTF-8"), "iso-8859-1"));
			} catch (IOException e) {
				lstDownloadFileList = new ArrayList<NewFileItem>();
				e.printStackTrace();
			}

			for (NewFileItem newFileItemTemp : lstDownloadFileList) {
				size += getRemoteSize(newFileItemTemp);
			}

			return size;
		} else {
			size = newFileItem.getLength();
			return size;
		}
	}

	private void showNoSdSpaceDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(AppConfig.STR_DOWNLOAD);
		alert.setMessage(R.string._msg_sd_no_space);
		alert.setPositiveButton(R.string._confirm, null);
		alert.show();
	}

	/**
	 * Redraws the list, and only the first argument scrolls. A null list does nothing, not even
	 * dismissing the progress dialog. intStatus is stored in intFileListFromWhere, and -1 marks
	 * the error list. The given list is sorted in place, but the adapter gets a shallow clone, so
	 * later edits to currentFileList show only after the next call.
	 */
	public void showFileList(int position, ArrayList<NewFileItem> lstNewFileList, int intStatus) {
		synchronized (this) {
			if (lstNewFileList != null) {
				intFileListFromWhere = intStatus;
				sortFileList(lstNewFileList);

				ArrayList<NewFileItem> newFileList = (ArrayList<NewFileItem>) lstNewFileList.clone();
				// CommonResource builds the remote album from the same clone that the adapter
				// shows.
				CommonResource.generateRemoteAlbum(newFileList);

				adapter.setListItems(newFileList, !isRootMenu, httpXMLAgent.hasPreviousPage(), httpXMLAgent.hasNextPage());

				adapter.notifyDataSetChanged();
				listServerFile.refreshDrawableState();
				// Runs after the adapter is refreshed so the position is valid for the new rows.
				listServerFile.setSelection(position);
				handler.post(runnableProgressDialogDismiss);
			}
		}
	}

	/**
	 * The root menu keeps its fixed order, and any sort type other than 0, 1 or 2 leaves the order
	 * unchanged.
	 */
	private void sortFileList(ArrayList<NewFileItem> fileList) {
		if (!isRootMenu) {
			if (CommonResource.intSortType == 0) {
				Collections.sort(fileList, CommonResource.fileItemComparatorName);
			} else if (CommonResource.intSortType == 1) {
				Collections.sort(fileList, CommonResource.fileItemComparatorType);
			} else if (CommonResource.intSortType == 2) {
				Collections.sort(fileList, CommonResource.fileItemComparatorDate);
			}
		}
	}

	/**
	 * Stores the file for the handlers that run after ReadTempDocTask finishes, then starts the
	 * download into the cache folder.
	 */
	private void playByTemp(NewFileItem selectedFile) {
		mSelectedFile = selectedFile;
		ReadTempDocTask readTempDocTask = new ReadTempDocTask();
		readTempDocTask.execute();
	}

	/**
	 * Opens the file's own URI in an outside viewer only when some activity resolves the intent;
	 * otherwise shows an alert.
	 */
	private void findSystemAppToPlay(NewFileItem selectedFile) {
		PackageManager packageManager = getPackageManager();
		Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		viewIntent.setDataAndType(selectedFile.getUri(), selectedFile.getType());
		List<ResolveInfo> list = packageManager.queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0) {
			// The result for this request is ignored, since onActivityResultWi only acts on its
			// own result codes.
			startActivityForResult(viewIntent, 321);
		} else {
			String strNoAppSupport = getResources().getString(R.string.no_app_support);
			CommonCaller.alertMessage(this, AppConfig.APP_NAME, strNoAppSupport);
		}
	}

	/**
	 * Thumbnails and polling are paused before the player opens; onResume resumes polling. The
	 * ordinal is sent as index, and AppConfig.imgIndex gets ordinal plus one, so ordinal 4 gives
	 * index 4 and imgIndex 5.
	 */
	private void startFilePlayer(Class<?> cls, int ordinal) {
		adapter.stopGetThumbnail();

		wiConnection.stopDetect();

		Intent intent = new Intent();

		intent.setClass(this, cls);
		Bundle bundle = new Bundle();
		AppConfig.imgIndex = ordinal + 1;
		bundle.putInt("index", ordinal);
		bundle.putBoolean("remote", true);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void changeDirectory(NewFileItem item) {
		// The operation icon is chosen from the special-folder flag before the listing loads.
		_imageViewOperation.setBackgroundResource(isClickUnderSPFolder ? R.drawable.operation : R.drawable.config);
		currentItem = item;

		new ChangeDirectoryTask().execute();
	}

	/**
	 * Reports whether the working directory is one level below the root. Without multiple
	 * partitions "/a" splits on "/" into "" and "a", a length of 2, so the result is true, while
	 * "/a/b" gives 3 and false. With multiple partitions the split is on ORI_REMOTE_ROOT_PATH and
	 * up to two parts count as true. An IOException gives false.
	 */
	private boolean backRootFolder() {
		boolean result = false;
		try {
			if (CommonCaller.getBoolShowMultiPartition()) {
				String strWorkingDirectory = serverManager.printWorkingDirectory();
				String[] lstStr = strWorkingDirectory.split(AppConfig.ORI_REMOTE_ROOT_PATH);
				if (lstStr != null && lstStr.length <= 2) {
					result = true;
				}
			} else {
				String strWorkingDirectory = serverManager.printWorkingDirectory();
				String[] lstStrPath = strWorkingDirectory.split("/");
				if (lstStrPath.length == 2) {
					result = true;
				}
			}
		} catch (IOException e) {
			Log.d("MARKLIN", e.toString());
		}

		return result;
	}

	/**
	 * Goes to the root menu when the server is at its root, inside a special folder, or one level
	 * down, all without a remote call. Otherwise ChangeDirectoryToParentTask fetches the parent.
	 * An IOException from the root check triggers a status check instead.
	 */
	private void changeDirectoryToParent() {
		try {
			// Thumbnail loading is stopped for good before the rows change under it.
			adapter.terminateGetThumbnail();

			if (serverManager.isRootFolder() || isClickUnderSPFolder || backRootFolder()) {
				currentFileList = CommonResource.getRootMenu(false, strSingleSection);
				isRootMenu = true;
				isClickUnderSPFolder = false;
				boolShowCreateFolder = false;
				boolShowMultiSelection = false;
				showTopImageView();
				// Sent as a message so the path stack and title update after this method returns,
				// the same way the task path does.
				showParentListHandler.sendEmptyMessage(0);
			} else {
				new ChangeDirectoryToParentTask().execute();
			}
		} catch (IOException e) {
			Log.d("tested", "1 " + e.toString());
			wiConnection.detectRemoteStatus();
		}

	}

	private void showReplaceDialog(String msg) {
		AlertDialog.Builder alert = new AlertDialog.Builder(WiStreamActivity.this);
		alert.setTitle(AppConfig.STR_REPLACE);
		alert.setMessage(msg);
		alert.setPositiveButton(AppConfig.STR_REPLACE, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Replacing goes through startDownload, which deletes each existing local copy
				// before queuing.
				startDownload();
			}
		});
		alert.setNegativeButton(AppConfig.STR_CANCEL, null);
		alert.show();
	}

	private void showDeleteDialog(String msg, final int intId) {
		AlertDialog.Builder alert = new AlertDialog.Builder(WiStreamActivity.this);
		alert.setTitle(AppConfig.STR_DELETE);
		alert.setMessage(msg);
		alert.setPositiveButton(AppConfig.STR_DELETE, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// isCancelable false makes the progress dialog non-cancelable and makes back do
				// nothing; deleteHandler sets it true again.
				isCancelable = false;

				// The dialog is raised before the worker starts, so back stays blocked for the
				// whole delete.
				handler.post(runnableProgressDialogShow);
				deleteHandler.sendEmptyMessage(0);
			}
		});
		alert.setNegativeButton(AppConfig.STR_CANCEL, null);
		alert.show();
	}

	private void showMakeDirDialog() {
		String strNewFolder = getString(R.string._create_folder);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(strNewFolder);
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		alert.setView(input);
		alert.setPositiveButton(strNewFolder, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String strFolder = input.getText().toString();
				// Names starting with a dot are refused with an alert, and an empty name is
				// ignored without a message.
				if (strFolder.startsWith(".")) {
					CommonCaller.alertMessage(WiStreamActivity.this, AppConfig.APP_NAME, "Forbid point be first character");
				} else if (!"".equals(strFolder)) {
					new MakeFolderTask().execute(strFolder);
				}
			}
		});
		alert.setNegativeButton(AppConfig.STR_CANCEL, null);

		final AlertDialog alertDialog = alert.create();
		// The soft keyboard is forced open as soon as the name field gains focus.
		input.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus && null != alertDialog) {
					alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		alertDialog.show();
	}

	/**
	 * Returns false for a null item or target; otherwise moves through the directory or file call
	 * depending on the item's kind.
	 */
	private boolean move(NewFileItem newFileItem, String remotePath) throws IOException {

		return newFileItem != null && remotePath != null ? newFileItem.isDirectory() ? serverManager.moveRemoteDirectory(
				newFileItem.getName(), newFileItem.getPath(), remotePath) : serverManager.moveRemoteFile(newFileItem.getName(),
				newFileItem.getPath(), remotePath) : false;
	}

	/**
	 * Queues the selection, or the long-pressed row, for download into strDownloadFolderPath.
	 * Names that resolve outside that folder are skipped. An existing local copy is deleted, and
	 * each item is removed from the transfer queue before it is enqueued, so it is queued once.
	 * Folders are expanded through downloadFiles. Finally tab 2 is shown.
	 */
	private void startDownload() {
		if (strDownloadFolderPath != null) {
			if (isMultiMode) {
				Set<NewFileItem> lstNewFileItemTemp = dicNewFileItemIntMultiSelected.keySet();
				for (NewFileItem newFileItem : lstNewFileItemTemp) {
					if (!isInsideFolder(strDownloadFolderPath, newFileItem.getName())) {
						continue;
					}
					File localFile = new File(strDownloadFolderPath, newFileItem.getName());
					if (localFile.exists()) {
						collectionManager.deleteFile(localFile);
					}
					newFileItem.strDownloadPath = strDownloadFolderPath;
					newFileItem.setStatus(Status.Download);
					CommonResource.transManager.remove(newFileItem);
					CommonResource.transManager.enqueue(newFileItem);
					if (newFileItem.isDirectory()) {
						downloadFiles(newFileItem.getPath() + "/" + newFileItem.getName(), newFileItem.getName());
					}
				}

				// Posted so multi mode ends and the list reloads on the handler's thread. In a
				// special folder row 0 is rebuilt instead of reloading.
				handler.post(new Runnable() {
					@Override
					public void run() {
						toggleButton(false);

						if (isClickUnderSPFolder) {
							handleUiWhenSpecialFolder();
						} else {
							_imageViewOperation.setBackgroundResource(R.drawable.config);
							new CurrentFileListInitTask().execute();
						}
					}
				});
			} else {
				NewFileItem newFileItem = currentFileList.get(position);
				if (isInsideFolder(strDownloadFolderPath, newFileItem.getName())) {
					File localFile = new File(strDownloadFolderPath, newFileItem.getName());
					if (localFile.exists()) {
						collectionManager.deleteFile(localFile);
					}
					newFileItem.strDownloadPath = strDownloadFolderPath;
					newFileItem.setStatus(Status.Download);
					CommonResource.transManager.remove(newFileItem);
					CommonResource.transManager.enqueue(newFileItem);
					if (newFileItem.isDirectory()) {
						downloadFiles(newFileItem.getPath() + "/" + newFileItem.getName(), newFileItem.getName());
					}
				}
			}
			CommonCaller.switchTab(2);
			CommonResource.removeTask = null;
		}
	}

	/**
	 * Recursively queues a remote folder's contents. Local targets are strDownloadFolderPath plus
	 * strName, so a child folder "b" inside "a" downloads into ".../a/b". Listing errors only stop
	 * that branch.
	 */
	private void downloadFiles(String strRemotePath, String strName) {
		try {
			ArrayList<NewFileItem> lstNewFileItem = null;
			// The path's UTF-8 bytes are reread as ISO-8859-1, matching the encoding that
			// getRemoteSize uses for listing calls.
			String strTemp = new String(strRemotePath.getBytes("UTF-8"), "iso-8859-1");
			lstNewFileItem = serverManager.getCurrentFileList(strTemp);
			for (NewFileItem newFileItem : lstNewFileItem) {
				if (!isInsideFolder(strDownloadFolderPath + "/" + strName, newFileItem.getName())) {
					continue;
				}
				File localFile = new File(strDownloadFolderPath + "/" + strName, newFileItem.getName());
				if (localFile.exists()) {
					collectionManager.deleteFile(localFile);
				}
				newFileItem.strDownloadPath = strDownloadFolderPath + "/" + strName;
				newFileItem.setStatus(Status.Download);
				CommonResource.transManager.remove(newFileItem);
				CommonResource.transManager.enqueue(newFileItem);
				if (newFileItem.isDirectory()) {
					downloadFiles(newFileItem.getPath() + "/" + newFileItem.getName(), strName + "/"
							+ newFileItem.getName());
				}
			}
			// The listing is only emptied once every entry has been queued.
			lstNewFileItem.clear();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks that strName stays inside strFolder after canonicalisation. Folder "/sdcard/Download"
	 * with name "../x" resolves to "/sdcard/x" and fails. The added separator stops
	 * "/sdcard/Download2" from passing. An empty name resolves to the folder itself, which lacks
	 * the separator, and fails. IOException also gives false.
	 */
	private boolean isInsideFolder(String strFolder, String strName) {
		try {
			String strBase = new File(strFolder).getCanonicalPath();
			if (!strBase.endsWith(File.separator)) {
				strBase += File.separator;
			}
			String strTarget = new File(strFolder, strName).getCanonicalPath();
			return strTarget.startsWith(strBase);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Sends a copy job from strSourcePath to the chosen remote folder and shows tab 2. The path
	 * extra is converted from ISO-8859-1 to UTF-8, the opposite of the listing conversion. The
	 * selection is collected, then cleared.
	 */
	private void onActivityResultForCopy(Intent intent) {
		String strTargetPath = UtilsString.getStringByEncode(
				intent.getStringExtra("path"),
				"iso-8859-1",
				"UTF-8");
		ArrayList<NewFileItem> lstCopyItemInput = new ArrayList<NewFileItem>();

		if (isMultiMode) {
			Set<NewFileItem> lstNewFileItemTemp = dicNewFileItemIntMultiSelected.keySet();
			for (NewFileItem newFileItem : lstNewFileItemTemp) {
				lstCopyItemInput.add(newFileItem);
			}
			dicNewFileItemIntMultiSelected.clear();
		} else {
			lstCopyItemInput.add(currentFileList.get(position));
		}
		_operationCopy.post(strSourcePath, strTargetPath, lstCopyItemInput);
		CommonCaller.switchTab(2);
		// Posted so the UI is reset on the handler's thread: the special folder's row 0 is
		// rebuilt, and multi mode is left while keeping the scroll position.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (isClickUnderSPFolder) {
					toggleButton(false);
					handleUiWhenSpecialFolder();
				}
				if (isMultiMode) {
					handleSelectAllItem();
					toggleButton(false);
					_imageViewOperation.setBackgroundResource(R.drawable.config);
					showFileList(_intFirstVisibleItem, currentFileList, 0);
				}
			}
		});
	}

	private void showMoveDialog(String strTitle) {
		AlertDialog.Builder alert = new AlertDialog.Builder(WiStreamActivity.this);
		alert.setTitle(strTitle);
		alert.setMessage(R.string._move_ask);
		alert.setPositiveButton(getResources().getString(R.string.move), new DialogInterface.OnClickListener()

		{
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent(WiStreamActivity.this, ChooseLocationActicity.class);
				intent.putExtra("boolMove", true);
				// Passes the top-level section of the working directory to the picker. "/vol/a/b"
				// gives "/vol". A bare "/" or an IOException falls back to the default literal.
				String strSection = "/sda1";
				try {
					strSection = serverManager.printWorkingDirectory();
					strSection = (strSection.length() == 1) ? "/sda1" : strSection;
					int intIndex = strSection.indexOf("/", 1);
					strSection = (intIndex != -1) ? strSection.substring(0, intIndex) : strSection;
				} catch (IOException e) {
					e.printStackTrace();
				}
				intent.putExtra("strSection", strSection);
				startActivityForResult(intent, AppConfig.INT_CODE_MOVEPATH_REMOTE);
			}
		});
		alert.setNegativeButton(R.string.cancel, null);
		alert.show();
	}

	/**
	 * Lets the user edit the name without its extension, then adds the extension back.
	 * "report.final.pdf" splits at the last dot into "report.final" and ".pdf". An unchanged name
	 * does nothing. A clash goes to renameConfirmDialog. Otherwise the rename runs, multi mode
	 * ends, and the folder reloads on success.
	 */
	private void showRenameDialog(String strTitle) {
		fileExtension = "";
		AlertDialog.Builder alert = new AlertDialog.Builder(WiStreamActivity.this);
		alert.setTitle(strTitle);
		final EditText input = new EditText(this);
		NewFileItem newFileItem = null;
		if (isMultiMode) {
			Set<NewFileItem> lstNewFileItemTemp = dicNewFileItemIntMultiSelected.keySet();
			for (NewFileItem fileItemTemp : lstNewFileItemTemp) {
				newFileItem = fileItemTemp;
			}
		} else {
			newFileItem = currentFileList.get(position);
		}

		String fileName = newFileItem.getName();

		if (fileName.lastIndexOf(".") != -1) {
			fileExtension = fileName.substring(fileName.lastIndexOf("."));
			input.setText(fileName.substring(0, fileName.lastIndexOf(".")));
		} else {
			input.setText(newFileItem.getName());
		}

		input.setInputType(InputType.TYPE_CLASS_TEXT);
		final NewFileItem itemToRename = newFileItem;
		alert.setView(input);
		alert.setPositiveButton(AppConfig.STR_RENAME, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String newName = input.getText().toString() + fileExtension;

				if (newName.equals(itemToRename.getName())) {
					return;
				}

				if (newName.startsWith(".")) {
					CommonCaller.alertMessage(WiStreamActivity.this, AppConfig.APP_NAME, "Forbid point be first character");
				} else if (newName != null && !newName.equals("" + fileExtension)) {

					if (serverManager.isRenameRepeat(newName)) {
						renameConfirmDialog(itemToRename.getPath(), itemToRename.getName(), newName);
					} else {
						boolean boolRenameOk = false;
						try {
							boolRenameOk = serverManager.renameRemoteFile(itemToRename.getPath(), itemToRename.getName(), newName);
						} catch (IOException e) {
							Log.d("MARKLIN", e.toString());
						}

						if (isMultiMode) {
							toggleButton(false);
						}

						if (boolRenameOk) {
							CommonResource.showToast(WiStreamActivity.this, R.string.msg_rename_ok, Toast.LENGTH_LONG);
							new CurrentFileListInitTask().execute();
						} else {
							CommonCaller.alertMessage(WiStreamActivity.this, AppConfig.APP_NAME, AppConfig.FAIL_RENAME_MSG);
						}
					}
				}
			}
		});
		alert.setNegativeButton(AppConfig.STR_CANCEL, null);

		final AlertDialog alertDialog = alert.create();
		input.selectAll();
		input.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus && null != alertDialog) {
					alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		alertDialog.show();
	}

	/**
	 * Arguments for renameConfirmDialog's listener, which outlives the call that set them.
	 */
	private String filePath;
	private String oldName;
	private String newNameTemp;
	/**
	 * Reset at each showRenameDialog; empty when the name has no dot.
	 */
	private String fileExtension;

	/**
	 * On confirmation renames over the existing name, shows the server's reply text as a toast,
	 * leaves multi mode and reloads, whatever the outcome.
	 */
	private void renameConfirmDialog(String _path, String _oldName, String _newName) {
		filePath = _path;
		oldName = _oldName;
		newNameTemp = _newName;

		AlertDialog.Builder alert = new AlertDialog.Builder(WiStreamActivity.this);
		alert.setTitle(getString(R.string._file_exists));
		alert.setMessage(getString(R.string._file_exists_modify));
		alert.setPositiveButton(getResources().getString(R.string._yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					serverManager.renameRemoteFile(filePath, oldName, newNameTemp);
					CommonResource.showToast(WiStreamActivity.this, CommonResource.getServerManager().getReplyString(), Toast.LENGTH_LONG);
				} catch (IOException e) {
					Log.d("MARKLIN", e.toString());
				}

				if (isMultiMode) {
					toggleButton(false);
				}

				new CurrentFileListInitTask().execute();
			}
		});
		alert.setNegativeButton(R.string.cancel, null);
		alert.show();
	}

	/**
	 * Runs on the delete worker thread. In multi mode it tries every selected item, adds the ones
	 * deleted to the list and returns false if any failed. In single mode the list stays empty. An
	 * IOException returns false and keeps whatever was already added.
	 */
	private boolean deleteRemoteData(ArrayList<NewFileItem> lstNewFileItemDeleted) {
		boolean isDeleted = false;
		try {
			if (isMultiMode) {
				Set<NewFileItem> lstNewFileItemTemp = dicNewFileItemIntMultiSelected.keySet();
				// One failed item fails the whole delete; only the items deleted are listed.
				isDeleted = true;
				for (NewFileItem fileItemTemp : lstNewFileItemTemp) {
					if (serverManager.deleteRemoteFile(fileItemTemp)) {
						lstNewFileItemDeleted.add(fileItemTemp);
					} else {
						isDeleted = false;
					}
				}

				return isDeleted;
			} else {
				NewFileItem newFileItem = currentFileList.get(position);
				isDeleted = serverManager.deleteRemoteFile(newFileItem);
			}
		} catch (IOException e) {
			Log.d("tested", e.toString());
			isDeleted = false;
		}
		return isDeleted;
	}

	/**
	 * Runs on the main thread. Multi mode removes the rows of the items deleted, even when others
	 * failed. Single mode removes the row at position and clears the thumbnail flags, since rows
	 * shift.
	 */
	private void handleUiAfterDelete(final boolean isDeleted, final ArrayList<NewFileItem> lstNewFileItemDeleted) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!isDeleted) {
					CommonCaller.alertMessage(WiStreamActivity.this, AppConfig.APP_NAME, AppConfig.FAIL_DELETE_MSG);
				} else {
					CommonResource.showToast(WiStreamActivity.this, AppConfig.STR_MSG_DELETE_OK, Toast.LENGTH_LONG);
				}

				if (isMultiMode) {
					for (NewFileItem newFileItem : lstNewFileItemDeleted) {
						// Only rows for items actually deleted are removed, so failed ones stay
						// visible.
						currentFileList.remove(newFileItem);
					}

					handleSelectAllItem();
					toggleButton(false);
					showFileList(_intFirstVisibleItem, currentFileList, 0);

					// Thumbnail loading is stopped after the redraw because row positions shifted.
					adapter.terminateGetThumbnail();
				} else if (isDeleted) {
					NewFileItem newFileItem = currentFileList.get(position);
					currentFileList.remove(newFileItem);
					resetForThumbnail();
					showFileList(_intFirstVisibleItem, currentFileList, 0);
				}
			}
		});
	}

	/**
	 * Renames an up item through CommonResource.getRootName when its name contains "sda" or "sdb";
	 * other names are left alone.
	 */
	private void changeUpToItem(NewFileItem item) {
		if (item.getName().contains("sda")) {
			item.setName(CommonResource.getRootName(item.getName()));
		} else if (item.getName().contains("sdb")) {
			item.setName(CommonResource.getRootName(item.getName()));
		}
	}

	/**
	 * AsyncTask for connect ftp server
	 */
	public class ConnectServerTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The first run after a reset uses up boolIsNeedToRestore and opens the remote gate. Later
		 * runs check the device status instead.
		 */
		@Override
		protected void onPreExecute() {
			handler.post(runnableProgressDialogShow);

			if (boolIsNeedToRestore) {
				boolIsNeedToRestore = false;
				boolCanGetDataFromRemote = true;
			} else {
				wiConnection.detectRemoteStatus();
			}
		}

		/**
		 * Returns false when the gate is closed or there is no server manager. An existing
		 * connection returns true at once. Otherwise up to three connect attempts are made,
		 * sleeping 100 ms after each failed one, and the result is the final connection state.
		 */
		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean result = false;
			if (!boolCanGetDataFromRemote) {

			} else {
				if (serverManager == null) {

				} else {
					if (!serverManager.isConnected()) {
						for (int i = 0; i < 3; i++) {
							try {
								result = serverManager.connect(AppConfig.DEFAULT_SERVER_HOST, AppConfig.DEFAULT_PORT, AppConfig.DEFAULT_USERNAME,
										AppConfig.DEFAULT_PASSWORD);
								if (result) {
									break;
								}
							} catch (IOException e) {
								Log.d("MARKLIN", "1 " + e.toString());
							}

							SystemClock.sleep(100);
						}

						return serverManager.isConnected();
					} else {
						return true;
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			handler.post(runnableProgressDialogDismiss);

			// A successful connection loads the list; a failure checks the device status.
			if (result) {
				new CurrentFileListInitTask().execute();
			} else {
				wiConnection.detectRemoteStatus();
			}
		}
	}

	/**
	 * AsyncTask for getting files
	 */
	public class CurrentFileListInitTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			handler.post(runnableProgressDialogShow);
		}

		/**
		 * Loads rows for the current view: the root menu, a special folder's listing, or the
		 * server's working directory. For server listings row 0 is renamed to the parent title.
		 * lstPathName [App, music, rock] names it after "music", so the stack needs at least two
		 * entries here.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			if (!boolCanGetDataFromRemote) {

			} else {
				if (isRootMenu) {
					currentFileList = CommonResource.getRootMenu(false, strSingleSection);
					CommonCaller.setBoolDeviceAlive(true);
				} else {
					try {
						if (isClickUnderSPFolder) {
							Log.d("fileListTest", "{Name} " + currentItem.getPath());
							currentFileList = httpXMLAgent.getCurrentFileList(currentItem.getPath(), strSingleSection);
						} else {
							currentFileList = serverManager.getCurrentFileList();
							// change upto item
							NewFileItem item = currentFileList.get(0);
							item.setName(AppConfig.STR_UPTO + lstPathName.get(lstPathName.size() - 2));
						}
					} catch (IOException e) {
						Log.d("MARKLIN", e.toString());
						isError = true;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			handler.post(runnableProgressDialogDismiss);

			if (isError) {
				wiConnection.detectRemoteStatus();
				isError = false;
			} else {
				// Each load at the root pushes the app name onto the path stack.
				if (isRootMenu) {
					txtTitle.setText(AppConfig.APP_NAME);
					lstPathName.add(AppConfig.APP_NAME);
				}

				if (serverManager.isConnected()) {
					// Status 1 marks a normal listing, and rows are only shown while still
					// connected; polling then resumes.
					showFileList(INT_ITEM_SHOW_POSITION, currentFileList, 1);
					wiConnection.startDetect();
				} else {
					wiConnection.detectRemoteStatus();
				}
			}
		}
	}

	/**
	 * AsyncTask for creating folder
	 */
	public class MakeFolderTask extends AsyncTask<String, Void, Void> {
		/**
		 * Written by doInBackground and read in onPostExecute; a new task is created for each
		 * folder.
		 */
		boolean boolResult = false;

		@Override
		protected void onPreExecute() {
			handler.post(runnableProgressDialogShow);
		}

		@Override
		protected Void doInBackground(String... strings) {
			if (strings.length > 0) {
				String strFolder = strings[0];

				try {
					boolResult = serverManager.createFolder(strFolder);
				} catch (IOException e) {
					Log.d("WEIWEI", "e => " + e.toString());
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			handler.post(runnableProgressDialogDismiss);

			if (boolResult) {
				CommonResource.showToast(WiStreamActivity.this, R.string._create_successful, Toast.LENGTH_LONG);
				new CurrentFileListInitTask().execute();
			} else {
				CommonCaller.alertMessage(WiStreamActivity.this, AppConfig.APP_NAME, AppConfig.FAIL_CREATE_FOLDER_MSG);
			}
		}
	}

	/**
	 * AsyncTask for getting the next level file list
	 */
	public class ChangeDirectoryTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Works out the path being entered before loading. The working directory is decoded from
		 * ISO-8859-1 to UTF-8 and joined with the item name. A special folder resets the path to
		 * "/".
		 */
		@Override
		protected void onPreExecute() {
			handler.post(runnableProgressDialogShow);

			if (boolCanGetDataFromRemote) {
				if (isClickUnderSPFolder) {
					strCurrentPath = "/";
					mParentName = AppConfig.STRING_REMOTE_ROOT_PATH;
				} else {
					try {
						mParentName = serverManager.printWorkingDirectory();
						mParentName = new String(mParentName.getBytes("iso-8859-1"), "UTF8");
						strCurrentPath = mParentName + "/" + currentItem.getName();
						mParentName = mParentName.substring(mParentName.lastIndexOf("/") + 1);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * From the root menu the item's full path is listed; below it the item name is resolved
		 * against the working directory.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				if (!boolCanGetDataFromRemote) {

				} else if (isRootMenu) {
					if (isClickUnderSPFolder) {
						// special folders are loaded by SpecialFolderGetNextBatchTask in onPostExecute
					} else {
						currentFileList = serverManager.getNextFileList(currentItem.getPath());
					}
				} else {
					currentFileList = serverManager.getNextFileList(currentItem.getName());
				}
			} catch (IOException e) {
				Log.d("MARKLIN", e.toString());
				isError = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			handler.post(runnableProgressDialogDismiss);
			if (isError) {
				wiConnection.detectRemoteStatus();
				isError = false;
			} else if (serverManager.isConnected()) {
				// Special folders hand paging to SpecialFolderGetNextBatchTask; the title and path
				// stack are still updated for the back key.
				if (isClickUnderSPFolder) {
					lstPathName.add(currentItem.getName());
					new SpecialFolderGetNextBatchTask(WiStreamActivity.this).execute();
				} else {
					txtTitle.setText(currentItem.getName());

					if (!isRootMenu) {
						// The up row is renamed before the push, so it names the folder being
						// left. With [App, music] and entry into "rock", row 0 becomes up plus
						// "music" and the stack becomes [App, music, rock].
						currentFileList.get(0).setName(AppConfig.STR_UPTO + lstPathName.get(lstPathName.size() - 1));
					}
					lstPathName.add(currentItem.getName());

					showTopImageView();
					// Leaves the root menu only after the icons are refreshed.
					isRootMenu = false;

					showFileList(INT_ITEM_SHOW_POSITION, currentFileList, 1);
				}

			} else {
				wiConnection.detectRemoteStatus();
			}
		}
	}

	/**
	 * AsyncTask for getting the parent level file list
	 */
	public class ChangeDirectoryToParentTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			handler.post(runnableProgressDialogShow);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				if (!boolCanGetDataFromRemote) {

				} else {
					// Both the listing and the new working path come from the server; any
					// exception marks an error.
					currentFileList = serverManager.getParentFileList();
					strCurrentPath = serverManager.printWorkingDirectory();
				}
			} catch (Exception e) {
				Log.d("tested", "2 " + e.toString());
				isError = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			handler.post(runnableProgressDialogDismiss);
			if (isError) {
				wiConnection.detectRemoteStatus();
				isError = false;
			} else {
				// Path stack and title updates happen in the handler, the same as the synchronous
				// root route.
				showParentListHandler.sendEmptyMessage(0);
			}
		}

	}

	/**
	 * AsyncTask for reading temp doc and playing by other applications
	 */
	public class ReadTempDocTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			handler.post(runnableProgressDialogShow);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				File root = CommonResource.getExtAppCacheDir(getPackageName());
				// Downloads the selected file into the app's external cache folder with
				// Status.None; the handlers rebuild the same path from its name.
				serverManager.download(mSelectedFile, root.getAbsolutePath(), com.obnonor.wistream.file.Status.None);

			} catch (IOException e) {
				Log.d("MARKLIN", e.toString());
				isError = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			handler.post(runnableProgressDialogDismiss);

			if (isError) {
				wiConnection.detectRemoteStatus();
				isError = false;
			} else {
				// Export shares the file, and opening a document views it.
				if (isMail) {
					sendMailHandler.sendEmptyMessage(0);
				} else {
					showDocHandler.sendEmptyMessage(0);
				}
			}
		}

	}

	private OnScrollListener onScrollListener = new OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			_intFirstVisibleItem = firstVisibleItem;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Thumbnail loading pauses while the finger drags the list and restarts from the first
			// visible row once scrolling stops.
			if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
				adapter.stopGetThumbnail();
			}

			if (scrollState == SCROLL_STATE_IDLE) {
				adapter.setPosition(view.getFirstVisiblePosition());
				adapter.startGetThumbnail();
			}
		}
	};

	private OnItemClickListener itemClickEvent = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int selectedIndex, long id) {
			// check bounds
			if (currentFileList != null && selectedIndex < currentFileList.size() && selectedIndex >= 0) {
				NewFileItem newFileItem = currentFileList.get(selectedIndex);

				// 99: message item
				if (newFileItem.getItemType() == 99) {

				} else {
					// Pressing select-all records every row except row 0 with its index, marks all
					// rows in the adapter, and then unmarks row 0 so the select-all row itself is
					// never selected.
					if (newFileItem.getIconID() == R.drawable.select_all_disable) {
						newFileItem.setIconID(R.drawable.select_all_enable);
						for (int i = 0; i < currentFileList.size(); i++) {
							if (i != 0) {
								NewFileItem newFileItemTemp = currentFileList.get(i);

								if (!dicNewFileItemIntMultiSelected.containsKey(newFileItemTemp)) {
									dicNewFileItemIntMultiSelected.put(newFileItemTemp, i);
								}
							}
						}
						adapter.selectAllItems(true);

						currentFileList.get(0).setIsSelect(false);

						adapter.notifyDataSetChanged();
					} else if (newFileItem.getIconID() == R.drawable.select_all_enable) {
						// Pressing it again clears both the map and the adapter marks.
						newFileItem.setIconID(R.drawable.select_all_disable);

						dicNewFileItemIntMultiSelected.clear();
						adapter.selectAllItems(false);

						adapter.notifyDataSetChanged();
					} else {
						if (isMultiMode) {
							// The adapter reports the row's new state; unselecting any row resets
							// the select-all row's icon.
							boolean boolSelected = adapter.changeItemSelected(selectedIndex);
							NewFileItem selectedFile = currentFileList.get(selectedIndex);
							if (boolSelected) {
								dicNewFileItemIntMultiSelected.put(selectedFile, selectedIndex);
							} else {
								dicNewFileItemIntMultiSelected.remove(selectedFile);
								currentFileList.get(0).setIconID(R.drawable.select_all_disable);
							}
							adapter.notifyDataSetChanged();
						} else {
							if (lstNewFileItemError == null || currentFileList == null) {

							} else {
								NewFileItem selectedFile = null;
								// While the error list is shown, clicks read from
								// lstNewFileItemError instead of currentFileList.
								if (intFileListFromWhere < 0) {
									selectedFile = lstNewFileItemError.get(selectedIndex);
								} else {

									selectedFile = currentFileList.get(selectedIndex);
								}

								if (selectedFile == null || selectedFile.getIsShowMessage()) {
									return;
								} else {
									// Reconnects before any navigation or download so the
									// following call finds a working connection.
									recoverStatus();
								}

								if (selectedFile.isLink() && CommonCaller.getBoolShowSpecialFolder()) {
									String strTemp = selectedFile.getPath();
									String[] lstStr = strTemp.split("/");
									// A link to the remote root, or to a path with one component
									// ("/a" splits into "" and "a"), opens regular browsing with
									// both icons. Deeper links open a special folder.
									if (strTemp.equals(AppConfig.STRING_REMOTE_ROOT_PATH) || lstStr.length == 2) {
										AppConfig.isFromSpecMenu = false;
										boolShowCreateFolder = true;
										boolShowMultiSelection = true;
										isClickUnderSPFolder = false;
									} else {
										AppConfig.isFromSpecMenu = true;
										isClickUnderSPFolder = true;
									}
									boolShowMultiSelection = true;
									changeDirectory(selectedFile);
								} else if (selectedFile.isBack()) // .. folder
								{
									changeDirectoryToParent();
								} else if (selectedFile.isDirectory()) // directory
								{
									String strTemp = selectedFile.getPath();
									// Folders at the remote root or on paths containing "/sda" or
									// "/sdb" turn on both icons and leave special-folder mode.
									if (strTemp.equals(AppConfig.STRING_REMOTE_ROOT_PATH) || strTemp.contains("/sda")
											|| strTemp.contains("/sdb")) {
										boolShowCreateFolder = true;
										boolShowMultiSelection = true;
										isClickUnderSPFolder = false;
									}

									changeDirectory(selectedFile);
								} else // other files
								{
									// Files are dispatched by icon: audio and images open in-app
									// players, documents download first, and anything else goes to
									// an outside viewer.
									switch (selectedFile.getIconID()) {
									case R.drawable.file_audio:
										startFilePlayer(WiStreamMusicPlayerView.class, selectedFile.getOrdinal());
										break;

									case R.drawable.file_image:
										startFilePlayer(PhotoURLViewActivity.class, selectedFile.getOrdinal());
										break;

									case R.drawable.file_doc:
									case R.drawable.file_xls:
									case R.drawable.file_pdf:
									case R.drawable.file_ppt:
									case R.drawable.file_txt:
										isMail = false;
										playByTemp(selectedFile);
										break;

									default:
										findSystemAppToPlay(selectedFile);
										break;
									}
								}

							}
						}
					}
				}
			}
		}
	};

	/**
	 * Posted so it can be called from background threads. It also takes the adapter out of multi
	 * mode but leaves isMultiMode unchanged.
	 */
	public void showTopImageView() {
		handler.post(new Runnable() {
			public void run() {
				_imageViewOperation.setVisibility((boolShowCreateFolder) ? View.VISIBLE : View.INVISIBLE);
				imageViewMultiSelection.setVisibility((boolShowMultiSelection) ? View.VISIBLE : View.INVISIBLE);
				adapter.setMultiMode(false);
			}
		});
	}

	/**
	 * Opens the cached copy in another app by its file URI. tempFile keeps it so onResume can
	 * delete it afterwards.
	 */
	private Handler showDocHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			File root = CommonResource.getExtAppCacheDir(getPackageName());
			String localPath = root.getAbsolutePath() + "/" + mSelectedFile.getName();
			tempFile = new File(localPath);

			PackageManager packageManager = getPackageManager();
			Intent viewIntent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.parse(tempFile.toURI().toString());
			viewIntent.setDataAndType(uri, mSelectedFile.getType());
			List<ResolveInfo> list = packageManager.queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY);
			if (list.size() > 0) {
				startActivity(viewIntent);
			} else {
				CommonResource.showToast(WiStreamActivity.this, R.string.no_app_support, Toast.LENGTH_LONG);
			}
		}
	};

	/**
	 * Shares the cached copy through a chooser as a generic binary stream.
	 */
	private Handler sendMailHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			File root = CommonResource.getExtAppCacheDir(getPackageName());
			String localPath = root.getAbsolutePath() + "/" + mSelectedFile.getName();
			Intent email = new Intent(Intent.ACTION_SEND);
			email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(localPath)));
			email.setType("application/octet-stream");
			String strMessage = getString(R.string._send_email);
			startActivity(Intent.createChooser(email, strMessage));
		}
	};

	/**
	 * Does the delete on a new thread. Thumbnails stop first, then the dialog closes and back is
	 * unblocked, and the UI result is posted last.
	 */
	private Handler deleteHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					adapter.terminateGetThumbnail();
					ArrayList<NewFileItem> lstNewFileItemDeleted = new ArrayList<NewFileItem>();
					boolean isDeleted = deleteRemoteData(lstNewFileItemDeleted);

					handler.post(runnableProgressDialogDismiss);

					isCancelable = true;
					handleUiAfterDelete(isDeleted, lstNewFileItemDeleted);
				}
			}).start();
		}
	};

	/**
	 * Pops the folder just left. At the root the title becomes the app name. Otherwise row 0 is
	 * named after the new parent and the title after the new current folder: [App, music, rock]
	 * becomes [App, music], with up plus "App" and title "music". Offline mode keeps the stack and
	 * clears the title.
	 */
	private Handler showParentListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String strTemp = "";

			if (!AppConfig.isOfflineMode) {
				lstPathName.remove(lstPathName.size() - 1);

				if (isRootMenu) {
					strTemp = AppConfig.APP_NAME;
				} else {
					currentFileList.get(0).setName(AppConfig.STR_UPTO + lstPathName.get(lstPathName.size() - 2));
					strTemp = lstPathName.get(lstPathName.size() - 1);
				}
			}

			txtTitle.setText(strTemp);
			showFileList(INT_ITEM_SHOW_POSITION, currentFileList, 1);
		}
	};

	/**
	 * Reconnects to the ftp server when there is no reply or the control
	 * connection was closed (reply 421).
	 */
	private void recoverStatus() {
		String strReplyString = null;
		try {
			// Sent only as a probe; a failure is logged and the reply string decides below.
			serverManager.printWorkingDirectory();
		} catch (IOException e1) {
			Log.d("testing", "printWorkingDirectory " + e1.toString());
		}
		strReplyString = serverManager.getReplyString();

		if (strReplyString == null || strReplyString.contains("421")) {
			try {
				serverManager.connect(AppConfig.DEFAULT_SERVER_HOST, AppConfig.DEFAULT_PORT, AppConfig.DEFAULT_USERNAME, AppConfig.DEFAULT_PASSWORD);
			} catch (IOException e) {
				Log.d("testing", "getReplyString " + e.toString());
			}
		}
	}

	/**
	 * True enters multi mode icons. False also clears every adapter mark and the selection map.
	 * Both set isMultiMode and hide the operation icon inside special folders.
	 */
	private void toggleButton(boolean boolToggleInput) {
		if (boolToggleInput) {
			_imageViewOperation.setBackgroundResource(R.drawable.operation);
			imageViewMultiSelection.setBackgroundResource(R.drawable.multi_selection_enabled);
		} else {
			adapter.selectAllItems(false);
			dicNewFileItemIntMultiSelected.clear();
			_imageViewOperation.setBackgroundResource(R.drawable.config);
			imageViewMultiSelection.setBackgroundResource(R.drawable.multi_selection);
		}
		isMultiMode = boolToggleInput;
		_imageViewOperation.setVisibility(isClickUnderSPFolder ? View.INVISIBLE : View.VISIBLE);
		adapter.setMultiMode(isMultiMode);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Document copy opened in another app; set by showDocHandler and deleted on the next onResume.
	 */
	private File tempFile;

	/**
	 * When the pro dialog flag is set, shows it, resets to the root menu and returns true, and
	 * posts that work when called off the main thread. False means nothing was shown.
	 */
	private boolean showDialogWrongDevice() {
		boolean result = false;

		if (AppConfig.boolIsShowProDialog) {
			if (Looper.myLooper() != Looper.getMainLooper()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						showNotProDialog(WiStreamActivity.this);
						currentFileList = CommonResource.getRootMenu(false, strSingleSection);
						showFileList(INT_ITEM_SHOW_POSITION, currentFileList, 0);
					}
				});
			} else {
				showNotProDialog(this);
				currentFileList = CommonResource.getRootMenu(false, strSingleSection);
				showFileList(INT_ITEM_SHOW_POSITION, currentFileList, 0);
			}
			result = true;
		}

		return result;
	}

	private void showCopyExistsDialog(Context context) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(AppConfig.APP_NAME);
		alert.setMessage(R.string._messageExistsCopy);
		alert.setPositiveButton(getResources().getString(R.string._confirm), null);
		alert.show();
	}

	/**
	 * Hides the operation icon and makes row 0 a fresh up item named up plus the app name, saved
	 * so handleSelectAllItem can restore it.
	 */
	private void handleUiWhenSpecialFolder() {
		_imageViewOperation.setVisibility(View.INVISIBLE);
		newFileItemReplace = new NewFileItem(AppConfig.STR_UPTO + AppConfig.APP_NAME);
		currentFileList.set(0, newFileItemReplace);

		showFileList(_intFirstVisibleItem, currentFileList, 0);
	}

	/**
	 * Loads a relative page of the current special folder.
	 */
	public void loadSpecialPage(int intMovePageNumber) {
		new SpecialFolderGetNextBatchTask(this).execute(intMovePageNumber);
	}

	/**
	 * Owns the polling thread and turns device replies into statuses that either reload the file
	 * list or show an error row.
	 */
	private class WiConnection {
		/**
		 * Indexed by status: entry 0 for STATUS_NO_NETWORK, entry 1 for STATUS_NO_STORAGE.
		 */
		private NewFileItem[] lstErrorMessageItem = { new NewFileItem(AppConfig.STR_NOT_CONNECTED), new NewFileItem(AppConfig.STR_UNMOUNTED) };
		/**
		 * Sleep between polls by status: NO_STORAGE (1) waits 1000 ms and TOO_BIG (4) waits 3000
		 * ms.
		 */
		private int[] lstIntSleepMillis = { 1000, 1000, 3000, 1000, 3000, 3000 };
		/**
		 * Only the starting value of intLastStatus, so the first empty reply cannot repeat an
		 * earlier status.
		 */
		private final int STATUS_INIT = -1;
		private final int STATUS_NO_NETWORK = 0;
		private final int STATUS_NO_STORAGE = 1;
		private final int STATUS_NORMAL = 2;
		private final int STATUS_CHECKPRO_TIMEOUT = 3;
		private final int STATUS_TOO_BIG = 4;
		private final int STATUS_MULTIPARTITION = 5;
		private final int INT_MAX_STORAGE_SIZE = 127851712;// 122M
		private boolean boolIsContinueDetect = true;
		/**
		 * Set by stopDetect at the start of each check and cleared by startDetect; the thread
		 * idles while it is set.
		 */
		private boolean boolTakeRest = false;
		private int intSleepMillis = 1000;
		/**
		 * Status of the last change handled; an equal status with unchanged output only resumes
		 * polling.
		 */
		private int intLastStatus = STATUS_INIT;
		/**
		 * Raw reply of the previous status query; a different reply counts as a change.
		 */
		private String strLastHTML = "";
		/**
		 * Polls the device status, then sleeps intSleepMillis. While boolTakeRest is set it idles
		 * in 500 ms steps. terminateThread ends the loop after the current sleep or rest step.
		 */
		private Thread threadHttp = new Thread(new Runnable() {
			@Override
			public void run() {
				while (boolIsContinueDetect) {
					// The check pauses polling and, in most outcomes, resumes it, so the loop
					// idles until a result is handled.
					detectRemoteStatus("***threadHttp***");

					SystemClock.sleep(intSleepMillis);

					while (boolTakeRest && boolIsContinueDetect) {
						SystemClock.sleep(500);
					}
				}
			}
		});

		public WiConnection() {
			// Error rows are flagged as message rows of type 99, so item clicks ignore them.
			for (NewFileItem item : lstErrorMessageItem) {
				item.setIsShowMessage(true);
				item.setItemType(99);
			}

		}

		public void terminateThread() {
			boolIsContinueDetect = false;
		}

		public void stopDetect() {
			boolTakeRest = true;
		}

		public void startDetect() {
			boolTakeRest = false;
		}

		/**
		 * Called only on the first onResume, because a Thread cannot be started twice.
		 */
		public void startWiStorageThread() {
			threadHttp.start();
		}

		public void detectRemoteStatus() {
			detectRemoteStatus("==== OutSide ====");
		}

		/**
		 * Synchronized on this object so the polling thread and the main thread never check at
		 * once. Polling pauses first. Only hosts that contain the compared prefix are queried; any
		 * other host counts as normal and unchanged.
		 */
		public void detectRemoteStatus(String str) {
			boolean changed = false;
			synchronized (this) {
				stopDetect();

				if (AppConfig.DEFAULT_HTTPPATH.contains(AppConfig.STR_COMPARE_IP_PREFIX)) {
					String strURL = AppConfig.DEFAULT_HTTPPATH + "/MOUNT.READ.chipsipcmd";

					HttpCommand httpCommand = new HttpCommand();

					int intTimeout = CommonCaller.getIntTimeout();
					String strHTML = httpCommand.command(strURL, intTimeout);
					int intCurrentStatus = parseStatus(strHTML, httpCommand.isLoadComplete(), intTimeout);

					if (!strLastHTML.equals(strHTML))
						changed = true;

					strLastHTML = strHTML;

					handleDetectResult(intCurrentStatus, changed);
				} else {
					handleDetectResult(STATUS_NORMAL, false);
				}
			}
		}

		/**
		 * Maps the status reply to a status. A null reply means no network. An empty reply means
		 * no network after a short timeout, an incomplete load or when no status exists yet, and
		 * otherwise repeats the last status. A reply exactly as long as an empty html body means
		 * no storage.
		 */
		private int parseStatus(String strHTML, boolean boolLoadComplete, int intTimeout) {
			int intSdaNum = 0;
			int intSdbNum = 0;

			if (strHTML == null) {
				return STATUS_NO_NETWORK;
			} else {
				if (strHTML.length() == 0) {
					if (intTimeout < 1000) {
						return STATUS_NO_NETWORK;
					} else if (!boolLoadComplete) {
						return STATUS_NO_NETWORK;
					} else if (intLastStatus == STATUS_INIT) {
						return STATUS_NO_NETWORK;
					} else {
						return intLastStatus;
					}
				} else {
					String strSpaceHTML = null;

					if (strHTML.length() != "<html></html>".length()) {
						int intMainStartIndex = "<html>".length();
						int intMainEndIndex = strHTML.length() - "</html>".length();
						// The body is split on line breaks and duplicate lines are dropped before
						// counting.
						String[] lstStrHTML = strHTML.substring(intMainStartIndex, intMainEndIndex).split("<br>");
						ArrayList<String> lstStrRemoteFolder = new ArrayList<String>();
						for (String strTemp : lstStrHTML) {
							if (!lstStrRemoteFolder.contains(strTemp)) {
								lstStrRemoteFolder.add(strTemp);
							}
						}

						// A line with both "sda" and "sdb" counts toward both totals.
						for (String strTemp : lstStrRemoteFolder) {
							if (strTemp.contains("sda")) {
								intSdaNum++;
							}

							if (strTemp.contains("sdb")) {
								intSdbNum++;
							}
						}

						CommonResource.IntSdaNum = intSdaNum;
						CommonResource.IntSdbNum = intSdbNum;
						CommonResource.lstStrRemoteFolder = lstStrRemoteFolder;

						// More than one matching line means several partitions: "<html>x sda1<br>y
						// sdb1</html>" counts 1 plus 1, so it returns STATUS_MULTIPARTITION
						// without querying free space.
						if (intSdaNum + intSdbNum > 1) {
							return STATUS_MULTIPARTITION;
						}

						strSpaceHTML = AppConfig.DEFAULT_HTTPPATH + "/FREE_SPACE.READ.chipsipcmd";

						HttpCommand httpCommand = new HttpCommand();

						strSpaceHTML = httpCommand.command(strSpaceHTML, CommonCaller.getIntTimeout());

						int intStartIndex = "<html>".length();
						int intEndIndex = strSpaceHTML.length() - "</html>".length();

						// A reply shorter than the html wrapper means no storage.
						if (intEndIndex < intStartIndex) {
							return STATUS_NO_STORAGE;
						}

						lstStrHTML = strSpaceHTML.substring(intStartIndex, intEndIndex).split("<br>");
						if (lstStrHTML.length < 3) {
							return STATUS_NO_STORAGE;
						}

						// The third line is read as whitespace-separated tokens; the second is the
						// size and the fifth the section. For "a 1000 b c /p/q" the size is 1000
						// and the section "q".
						String strLine = lstStrHTML[2];

						Scanner reader = new Scanner(strLine);
						reader.next();
						String strNumber = reader.next();
						reader.next();
						reader.next();
						String strSection = reader.next();
						int intSize = Integer.parseInt(strNumber);
						reader.close();

						strSingleSection = strSection.substring(strSection.lastIndexOf("/") + 1);

						CommonResource.strSingleSection = strSingleSection;

						// The size is compared with INT_MAX_STORAGE_SIZE; a larger value gives
						// TOO_BIG, which is still a usable status.
						return (intSize > INT_MAX_STORAGE_SIZE) ? STATUS_TOO_BIG : STATUS_NORMAL;
					} else {
						return STATUS_NO_STORAGE;
					}

				}
			}
		}

		/**
		 * The sleep interval is looked up by status, so lstIntSleepMillis needs one entry for each
		 * status from 0 to 5. STATUS_INIT (-1) must never reach here. A repeated status with
		 * unchanged device output only resumes polling.
		 */
		private void handleDetectResult(int intStatus, boolean isUpdate) {
			this.intSleepMillis = lstIntSleepMillis[intStatus];

			if (intStatus == intLastStatus && !isUpdate) {
				startDetect();
			} else {
				intLastStatus = intStatus;

				// On the queried host every change runs authentication, and a shown wrong-device
				// dialog ends the handling there.
				if (AppConfig.DEFAULT_HTTPPATH.contains(AppConfig.STR_COMPARE_IP_PREFIX)) {
					FactoryCenter.getAuthentication().execute();

					if (showDialogWrongDevice()) {
						return;
					}
				}

				// A usable status reloads the file list when the device output changed, or when it
				// differs from the usable status shown (e.g. NORMAL and TOO_BIG, same mount list).
				if (isNormal(intStatus)) {
					backToGetFileList(intStatus, isUpdate || !boolIsNeedToRestore);
				} else {
					// Unusable status: the scroll listener is detached, browsing returns to the
					// root and the gate closes. The server manager is disconnected, or created
					// when missing, before the error row is shown.
					listServerFile.setOnScrollListener(null);
					isRootMenu = true;
					boolIsNeedToRestore = true;
					boolCanGetDataFromRemote = false;
					isClickUnderSPFolder = false;
					CommonCaller.setBoolDeviceAlive(false);

					try {
						if (serverManager != null) {
							serverManager.disconnect();
						} else {
							CommonResource.setServerManager(new FTPServer());
							serverManager = CommonResource.getServerManager();
						}
					} catch (IOException e) {
						Log.d("MARKLIN", e.toString());
					}
					showErrorMessage(intStatus);
				}
			}
		}

		/**
		 * Normal, too-big and multi-partition all keep the file list usable.
		 */
		private boolean isNormal(int intStatus) {
			return intStatus == STATUS_NORMAL || intStatus == STATUS_TOO_BIG || intStatus == STATUS_MULTIPARTITION;
		}

		/**
		 * Replaces the list with one error row and hides both icons. Statuses 0, 1 and 3 reach
		 * here, and timeout 3 reuses the no-network row, so the rows used are 0, 1 and 0.
		 */
		private void showErrorMessage(int intStatus) {
			boolShowCreateFolder = false;
			boolShowMultiSelection = false;
			dicNewFileItemIntMultiSelected.clear();
			showTopImageView();

			lstNewFileItemError.clear();

			int i = intStatus;
			if (i == STATUS_CHECKPRO_TIMEOUT) {
				i = STATUS_NO_NETWORK;
			}
			lstNewFileItemError.add(lstErrorMessageItem[i]);
			updateFileListHandler.sendEmptyMessage(0);
		}

		private void backToGetFileList(int intStatus, boolean isUpdate) {
			// Special folders are offered only for STATUS_NORMAL.
			CommonCaller.changeBoolShowSpecialFolder(intStatus != STATUS_TOO_BIG && intStatus != STATUS_MULTIPARTITION);

			if (intStatus == STATUS_MULTIPARTITION) {
				CommonCaller.changeBoolShowMultiPartition(true);
				AppConfig.STRING_REMOTE_ROOT_PATH = AppConfig.ORI_REMOTE_ROOT_PATH;
			} else {
				CommonCaller.changeBoolShowMultiPartition(false);
				AppConfig.STRING_REMOTE_ROOT_PATH = AppConfig.SETTING_REMOTE_ROOT_PATH;
			}
			// The root path is chosen by partition mode and pushed to the server manager before
			// any reconnect.
			serverManager.setRootPath(AppConfig.STRING_REMOTE_ROOT_PATH);

			listServerFile.setOnScrollListener(onScrollListener);

			// Any other host gets pro features, no special folders and the multi-partition root.
			if (!AppConfig.DEFAULT_HTTPPATH.contains(AppConfig.STR_COMPARE_IP_PREFIX)) {
				AppConfig.boolIsPro = true;
				CommonCaller.changeBoolShowSpecialFolder(false);
				CommonCaller.changeBoolShowMultiPartition(true);
				AppConfig.STRING_REMOTE_ROOT_PATH = AppConfig.ORI_REMOTE_ROOT_PATH;
				serverManager.setRootPath(AppConfig.STRING_REMOTE_ROOT_PATH);
			}

			// Browsing returns to the root with the gate closed; a reconnect opens it again.
			isRootMenu = true;
			boolIsNeedToRestore = true;
			boolCanGetDataFromRemote = false;
			isClickUnderSPFolder = false;
			boolShowCreateFolder = false;
			boolShowMultiSelection = false;
			dicNewFileItemIntMultiSelected.clear();
			showTopImageView();

			handleWhenNoAuthentication(isUpdate);
		}

		/**
		 * Always resets the server connection.
		 */
		private void handleWhenPassAuthentication() {
			resetServerResource();
		}

		/**
		 * Without a change polling simply resumes; a change resets the connection, which
		 * reconnects and reloads.
		 */
		private void handleWhenNoAuthentication(boolean isUpdate) {
			if (!isUpdate) {
				startDetect();
			} else {
				resetServerResource();
			}
		}

		/**
		 * Marks the device alive, disconnects the file server and the transfer manager, then
		 * starts ConnectServerTask. The task is created on the main thread, and a post is used
		 * when called from the polling thread.
		 */
		private void resetServerResource() {
			CommonCaller.setBoolDeviceAlive(true);
			try {
				if (serverManager != null) {
					serverManager.disconnect();
				} else {
					CommonResource.setServerManager(new FTPServer());
					serverManager = CommonResource.getServerManager();
					serverManager.disconnect();
				}

				if (CommonResource.transManager != null) {
					CommonResource.transManager.disconnect();
				}

			} catch (IOException e) {
				Log.d("testest", e.toString());
			}

			if (Looper.myLooper() != Looper.getMainLooper()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						new ConnectServerTask().execute();
					}
				});
			} else {
				new ConnectServerTask().execute();
			}
		}

		/**
		 * Created when the activity builds WiConnection, so it runs on the main thread. It marks
		 * any running copy task as ERROR, shows the error list with status -1 so clicks read it,
		 * and resumes polling.
		 */
		private Handler updateFileListHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				SixTransTask copyTransTask = TransferStatusActivity.copyTransTask;
				if (copyTransTask != null) {
					copyTransTask.state = SixTask.SixTaskState.ERROR;
				}
				txtTitle.setText(AppConfig.APP_NAME);
				showFileList(INT_ITEM_SHOW_POSITION, lstNewFileItemError, -1);
				startDetect();
			}
		};
	}

	/**
	 * Clears each row's picture flag so thumbnails are fetched again after rows shift.
	 */
	private void resetForThumbnail() {
		for (NewFileItem item : currentFileList) {
			item.boolGetPicture = false;
		}
	}
}
