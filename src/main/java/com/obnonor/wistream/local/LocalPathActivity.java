/*
 * Folder picker screen: the user walks folders from root via CollectionManager.getFolderList, and
 * the confirm button returns the folder currently shown. The boolDownload and boolDownloadSdCard
 * extras pick the title and labels, and the SD card mode roots browsing at /mnt/. Back rows and
 * the back key climb toward root but never above it. Confirm returns INT_CODE_MOVEPATH_LOCAL with
 * a "path" extra; cancel returns 330 with no data.
 */
package com.obnonor.wistream.local;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mileren.data_reader.R;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.file.FileItemListAdapter;
import com.obnonor.wistream.file.NewFileItem;

import java.io.File;
import java.util.ArrayList;

public class LocalPathActivity extends Activity {
	/**
	 * Passed to setSelection so every refresh scrolls to the first row.
	 */
	private final int NO_SPEC_POSITION = 0;
	private CollectionManager collectionManager;
	/**
	 * currentFile is the folder shown; root is the limit for climbing back.
	 */
	private File currentFile,  root = new File(Environment.getExternalStorageDirectory(),"WiFiDataReader");
	/**
	 * Item clicks index straight into this list, so it must match the adapter's rows.
	 */
	private ArrayList<NewFileItem>currentFileList;
	private ListView localFileListView;
	private FileItemListAdapter adapter = null;
	private Button btnUpload, btnCancel;
	private String selectedPath = null;
	private NewFileItem currentItem;
	private boolean boolDownload = false;
	private boolean isDownloadToSdCard = false;
	private TextView txtTitle;
	private ProgressDialog progressDialog;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		boolDownload = getIntent().getBooleanExtra("boolDownload", false);
		isDownloadToSdCard = getIntent().getBooleanExtra("boolDownloadSdCard", false);
		setContentView(R.layout.select_path);
		txtTitle = (TextView) findViewById(R.id.txtlocatTitle);
		// When both extras are true, the later setText wins and the choose-folder title shows.
		if(boolDownload) 
			txtTitle.setText(AppConfig.STR_COLLECTION);
		if(isDownloadToSdCard)
			txtTitle.setText(R.string.main_title_choose_folder);
		btnUpload = (Button) findViewById(R.id.btnUpload);
		btnUpload.setOnClickListener(moveClick);
		TextView  textView = (TextView)findViewById(R.id.selectPathTextView);
		if(boolDownload || isDownloadToSdCard)
		{
			btnUpload.setText(R.string._confirm);
			textView.setText(R.string._choose_download_loaction);
		}
		else
		{
			btnUpload.setText(R.string.move);
			textView.setText(R.string._choose_move_loaction);
		}

		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(cancelClick);

		localFileListView = (ListView) findViewById(R.id.lvFolder);
		adapter = new FileItemListAdapter(this, localFileListView);
		localFileListView.setAdapter(adapter);
		localFileListView.setOnItemClickListener(itemClickEvent);
		registerForContextMenu(localFileListView);
		collectionManager = new CollectionManager();
		if(isDownloadToSdCard)
		{
			// The manager gets the same root so its parent-row and name-filter checks match this
			// screen's limit.
			root = new File("/mnt/");
			collectionManager.setRootPath(root);
		}
		// Listing is left to onResume, which runs after onCreate.
		currentFile = root;

	}

	@Override
	protected void onResume() {
		super.onResume();
        // Refreshed on every resume, so folder changes made while away appear.
        showFileList(NO_SPEC_POSITION);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// At root the key is still consumed, so back does not close the screen; the user
			// leaves with confirm or cancel.
			if (!currentFile.equals(root)) {
				currentFile = currentFile.getParentFile();
				showFileList(NO_SPEC_POSITION);
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * Rebuilds rows for currentFile; at root the title shows the mode's text, elsewhere the folder
	 * name.
	 */
	private void showFileList(int intPosition) {
		
		currentFileList = collectionManager
				.getFolderList(currentFile);
		if(currentFile.getPath().equals(root.getPath()) == true)
		{
			if(boolDownload)
				txtTitle.setText(AppConfig.STR_COLLECTION);
			if(isDownloadToSdCard)
				txtTitle.setText(R.string.main_title_choose_folder);
		}
		else
		{
			txtTitle.setText(currentFile.getName());
		}
		
		
		adapter.setListItems(currentFileList);
		adapter.notifyDataSetChanged();
		localFileListView.setTextFilterEnabled(true);
		localFileListView.setSelection(intPosition);

		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	

	
	View.OnClickListener moveClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			Intent intent = new Intent();
			// The folder being viewed is returned, not a tapped row.
			intent.putExtra("path", currentFile.getPath());
			LocalPathActivity.this
					.setResult(
							AppConfig.INT_CODE_MOVEPATH_LOCAL,
							intent);
			finish();

		}
	};

	View.OnClickListener cancelClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			LocalPathActivity.this.setResult(330);
			finish();

		}
	};

	AdapterView.OnItemClickListener itemClickEvent = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int selectionIndex,
				long id) {			
			// Below root, row 0 is the parent entry that getFolderList put first.
			NewFileItem newFileItem = currentFileList.get(selectionIndex);
			// A back row tapped at root does nothing.
			if (newFileItem.isBack() && !currentFile.equals(root)) {

				currentFile = currentFile.getParentFile();
				showFileList(NO_SPEC_POSITION);

			} else if (newFileItem.isDirectory()) {

				currentFile = newFileItem.getFile();
				showFileList(NO_SPEC_POSITION);

			}
		}
	};

}
