/*
 * Shows the local or remote image list as a thumbnail grid and returns the tapped image's ordinal
 * to the caller. onCreate picks the list from CommonResource by the isRemote extra, hands it to a
 * GridAdapter and attaches the adapter to the grid. The scroll listener pauses thumbnail fetching
 * while the user drags and restarts it from the top visible cell once the grid is idle. Tapping a
 * cell or the close image pauses fetching and finishes, and onDestroy terminates the adapter's
 * thumbnail thread.
 */
package com.obnonor.wistream.gridview;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.mileren.data_reader.R;
import com.obnonor.wistream.commonresource.CommonResource;
import com.obnonor.wistream.file.NewFileItem;

import java.util.ArrayList;

public class GridViewActivity extends Activity {

    // ===========================================================
    // Fields
    // ===========================================================
    private GridAdapter adapter = null;
    private GridView gridViewImage = null;
    private ArrayList<NewFileItem> currentFileList = null;
    private ImageView imgClose = null;
    /**
     * Latest first visible position reported by onScroll, read when scrolling stops.
     */
    private int intFirstVisibleItem = 0;

    // ===========================================================
    // Event
    // ===========================================================
    AdapterView.OnItemClickListener itemClickEvent = new AdapterView.OnItemClickListener() {
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
		int selectedIndex, long id) {

	    // selectedIndex indexes the same list object the adapter shows, so grid position and list
	    // position agree.
	    NewFileItem selectedFileItem = currentFileList.get(selectedIndex);

	    Intent intent = new Intent();
	    intent.putExtra("newIndex", selectedFileItem.getOrdinal());
	    // Result code 13579 with extra newIndex carrying the item's ordinal, not its grid
	    // position.
	    GridViewActivity.this.setResult(13579, intent);

	    adapter.stopGetThumbnail();
	    GridViewActivity.this.finish();
	}
    };

    View.OnClickListener closeClick = new View.OnClickListener() {
	public void onClick(View v) {
	    adapter.stopGetThumbnail();
	    GridViewActivity.this.finish();
	}
    };

    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
		int visibleItemCount, int totalItemCount) {
	    intFirstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int intActionInput) {
	    // Fling state is handled by neither branch; only touch scrolling pauses and only idle
	    // resumes. For example, stopping with item 24 at the top calls setPosition(24) and then
	    // startGetThumbnail.
	    if (intActionInput == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
		adapter.stopGetThumbnail();
	    }
	    if (intActionInput == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
		adapter.setPosition(intFirstVisibleItem);
		adapter.startGetThumbnail();
	    }
	}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.gridview);
	gridViewImage = (GridView) findViewById(R.id.gridView1);
	gridViewImage.setOnItemClickListener(itemClickEvent);
	gridViewImage.setOnScrollListener(onScrollListener);
	registerForContextMenu(gridViewImage);
	adapter = new GridAdapter(GridViewActivity.this, gridViewImage);
	imgClose = (ImageView)findViewById(R.id.imgClose);
	imgClose.setOnClickListener(closeClick);
	
	// A missing extra defaults to false, which selects the local list.
	Boolean isRemote = this.getIntent().getBooleanExtra("isRemote", false);
	
	if(isRemote)
	{
	    currentFileList = CommonResource.getRemoteImageList();
	}
	else
	{
	    currentFileList = CommonResource.getLocalImageList();
	}
	
	// Starts the adapter's thumbnail thread for this list before the grid is attached and first
	// asks for cells.
	adapter.setListItems(currentFileList);
	gridViewImage.setAdapter(adapter);
	gridViewImage.refreshDrawableState();
	gridViewImage.setTextFilterEnabled(true);

	gridViewImage.setSelection(0);
	
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	// Ends the thread for good, unlike the stopGetThumbnail pauses used on tap and close.
	adapter.terminateGetThumbnail();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
    }

}
