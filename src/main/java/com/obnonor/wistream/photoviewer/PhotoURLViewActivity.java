/*
 * Pages through the remote image list from CommonResource, loading each page from its image's HTTP
 * path. The constructor fetches the list. onCreate installs an adapter over it and reopens the
 * page saved in AppConfig.imgIndex. Page changes go through a Handler that shows the current file
 * name. The grid icon opens GridViewActivity in remote mode, and a result code of 13579 jumps to
 * the picked image. PageReader pages start at 1 and list indexes at 0, so each lookup subtracts
 * one.
 */
package com.obnonor.wistream.photoviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mileren.data_reader.R;
import com.obnonor.reader.widget.PageReader;
import com.obnonor.reader.widget.adapter.ImageUrlAdapter;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.commonresource.CommonResource;
import com.obnonor.wistream.file.NewFileItem;
import com.obnonor.wistream.gridview.GridViewActivity;

import java.util.ArrayList;

public class PhotoURLViewActivity extends Activity {
	PageReader mPageReader;
	TextView txtImageName,txtImageInfo,txtPageCount;
	ArrayList<NewFileItem> fileList = null;
	FrameLayout frameLayout;
	AnimationDrawable rocketAnimation;
	String name;
	int index;
	ImageView imgGrid;
	static final String TAG = "MARKLIN";
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.photo_view);
		
		mPageReader = (PageReader) findViewById(R.id.pageReader1);
		MyURLAdapter adapter = new MyURLAdapter(this);
		mPageReader.setAdapter(adapter);
		txtPageCount = (TextView) findViewById(R.id.txtPageCount);
		mPageReader.setEventListener(listener);
		mPageReader.setUseDarkSpinner(false);
		// AppConfig.imgIndex holds a 1-based page that is shared with PhotoViewerActivity and
		// rewritten by onPageChanged.
		mPageReader.setPage(AppConfig.imgIndex);
		
		
		imgGrid = (ImageView) findViewById(R.id.imgGridView);
		imgGrid.setOnClickListener(gridClick);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked, not the request code. The grid's index starts at 0 and
		// adding one turns it into a page: 4 becomes page 5, the fifth image. A missing extra
		// defaults to 1, which opens page 2.
		if (resultCode == 13579) {
			int newIndex = data.getIntExtra("newIndex", 1);
			newIndex += 1;
			mPageReader.setPage(newIndex);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with recycleBitmap in onPause, so pages released while the screen was hidden are
		// loaded again when it returns.
		mPageReader.refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPageReader.recycleBitmap();
	}

	private class MyURLAdapter extends ImageUrlAdapter {
		public MyURLAdapter(Context context) {
			super(context);
		}

		@Override
		protected String getUrl(int page) {
			// Page 1 maps to list index 0. A page outside 1..size makes fileList.get throw.
			page -=1;
			Log.d("GetUrlPage",fileList.get(page).getImageHTTPPath());
			return fileList.get(page).getImageHTTPPath();
		}

		@Override
		public int getPageCount() {
			// The page count equals the list size, so valid pages run from 1 to size.
			return fileList.size();
		}
	}

	View.OnClickListener gridClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(PhotoURLViewActivity.this, GridViewActivity.class);
			// The true "isRemote" flag opens the grid in remote mode.
			intent.putExtra("isRemote", true);
			startActivityForResult(intent, 246877);
		}
	};
	
	PageReader.PageReaderEventListener listener = new PageReader.PageReaderEventListener() {

		public void onPageChanged(int page) {
			// Converts to a list index, so page 3 becomes index 2. The bundle's "page" holds this
			// zero-based value, and the stored imgIndex is back at 3.
			page = page - 1;
			
			Bundle b = new Bundle();
			b.putString("name", fileList.get(page).getName());
			b.putString("info", fileList.get(page).getSize()+","+fileList.get(page).getDate());
			b.putInt("page", page);

			// Sent to myHandler, which updates the page label on the handler's thread.
			Message m = new Message();
			m.setData(b);
			myHandler.sendMessage(m);
			AppConfig.imgIndex = page + 1;
		}

		public void onPageError(int page, int message) {
		}

		public void onPageChanging() {
		}

		public void onReadingDirectionChanged(int direction) {
		}

	};

	/**
	 * Built without a Looper argument, so it runs on the thread that constructs the activity. A
	 * missing "name" shows as the text "null", because String.valueOf(null) returns it.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			
			txtPageCount.setText(String.valueOf(bundle.getString("name")));

			super.handleMessage(msg);
		}
	};
	
	public PhotoURLViewActivity() {
		super();
		// The list is fetched before onCreate, so it is in place when the adapter first asks for a
		// page.
		fileList = CommonResource.getRemoteImageList();
	};
}
