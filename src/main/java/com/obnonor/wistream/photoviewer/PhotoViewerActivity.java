/*
 * Pages through the local image list from CommonResource, loading each page from a file path. The
 * constructor fetches the list. onCreate installs a file adapter and reopens the page saved in
 * AppConfig.imgIndex. Page changes inside the list's range post the file name to a Handler that
 * shows it. The grid icon opens GridViewActivity without a remote flag, and a result code of 13579
 * jumps to the picked image. Pages start at 1 while list indexes start at 0.
 */
package com.obnonor.wistream.photoviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mileren.data_reader.R;
import com.obnonor.reader.widget.PageReader;
import com.obnonor.reader.widget.adapter.ImageFileAdapter;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.commonresource.CommonResource;
import com.obnonor.wistream.file.NewFileItem;
import com.obnonor.wistream.gridview.GridViewActivity;

import java.io.File;
import java.util.ArrayList;

public class PhotoViewerActivity extends Activity {
	PageReader mPageReader;
	TextView txtImageName,txtImageInfo,txtPageCount;
	ArrayList<NewFileItem> fileList = null;
	LinearLayout linearLayout = null;
	String name;
	Handler handler;
	ImageView imgGrid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_view);
		
		linearLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		
		mPageReader = (PageReader) findViewById(R.id.pageReader1);
		MyAdapter adapter = new MyAdapter(this);
		mPageReader.setAdapter(adapter);
		txtPageCount = (TextView) findViewById(R.id.txtPageCount);
		mPageReader.setEventListener(listener);
		mPageReader.setUseDarkSpinner(false);
		// Reopens the 1-based page that onPageChanged last saved.
		mPageReader.setPage(AppConfig.imgIndex);
		
		
		imgGrid = (ImageView) findViewById(R.id.imgGridView);
		imgGrid.setOnClickListener(gridClick);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The grid's index starts at 0 and adding one gives the page: index 0 becomes page 1. A
		// missing extra opens page 2.
		if (resultCode == 13579) {
			int newIndex = data.getIntExtra("newIndex", 1);
			newIndex += 1;
			mPageReader.setPage(newIndex);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mPageReader.refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPageReader.recycleBitmap();
	}
	
	PageReader.PageReaderEventListener listener = new PageReader.PageReaderEventListener() {

		public void onPageChanged(int page) {
			// pages are 1-based; ignore pages outside the file list
			if (page-1 < 0 || page > fileList.size())
				;
			else{
				Log.d("Page", String.valueOf(page));
				
				Bundle b = new Bundle();
				b.putString("name", fileList.get(page-1).getName());
				b.putString("info", fileList.get(page-1).getSize()+","+fileList.get(page-1).getDate());
				// Unlike the remote viewer, the bundle's "page" here keeps the 1-based page
				// number.
				b.putInt("page", page);

				Message m = new Message();
				m.setData(b);
				myHandler.sendMessage(m);
				// Saved as the 1-based page itself, so page 5 stores 5.
				AppConfig.imgIndex = page;
			}
		}

		public void onPageError(int page, int message) {
		}

		public void onPageChanging() {
		}

		public void onReadingDirectionChanged(int direction) {
		}

	};

	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			
			txtPageCount.setText(String.valueOf(bundle.getString("name")));

			super.handleMessage(msg);
		}
	};
	
	private class MyAdapter extends ImageFileAdapter {
		
		public MyAdapter(Context context) {
			super(context);
			// Calls execute with null on the adapter as soon as it is built, before it is set on
			// the reader.
			this.execute(null);
		}

		@Override
		public int getPageCount() {
			return fileList.size();
		}

		@Override
		protected File getDataInBackground(int page) {
			// Page 1 maps to index 0. A page outside 1..size makes fileList.get throw, and a null
			// path makes the File constructor throw.
			int mappingPage = page - 1;
			String path = fileList.get(mappingPage).getPath();
			return new File(path);
		}
	};

	View.OnClickListener gridClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(PhotoViewerActivity.this, GridViewActivity.class);
			// Without the "isRemote" extra the grid is opened in its default mode.
			startActivityForResult(intent, 2468);
		}
	};

	public PhotoViewerActivity() {
		super();
		// The list is fetched before onCreate, so getPageCount can read it as soon as the adapter
		// is created.
		fileList = CommonResource.getLocalImageList();
	};
	
	
}
