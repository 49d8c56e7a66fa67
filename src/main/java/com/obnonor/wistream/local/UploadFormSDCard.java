/*
 * An Android activity that lets the user browse local storage under /mnt/, pick files and hand
 * their absolute paths plus a remote target folder back to the calling activity through setResult.
 * CollectionManager lists the current folder and FileItemListAdapter shows it. uploadFileList
 * keeps the selections across folder changes, and showFileList marks them as selected again
 * whenever a folder is shown. Multi-select mode puts a select-all row at position 0 in place of
 * the up row, and handleSelectAllItem saves the replaced row so it can be put back. The remote
 * folder either comes from ChooseLocationActicity, whose result finishes this activity at once, or
 * is read from the folder button's label.
 */
package com.obnonor.wistream.local;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obraro.common.util.CommonCaller;
import com.mileren.data_reader.R;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.commonresource.CommonResource;
import com.obnonor.wistream.file.FileItemListAdapter;
import com.obnonor.wistream.file.NewFileItem;
import com.obnonor.wistream.remote.ChooseLocationActicity;
import com.obnonor.wistream.remote.ftp.FTPServer;
import com.obnonor.wistream.remote.webdav.WebDavServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class UploadFormSDCard extends Activity {

	ListView localFileListView;
	TextView txtTitle;
	Button btnUpload;
	Button btnCancel;
	Button btnFolder;
	CollectionManager collectionManager;
	ArrayList<NewFileItem> currentFileList;
	File currentFile;
	/**
	 * Position passed to showFileList, so each folder opens scrolled to its first row.
	 */
	private final int NO_SPEC_POSITION = 0x00;
	/**
	 * Browsing root: going up stops here, and its title is shown as _smart_device.
	 */
	final File root = new File("/mnt/");
	FileItemListAdapter adapter = null;
	String selectedPath = null;
	/**
	 * Files queued for upload, kept across folder changes; showFileList matches them against each
	 * new listing with contains/indexOf, so this relies on NewFileItem equality.
	 */
	ArrayList<NewFileItem> uploadFileList = new ArrayList<NewFileItem>();
	ImageView imgViewMultiSelection = null;
	/**
	 * True while the select-all row sits at position 0 and clicks on files toggle selection.
	 */
	private boolean boolMultiMode = false;
	/**
	 * Row displaced by the select-all row, put back when multi mode ends; null when the select-all
	 * row was inserted rather than swapped in.
	 */
	NewFileItem newFileItemReplace = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdcard_file_list);

		imgViewMultiSelection = (ImageView) findViewById(R.id.multiSelection);
		imgViewMultiSelection.setOnClickListener(onClickListenerMultiSelection);

		txtTitle = (TextView) findViewById(R.id.txtSDTitle);
		btnUpload = (Button) findViewById(R.id.btnSDUpload);
		btnUpload.setOnClickListener(uploadClick);
		// Upload starts disabled when CommonCaller reports that multiple partitions are shown.
		btnUpload.setEnabled(!CommonCaller.getBoolShowMultiPartition());

		btnCancel = (Button) findViewById(R.id.btnSDCancel);
		btnCancel.setOnClickListener(cancelClick);

		btnFolder = (Button) findViewById(R.id.btnChangeFolder);
		btnFolder.setOnClickListener(folderClick);

		localFileListView = (ListView) findViewById(R.id.lvSDFolder);
		localFileListView.setOnItemClickListener(itemClickEvent);
		localFileListView.setOnScrollListener(onScrollListener);

		adapter = new FileItemListAdapter(this, localFileListView);
		localFileListView.setAdapter(adapter);

		registerForContextMenu(localFileListView);
		collectionManager = new CollectionManager();
		collectionManager.setRootPath(root);
		currentFile = root;

		showFileList(NO_SPEC_POSITION);
	}

	View.OnClickListener uploadClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Creates the shared server manager once, WebDAV or FTP according to AppConfig, and
			// connects with the default host and credentials; an existing manager is connected
			// again. A failed connect is only printed, and the result is still returned below.
			if (CommonResource.mTempServerManager == null) {
				if (AppConfig.isWebdav) {
					CommonResource.mTempServerManager = new WebDavServer();
				} else {
					CommonResource.mTempServerManager = new FTPServer();
				}
				try {
					CommonResource.mTempServerManager.connect(
							AppConfig.DEFAULT_SERVER_HOST,
							AppConfig.DEFAULT_PORT,
							AppConfig.DEFAULT_USERNAME,
							AppConfig.DEFAULT_PASSWORD);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				try {
					CommonResource.mTempServerManager.connect(
							AppConfig.DEFAULT_SERVER_HOST,
							AppConfig.DEFAULT_PORT,
							AppConfig.DEFAULT_USERNAME,
							AppConfig.DEFAULT_PASSWORD);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (uploadFileList.size() > 0) {
				String[] pathList = new String[uploadFileList.size()];
				for (int i = 0; i < uploadFileList.size(); i++) {
					pathList[i] = uploadFileList.get(i).getFile()
							.getAbsolutePath();
				}
				Intent intent = new Intent();
				intent.putExtra("path", pathList);

				String strName = getString(R.string.choose_target_folder);

				// If the folder button still shows its default label, no folder was picked, so the
				// target is "/" plus CommonResource.strSingleSection; otherwise the button's label
				// is used as the remote path.
				if (btnFolder.getText().equals(strName)) {
					intent.putExtra("remotepath", "/"
							+ CommonResource.strSingleSection);
				} else {
					intent.putExtra("remotepath", btnFolder
							.getText());
				}
				setResult(AppConfig.INT_CODE_UPLOAD_SDCARD, intent);
				finish();
			} else {
				Toast.makeText(UploadFormSDCard.this,
						AppConfig.STR_NO_FILE_SELECTED, Toast.LENGTH_LONG)
						.show();
			}
		}
	};

	View.OnClickListener cancelClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Result code 330 with no data; the caller gets no paths.
			setResult(330);
			finish();
		}
	};

	View.OnClickListener folderClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A target folder can be picked only once at least one file is selected;
			// onActivityResult handles the answer.
			if (uploadFileList.size() > 0) {
				Intent intent = new Intent(UploadFormSDCard.this,
						ChooseLocationActicity.class);
				intent.putExtra("isFromSD", true);

				startActivityForResult(intent, AppConfig.INT_CODE_UPLOAD_SDCARD);
			} else {
				Toast.makeText(UploadFormSDCard.this,
						AppConfig.STR_NO_FILE_SELECTED, Toast.LENGTH_LONG)
						.show();
			}
		}
	};

	View.OnClickListener onClickListenerMultiSelection = new View.OnClickListener() {
		public void onClick(View v) {
			// The icon is picked from the mode that is ending, because the flag flips only after
			// handleSelectAllItem, which also reads the old value.
			imgViewMultiSelection
					.setBackgroundResource(boolMultiMode ? R.drawable.multi_selection
							: R.drawable.multi_selection_enabled);

			handleSelectAllItem();
			boolMultiMode = !boolMultiMode;
			adapter.setBoolMultiMode(boolMultiMode);

			// Leaving multi mode drops every selection, not only the check marks.
			if (!boolMultiMode) {
				adapter.selectAllItems(false);
				uploadFileList.clear();
			}
			adapter.notifyDataSetChanged();
		}
	};

	AdapterView.OnItemClickListener itemClickEvent = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			NewFileItem newFileItem = currentFileList.get(position);

			// Clicking the select-all row while it is off queues every other row in this listing,
			// skipping the row itself and items already queued.
			if (newFileItem.getIconID() == R.drawable.select_all_disable) {
				newFileItem
						.setIconID(R.drawable.select_all_enable);
				adapter.selectAllItems(true);
				for (NewFileItem newFileItemTemp : currentFileList) {
					if (newFileItem == newFileItemTemp
							|| uploadFileList
									.contains(newFileItemTemp)) {
						continue;
					}
					uploadFileList.add(newFileItemTemp);
				}

				adapter.notifyDataSetChanged();
			} else if (newFileItem.getIconID() == R.drawable.select_all_enable) {
				newFileItem
						.setIconID(R.drawable.select_all_disable);
				uploadFileList.clear();
				adapter.selectAllItems(false);
				adapter.notifyDataSetChanged();
			} else {
				// In multi mode the up row does nothing. Outside it, the view goes up only when
				// nothing is selected and not at root; otherwise the click falls through and the
				// up row is handled like any other item.
				if (newFileItem.isBack()) {
					if (boolMultiMode) {
						return;
					}
					// go up only when nothing is selected and not at the root
					if (uploadFileList.size() == 0 && !currentFile.equals(root)) {
						currentFile = currentFile.getParentFile();
						showFileList(NO_SPEC_POSITION);
						return;
					}
				}

				if (boolMultiMode) {
					if (newFileItem.isSelect()) {
						newFileItem.setIsSelect(false);
						uploadFileList.remove(newFileItem);

						// Deselecting any item turns the select-all row back off, which expects
						// position 0 to hold that row in multi mode.
						currentFileList
								.get(0)
								.setIconID(
										R.drawable.select_all_disable);
					} else {
						newFileItem.setIsSelect(true);
						uploadFileList.add(newFileItem);
					}

					adapter.notifyDataSetChanged();
				} else {
					// Outside multi mode a folder is opened, while a file is toggled and the view
					// then switches into multi mode, keeping the existing selection.
					if (newFileItem.isDirectory()) {
						currentFile = newFileItem.getFile();
						showFileList(NO_SPEC_POSITION);
					} else {
						if (newFileItem.isSelect()) {
							newFileItem.setIsSelect(false);
							uploadFileList.remove(newFileItem);
						} else {
							newFileItem.setIsSelect(true);
							uploadFileList.add(newFileItem);
						}

						handleSelectAllItem();
						boolMultiMode = true;
						imgViewMultiSelection
								.setBackgroundResource(R.drawable.multi_selection_enabled);
						adapter.setBoolMultiMode(boolMultiMode);

						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	/**
	 * Fixes position 0 for the mode that is about to end, so callers must call this before
	 * flipping boolMultiMode. Example: in a subfolder the list is [up, a, b]. Entering gives
	 * [selectAll, a, b] and saves up; leaving gives [up, a, b] again. When the first row is not
	 * the up row (icon wi_upto), or the list is empty, select-all is inserted and later removed
	 * instead.
	 */
	private void handleSelectAllItem() {
		String strSelectAll = getString(R.string._select_all);
		NewFileItem newFileItem = new NewFileItem(strSelectAll);
		newFileItem.setIconID(R.drawable.select_all_disable);

		if (boolMultiMode) {
			if (newFileItemReplace == null) {
				currentFileList.remove(0);
			} else {
				currentFileList.set(0, newFileItemReplace);
			}
		} else {
			boolean boolAppend;
			if (currentFileList.size() == 0
					|| (currentFileList.get(0).getIconID() != R.drawable.wi_upto)) {
				boolAppend = true;
			} else {
				boolAppend = false;
			}

			if (boolAppend) {
				currentFileList.add(0, newFileItem);
				newFileItemReplace = null;
			} else {
				newFileItemReplace = currentFileList.set(0, newFileItem);
			}
		}

		adapter.setListItems(currentFileList);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);

		switch (resultCode) {
		// A result code of 99438 carries the chosen remote folder under "path". The selected local
		// paths are sent back with it and the activity finishes; any other code leaves the
		// activity open.
		case 99438:
			String remotePath = intent.getStringExtra("path");

			String[] pathList = new String[uploadFileList.size()];
			for (int i = 0; i < uploadFileList.size(); i++) {
				pathList[i] = uploadFileList.get(i).getFile()
						.getAbsolutePath();
			}
			Intent sdcardIntent = new Intent();
			sdcardIntent.putExtra("path", pathList);
			sdcardIntent.putExtra("remotepath", remotePath);
			setResult(AppConfig.INT_CODE_UPLOAD_SDCARD, sdcardIntent);
			finish();
			return;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Reloads the listing for currentFile, which replaces currentFileList and with it any row
	 * swapped in by handleSelectAllItem.
	 */
	private void showFileList(int position) {

		currentFileList = collectionManager.getFileList(currentFile);

		if (currentFile.equals(root)) {
			txtTitle.setText(R.string._smart_device);
		} else {
			txtTitle.setText( currentFile.getName());
		}

		// One level below root, the first row (expected to be the up row) gets the root's title as
		// its label.
		if (root.equals(currentFile.getParentFile())) {
			NewFileItem item = currentFileList.get(0);
			item.setName(getString(R.string._smart_device));
		}

		// Queued items from earlier visits are marked on the fresh row objects, so selections
		// survive moving between folders.
		Iterator<NewFileItem> files = uploadFileList.iterator();
		NewFileItem queuedItem;
		while (files.hasNext()) {
			queuedItem = files.next();
			if (currentFileList.contains(queuedItem)) {
				NewFileItem shownItem = currentFileList.get(currentFileList
						.indexOf(queuedItem));
				shownItem.setIsSelect(true);
			}
		}

		adapter.setListItems(currentFileList);
		adapter.notifyDataSetChanged();
		localFileListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		localFileListView.setTextFilterEnabled(true);
		localFileListView.setSelection(position);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back ends multi mode first, with the same steps as the toggle button, clearing all
		// selections; otherwise it goes up one folder. At root in normal mode Back returns true
		// and does nothing, so it does not close the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (boolMultiMode) {

				handleSelectAllItem();
				boolMultiMode = !boolMultiMode;
				adapter.setBoolMultiMode(boolMultiMode);

				if (!boolMultiMode) {
					adapter.selectAllItems(false);
					uploadFileList.clear();
				}
				adapter.notifyDataSetChanged();
			} else if (!currentFile.equals(root)) {
				currentFile = currentFile.getParentFile();
				showFileList(NO_SPEC_POSITION);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Last first-visible row index; the adapter gets it only once scrolling stops.
	 */
	private int intFirstVisibleItem = 0;
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			intFirstVisibleItem = firstVisibleItem;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				adapter.setPosition(intFirstVisibleItem);
			}
		}

	};
}
