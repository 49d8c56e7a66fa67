/*
 * Builds and recycles the row views for FTPFileAdapter. Items of type 0 or below get a
 * file_listitem row tagged with a ViewHolder. Items with a positive type get one of two shared
 * views built once in createBasicView: the prev/next button bar for type 1, and a stripped message
 * row for the other positive types. setupView keeps a pool of ordinary rows, so that an ordinary
 * item handed a shared view as convertView can still reuse one.
 */
package com.obnonor.wistream.remote.ftp;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mileren.data_reader.R;
import com.obnonor.wistream.file.NewFileItem;

import java.util.ArrayList;
import java.util.List;

public class ListViewGenerator 
{
	/**
	 * This is null until setListItems runs, so getView and changeItemSelected need that call
	 * first.
	 */
	private ArrayList<NewFileItem> lstNewFileItem = null;
	
	private LayoutInflater inflater = null; 
	
	private View viewMessage = null;
	
	private View viewPrevNext = null;
	
	/**
	 * Holds ordinary rows that were displaced when a shared view took their place. They are reused
	 * oldest first.
	 */
	private List<View> lstViewPool = null;
	
	private boolean boolMultiMode = false;
	
	private View.OnClickListener onPrevClickListener = null;
	
	private View.OnClickListener onNextClickListener = null;
	
	private boolean hasPreviousPage = false;
	
	private boolean hasNextPage = false;
	
	private class ViewHolder
	{
        public ImageView imgView = null;
        
		public ImageView imgStatus = null;
		
        public TextView txtName = null;
        
        public TextView txtSize = null;
        
        public TextView txtTime = null;
	}
	
	FTPFileAdapter ftpFileAdapter;
	
	/**
	 * This constructor leaves both click listeners null, so the prev/next buttons are given null
	 * listeners.
	 */
	public ListViewGenerator(LayoutInflater inflaterInput, FTPFileAdapter ftpFileAdapterInput)
	{
		inflater = inflaterInput;
		ftpFileAdapter = ftpFileAdapterInput;
		createBasicView();
	}
	
	public ListViewGenerator(LayoutInflater inflaterInput, FTPFileAdapter ftpFileAdapterInput, View.OnClickListener onPrevClickListenerInput, View.OnClickListener onNextClickListenerInput)
	{
		inflater = inflaterInput;
		ftpFileAdapter = ftpFileAdapterInput;
		onPrevClickListener = onPrevClickListenerInput;
		onNextClickListener = onNextClickListenerInput;
		
		createBasicView();
	}
	
	public void setListItems(ArrayList<NewFileItem> lstNewFileItemInput, boolean boolHasPreviousPageInput, boolean boolHasNextPageInput)
	{
		hasPreviousPage = boolHasPreviousPageInput;
		hasNextPage = boolHasNextPageInput;
		
		lstNewFileItem = lstNewFileItemInput;
	}

	public void setBoolMultiMode(boolean boolMultiModeInput)
	{
		boolMultiMode = boolMultiModeInput;
	}
	
	/**
	 * An empty list, or an index at or past the end, leaves everything unchanged and returns
	 * false. Otherwise the result is whatever changeSelectedStatus returns.
	 */
	public boolean changeItemSelected(int intIndexInput)
	{
		boolean boolReturn = false;
		
		if(lstNewFileItem.size() != 0 && intIndexInput < lstNewFileItem.size()) {
			NewFileItem pNewFileItem = lstNewFileItem.get(intIndexInput);
			boolReturn = pNewFileItem.changeSelectedStatus();
		}
		
		return boolReturn;
	}
	
	/**
	 * An empty list or an out-of-range position yields a freshly inflated file_listitem that
	 * carries no ViewHolder tag.
	 */
	public View getView(int position, View convertView) 
	{
		if (lstNewFileItem.size() != 0 && position < lstNewFileItem.size())
		{
			if (convertView == null)
			{
				return createView(position);
			}
			else
			{
				return setupView(position, convertView);	
			}
		}
		else
			return inflater.inflate(R.layout.file_listitem, null);
	}
	
	/**
	 * The prev/next buttons receive the listeners passed to the constructor. The message row is
	 * stripped of its image block and made non-clickable.
	 */
	private void createBasicView() {
		lstViewPool = new ArrayList<View>();
		
		viewPrevNext = inflater.inflate(R.layout.prev_next, null);
		Button btnPrevBatch = (Button)viewPrevNext.findViewById(R.id.btnPrevBatch);
		btnPrevBatch.setOnClickListener(onPrevClickListener);
		Button btnNextBatch = (Button)viewPrevNext.findViewById(R.id.btnNextBatch);
		btnNextBatch.setOnClickListener(onNextClickListener);
		
		viewMessage = inflater.inflate(R.layout.file_listitem, null);
		ViewHolder holder = createViewHolder(viewMessage);
		initDefaultView(holder, viewMessage);
		viewMessage.setClickable(false);
		viewMessage.setPressed(false);
	}
	
	/**
	 * Besides clearing the texts, this removes the FileListItemImage block from the layout
	 * altogether, so the message row shows only its name.
	 */
	private void initDefaultView(ViewHolder holder, View viewContent) {
		holder.imgView.setVisibility(View.INVISIBLE);
		holder.txtName.setText("");
		holder.txtSize.setText("");
		holder.txtTime.setText("");
		RelativeLayout relativeFileListItemImage = (RelativeLayout)viewContent.findViewById(R.id.FileListItemImage);
		LinearLayout linearFileListItem = (LinearLayout)viewContent.findViewById(R.id.FileListItem);
		linearFileListItem.removeView(relativeFileListItemImage);
		linearFileListItem.invalidate();
	}
	
	/**
	 * Storing the holder as the tag lets setViewHolder and getDefaultView reach the child views
	 * without repeating the findViewById lookups.
	 */
	private ViewHolder createViewHolder(View viewContent) {
		ViewHolder holder = new ViewHolder();
		
	    viewContent.setTag(holder);
	    holder.imgView = (ImageView) viewContent.findViewById(R.id.imgIcon);
	    holder.imgStatus = (ImageView) viewContent.findViewById(R.id.imgStatus);
	    holder.txtName = (TextView) viewContent.findViewById(R.id.txtName);
	    holder.txtSize = (TextView) viewContent.findViewById(R.id.txtSize);
	    holder.txtTime = (TextView) viewContent.findViewById(R.id.txtTime);
	    
	    return holder;
	}
	
	private View createView(int intPosition)
	{
		NewFileItem fileItem = lstNewFileItem.get(intPosition);
		View convertView = null;
		
		if (fileItem.getItemType() > 0) {
			convertView = getDefaultView(fileItem);
		}
		else
		{
			convertView = inflater.inflate(R.layout.file_listitem, null);
			createViewHolder(convertView);
			setViewHolder(intPosition, convertView);
		}

	    return (convertView);
	}
	
	/**
	 * Each button is white and enabled only when its page exists, and grey and disabled otherwise.
	 * For example, on the first page with more pages after it, Prev is grey and disabled while
	 * Next is white and enabled. Every other positive type gets the shared message row, showing
	 * the item's name.
	 */
	private View getDefaultView(NewFileItem fileItem) {
		if (fileItem.getItemType() == 1) {
			Button btnPrevBatch = (Button)viewPrevNext.findViewById(R.id.btnPrevBatch);
			btnPrevBatch.setTextColor(hasPreviousPage ? Color.WHITE : Color.GRAY);
			btnPrevBatch.setEnabled(hasPreviousPage);
			
			Button btnNextBatch = (Button)viewPrevNext.findViewById(R.id.btnNextBatch);
			btnNextBatch.setTextColor(hasNextPage ? Color.WHITE : Color.GRAY);
			btnNextBatch.setEnabled(hasNextPage);
			
			viewPrevNext.invalidate();
			return viewPrevNext;
		}
		else {
			ViewHolder vh = (ViewHolder)viewMessage.getTag();
			vh.txtName.setText(fileItem.getName());
			return viewMessage;
		}
	}
	
	/**
	 * This compares by identity, so it is true only for the two shared instances.
	 */
	private boolean isDefaultView(View viewContent) {
		return (viewContent != null && (viewContent == viewPrevNext || viewContent == viewMessage));
	}
	
	private View setupView(int intPosition, View viewContent)
	{
		NewFileItem fileItem = lstNewFileItem.get(intPosition);
		
		// If the recycled view being replaced is an ordinary row that is not already pooled, it is
		// kept so a later ordinary item can reuse it instead of inflating a new one.
		if (fileItem.getItemType() > 0) {
			if (!isDefaultView(viewContent) && !lstViewPool.contains(viewContent)) {
				lstViewPool.add(viewContent);
			}	
			viewContent = getDefaultView(fileItem);
			return viewContent;
		}
		else
		{
			// A shared view must not be rewritten as an ordinary row, because a single instance
			// serves every placeholder item. A pooled row is used instead, or a new one is
			// inflated when the pool is empty.
			if (isDefaultView(viewContent)) {
				View viewContentFromPool = null;
				if (lstViewPool.size() > 0)
					viewContentFromPool = lstViewPool.remove(0);
				if (viewContentFromPool == null)
					return createView(intPosition);
				viewContent = viewContentFromPool;
			}
			setViewHolder(intPosition, viewContent);
			
			return viewContent;
		}
	}
	
	private void setViewHolder(int intPosition, View viewContent) {
		NewFileItem fileItem = lstNewFileItem.get(intPosition);
		
		final ViewHolder holder = (ViewHolder)viewContent.getTag();
		
		// There are three cases: message items; files that are neither a directory nor the back
		// entry; and the rest, meaning directories and the back entry.
		if(fileItem.getIsShowMessage()) {
			setImageStatus(holder.imgStatus, true, false, fileItem.isSelect());
			
			holder.txtName.setText(fileItem.getName());
            holder.txtSize.setText("");
            holder.txtTime.setText("");
            
    		//處理無影像檔訊息 顯示問題
    		if(fileItem.getItemType()==99) {
    			holder.imgView.setVisibility(View.INVISIBLE);
    		}
		}
		else if(!fileItem.isDirectory() && !fileItem.isBack()) {
            holder.txtName.setText(fileItem.getName());
            holder.txtSize.setText(fileItem.getSize());
            holder.txtTime.setText(fileItem.getDate());
            setImageStatus(holder.imgStatus, false, fileItem.getIsAlreadyDownload(), fileItem.isSelect());
            
            // Image files show the drawable that ThumbnailThread loaded, falling back to the
            // generic icon until it arrives. Other files show their own icon.
            if(fileItem.getIconID() != R.drawable.file_image) {
            	holder.imgView.setImageResource(fileItem.getIconID());
            }
            else {
            	if(fileItem.drawable!=null) {
            		holder.imgView.setImageDrawable(fileItem.drawable);                    						
            	}
            	else {
            		holder.imgView.setImageResource(fileItem.getIconID());
            	}
            }
		}
		else {
			setImageStatus(holder.imgStatus, true, false, fileItem.isSelect());
    		
			holder.imgView.setImageResource(fileItem.getIconID());
            holder.txtName.setText(fileItem.getName());
            holder.txtSize.setText("");
            holder.txtTime.setText("");
		}
	}
	
	/**
	 * In multi-select mode the ok mark shows only for selected items. Otherwise the favorite mark
	 * shows only for files already downloaded, and never for entries that are not files.
	 */
	private void setImageStatus(ImageView imgViewStatus, boolean boolNotFileType, boolean boolDownloaded, boolean boolFocused) {
    	if(boolMultiMode) {
    		if(boolFocused) {
    			imgViewStatus.setImageResource(R.drawable.ok);
    			imgViewStatus.setVisibility(View.VISIBLE);
    		}
    		else {
    			imgViewStatus.setVisibility(View.INVISIBLE);
    		}
    	}
    	else {
			if(boolNotFileType) {
    			imgViewStatus.setVisibility(View.INVISIBLE);
    		}
    		else {
    			if(boolDownloaded) {
    				imgViewStatus.setVisibility(View.VISIBLE);
    				imgViewStatus.setImageResource(R.drawable.favorite);
    			}
    			else {
    				imgViewStatus.setVisibility(View.INVISIBLE);
    			}
    		}
    	}
    }
}
