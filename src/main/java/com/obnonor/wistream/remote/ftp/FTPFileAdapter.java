/*
 * Backs an Android ListView of remote file entries: the adapter owns the item list and hands row
 * building to ListViewGenerator, while a ThumbnailThread walks the same list in the background,
 * filling in thumbnails and asking the adapter to refresh. Each setListItems call swaps the list,
 * flags any earlier thread to stop and may start a new one at position 0. The other thumbnail
 * methods only forward to the current thread and do nothing when there is none.
 */
package com.obnonor.wistream.remote.ftp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.obraro.common.util.CameoCommonResource;
import com.obnonor.wistream.file.NewFileItem;

import java.util.ArrayList;

public class FTPFileAdapter extends BaseAdapter
{
	/** Remember our context so we can use it when constructing views. */
	private Context mContext = null;

	private ListView listView = null;

	private ArrayList<NewFileItem> mItems = new ArrayList<NewFileItem>();
	
	private LayoutInflater inflater = null;
	
	private ListViewGenerator listViewGenerator = null;

	private ThumbnailThread thumbnailThread = null;
	
	public FTPFileAdapter(Context c, ListView listViewInput, View.OnClickListener onPrevClickListenerInput, View.OnClickListener onNextClickListenerInput)
	{
		mContext = c;
		listView = listViewInput;
		inflater = LayoutInflater.from(mContext);
		listViewGenerator = new ListViewGenerator(inflater,this, onPrevClickListenerInput, onNextClickListenerInput);
	}
	
	/**
	 * The generator receives the same list reference, so changes made through addItem or
	 * selectAllItems are seen by it too. The earlier thread is only flagged to stop and its
	 * reference dropped; it is not waited for before the new thread is built on the new list.
	 */
	public void setListItems(ArrayList<NewFileItem> lstNewFileItemInput, boolean boolRunThumbnailThreadInput, boolean boolHasPreviousPageInput, boolean boolHasNextPageInput)
	{
		mItems = lstNewFileItemInput;
		
		listViewGenerator.setListItems(mItems, boolHasPreviousPageInput, boolHasNextPageInput);
		
		if(thumbnailThread != null)
		{
			thumbnailThread.terminate();
			thumbnailThread = null;
		}
		
		CameoCommonResource cameoCommonResource = CameoCommonResource.getInstanceRemote(null);
		// unlockPowerManager is called on every setListItems call, but lockPowerManager only when
		// a new thread is started. That thread calls unlockPowerManager itself when its run ends.
		cameoCommonResource.unlockPowerManager();
		
		if(boolRunThumbnailThreadInput) {
			cameoCommonResource.lockPowerManager();
			thumbnailThread = new ThumbnailThread(this,listView,mItems);
			
			// The new scan starts at the first row; setPosition can later move it to the rows the
			// user scrolls to.
			thumbnailThread.setPosition(0,ThumbnailThread.INT_MODE_SET);
			thumbnailThread.start();
		}
	}
	
	public void setPosition(int intPositionInput)
	{
		if(thumbnailThread != null)
			thumbnailThread.setPosition(intPositionInput, ThumbnailThread.INT_MODE_SET);
	}
	
	public void stopGetThumbnail()
	{
		if(thumbnailThread != null)
			thumbnailThread.stopGetThumbnail();
	}
	
	public void startGetThumbnail()
	{
		if(thumbnailThread != null)
			thumbnailThread.startGetThumbnail();
	}

	public void terminateGetThumbnail()
	{
		if(thumbnailThread != null)
			thumbnailThread.terminate();
	}
	
	public void addItem(NewFileItem it) {mItems.add(it);}
	
	public int getCount() 
	{
		return mItems.size();
	}

	public Object getItem(int position) 
	{
		return mItems.get(position);
	}

	public long getItemId(int position) 
	{
		// The row position doubles as the id, so ids shift whenever the list is replaced.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		return listViewGenerator.getView(position, convertView);
	}
	
	public void setMultiMode(boolean boolMultiModeInput)
	{
		
		listViewGenerator.setBoolMultiMode(boolMultiModeInput);
		
	}
	public boolean changeItemSelected(int intIndexInput)
	{
		return listViewGenerator.changeItemSelected(intIndexInput);
	}
	
	public void selectAllItems(boolean boolSelected) {
		for(NewFileItem newFileItem : mItems){
			newFileItem.setIsSelect(boolSelected);
		}
	}
}
