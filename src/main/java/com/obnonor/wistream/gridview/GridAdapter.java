/*
 * Supplies a GridView with one square ImageView per NewFileItem, showing the item's drawable when
 * it has one and its icon resource otherwise. The owning activity hands over the list through
 * setListItems, which also starts a new ThumbnailThread given this adapter, the grid and that same
 * list. The activity then pauses, repositions, resumes and finally terminates that thread through
 * the thumbnail methods here. Cell size and padding are fixed once in the constructor from the
 * screen density.
 */
package com.obnonor.wistream.gridview;

import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.mileren.data_reader.R;
import com.obnonor.wistream.file.NewFileItem;
import com.obnonor.wistream.remote.ftp.ThumbnailThread;

import java.util.ArrayList;

public class GridAdapter extends BaseAdapter {

    private GridViewActivity _gridViewActivity = null;
    private ArrayList<NewFileItem> mItems = new ArrayList<NewFileItem>();
    Handler mHandler = new Handler();
    private ThumbnailThread thumbnailThread = null;
    private GridView gridView = null;
    /**
     * These defaults match density 2; the constructor overwrites density, intSize and intPadding
     * from the real display.
     */
    private float density = 2;
    private int intSize = 100;
    private final float sizeRatio = 50;
    private int intPadding = 14;
    private final float paddingRatio = 7;

    public GridAdapter(GridViewActivity gridViewActivity,
	    GridView gridViewInput) {
	_gridViewActivity = gridViewActivity;
	this.gridView = gridViewInput;
	DisplayMetrics dm = new DisplayMetrics();
	_gridViewActivity.getWindowManager().getDefaultDisplay()
		.getMetrics(dm);
	density = dm.density;
	// Scaling truncates to whole pixels: at density 1.5, 1.5*50 gives 75 px cells and 1.5*7 = 10.5
	// gives 10 px padding.
	intSize = (int) (density * sizeRatio);
	intPadding = (int) (density * paddingRatio);
    }

    /**
     * mItems now holds the caller's list object itself, not a copy, and any previous thread is
     * told to terminate before a thread for the new list is started.
     */
    public void setListItems(ArrayList<NewFileItem> list) {
	mItems = list;
	if (thumbnailThread != null) {
	    thumbnailThread.terminate();
	    thumbnailThread = null;
	}

	thumbnailThread = new ThumbnailThread(this, gridView, list);
	thumbnailThread.start();
    }

    /**
     * Appends to the list given to setListItems, which is the caller's own list object.
     */
    public void addItem(NewFileItem item) {
	mItems.add(item);
    }

    /**
     * Forwards a start index in INT_MODE_SET; the activity passes the first visible cell when
     * scrolling settles, and before setListItems this does nothing.
     */
    public void setPosition(int intPosition) {
	if (thumbnailThread != null) {
	    thumbnailThread.setPosition(intPosition, ThumbnailThread.INT_MODE_SET);
	}
    }

    public int getCount() {
	return mItems.size();
    }

    public Object getItem(int position) {
	return mItems.get(position);
    }

    public long getItemId(int position) {
	return position;
    }

    /**
     * A null convertView gets a newly built cell. A recycled one must be an ImageView from
     * createImageView, since setupView casts it and only swaps the image, keeping the size,
     * padding and background set at creation.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
	return convertView == null ? createImageView(position)
		: setupView(position, convertView);
    }

    public void stopGetThumbnail() {
	if (thumbnailThread != null) {
	    thumbnailThread.stopGetThumbnail();
	}
    }

    public void startGetThumbnail() {
	if (thumbnailThread != null) {
	    thumbnailThread.startGetThumbnail();
	}
    }

    public void terminateGetThumbnail() {
	if (thumbnailThread != null) {
	    thumbnailThread.terminate();
	}
    }

    private ImageView createImageView(int position) {
	NewFileItem fileItem = mItems.get(position);
	ImageView imgView = new ImageView(_gridViewActivity);

	imgView.setBackgroundDrawable(_gridViewActivity.getResources()
		.getDrawable(R.drawable.gridview_bg));

	imgView.setAdjustViewBounds(true);
	imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	imgView.setLayoutParams(new AbsListView.LayoutParams(intSize, intSize));
	imgView.setPadding(intPadding, intPadding, intPadding, intPadding);

	// With no drawable yet, the item's icon resource stands in; a later getView after the drawable
	// is set shows the drawable instead.
	if (fileItem.drawable == null) {
	    imgView.setImageResource(fileItem.getIconID());
	} else {
	    imgView.setImageDrawable(fileItem.drawable);
	}

	return imgView;
    }

    private View setupView(int position, View convertView) {
	NewFileItem fileItem = mItems.get(position);
	ImageView imgView = (ImageView) convertView;
	if (fileItem.drawable == null) {
	    imgView.setImageResource(fileItem.getIconID());
	} else {
	    imgView.setImageDrawable(fileItem.drawable);
	}
	return convertView;
    }
}
