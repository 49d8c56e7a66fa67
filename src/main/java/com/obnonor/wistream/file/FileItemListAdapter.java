/*
 * Backs a ListView with NewFileItem rows and reuses row views through a ViewHolder kept as each
 * view's tag. setListItems swaps the list and starts a fresh ThumbnailThread over it. setPosition
 * steers that thread, and setViewHolder shows whatever drawable the thread has put on an item. The
 * multi-mode flag and the select flags take effect only when rows are next drawn, so callers must
 * refresh the list after changing them.
 */
package com.obnonor.wistream.file;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mileren.data_reader.R;
import com.obnonor.wistream.remote.ftp.ThumbnailThread;

import java.util.ArrayList;

/**
 * List adapter for NewFileItem rows. A ThumbnailThread loads image thumbnails for the current
 * list. In multi mode the status icon marks the selected rows.
 */
public class FileItemListAdapter extends BaseAdapter
{
	private Context mContext = null;
	private ArrayList<NewFileItem> lstNewFileItem = new ArrayList<NewFileItem>();
	private LayoutInflater inflater = null;
	Handler mHandler = new Handler();
	/**
	 * This view is handed to each new ThumbnailThread, together with the adapter.
	 */
	private ListView listView = null;

	/**
	 * This is null until the first setListItems. After that, it holds the one thread started for
	 * the current list.
	 */
	private ThumbnailThread thumbnailThread = null;
	
	/**
	 * setImageStatus reads this each time a row is drawn. It defaults to false, so at first only
	 * selected files show a mark.
	 */
	private boolean boolMultiMode = false;

	public FileItemListAdapter(Context context,ListView listViewInput)
	{
		super();
		mContext = context;
		this.inflater = LayoutInflater.from(this.mContext);
		this.listView = listViewInput;
	}

	public void addItem(NewFileItem item)
	{
		// The item goes into the current list in place. The ListView is not notified, and the
		// thumbnail thread is not restarted.
		lstNewFileItem.add(item);
	}

	public void setListItems(ArrayList<NewFileItem> items)
	{
		// The list is kept by reference. The previous thumbnail thread is terminated before a new
		// one starts, so only one thread serves the list shown.
		this.lstNewFileItem = items;
		if(thumbnailThread != null)
		{
			thumbnailThread.terminate();
			thumbnailThread = null;
		}

		// The thread gets the same list reference the adapter now shows, so it sees later changes
		// made to that list.
		thumbnailThread = new ThumbnailThread(this, listView, lstNewFileItem);
		// Thumbnail loading starts from position 0. setPosition moves it later.
		thumbnailThread.setPosition(0, ThumbnailThread.INT_MODE_SET);

		thumbnailThread.start();
	}

	@Override
	public int getCount()
	{
		return lstNewFileItem.size();
	}

	@Override
	public Object getItem(int pos)
	{
		return lstNewFileItem.get(pos);
	}

	@Override
	public long getItemId(int id)
	{
		// The position serves as the row id, so ids do not follow an item when the list changes.
		return id;
	}

	//建立每一个item的view归定
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// With an empty list a bare row is inflated, with no ViewHolder and no data.
		if(lstNewFileItem.size() == 0 || position > lstNewFileItem.size())
		{
			convertView = inflater.inflate(R.layout.file_listitem, null);
		}
		else if(convertView == null)
		{
			// A fresh row has no holder yet, so createView builds one before it fills the row.
			convertView = createView(position);
		}
		else
		{
			// Recycled rows keep their ViewHolder tag. Every field is rewritten so values from the
			// previous item do not linger.
			convertView = setViewHolder(position,convertView);
		}

		return convertView;
	}

	/**
	 * The holder must be attached before setViewHolder runs, because setViewHolder reads the
	 * holder back from the tag.
	 */
	private View createView(int intPosition)
	{
		View view = inflater.inflate(R.layout.file_listitem, null);
		createViewHolder(view);
		setViewHolder(intPosition,view);
		return view;
	}

	/**
	 * The holder is stored as the view's tag so setViewHolder can read it back.
	 */
	private ViewHolder createViewHolder(View viewContent)
	{
		ViewHolder viewHolder = new ViewHolder();
		viewContent.setTag(viewHolder);
		viewHolder.imgView = (ImageView)viewContent.findViewById(R.id.imgIcon);
		viewHolder.imgSelect = (ImageView)viewContent.findViewById(R.id.imgStatus);
		viewHolder.txtName = (TextView)viewContent.findViewById(R.id.txtName);
		viewHolder.txtSize = (TextView)viewContent.findViewById(R.id.txtSize);
		viewHolder.txtTime = (TextView)viewContent.findViewById(R.id.txtTime);
		return viewHolder;
	}

	public View setViewHolder(int intPosition,View viewContent)
	{
		// The row's contents come only from the item at this position, so the same view can be
		// reused for any item.
		NewFileItem fileItem = this.lstNewFileItem.get(intPosition);
		ViewHolder viewHolder = (ViewHolder)viewContent.getTag();
		// The back entry shows only its icon and name. Its selection mark shows only in multi mode,
		// where the select-all row is a back entry.
		if(fileItem.isBack())
		{
			viewHolder.imgView.setImageResource(fileItem.getIconID());
			viewHolder.txtName.setText(fileItem.getName());
			viewHolder.txtSize.setText("");
			viewHolder.txtTime.setText("");
			setImageStatus(viewHolder.imgSelect, true, fileItem.isSelect());
		}
		else
		{
			// Folders leave size and time blank, while files show both, already formatted as
			// strings by NewFileItem.
			if(fileItem.isDirectory())
			{
				
					viewHolder.txtName.setText(fileItem.getName());
					viewHolder.txtSize.setText("");
					viewHolder.txtTime.setText("");
			}
			else
			{
				viewHolder.txtName.setText(fileItem.getName());
				viewHolder.txtSize.setText(fileItem.getSize());
				viewHolder.txtTime.setText(fileItem.getDate());
			}

			// A directory counts as not a file, so outside multi mode its mark stays hidden even
			// when it is selected.
			setImageStatus(viewHolder.imgSelect, fileItem.isDirectory(), fileItem.isSelect());

			// Only image files use a loaded drawable. Until fileItem.drawable is set, the default
			// icon shows.
			if(fileItem.getIconID() != R.drawable.file_image)
			{
				viewHolder.imgView.setImageResource(fileItem.getIconID());
			}
			else
			{
				if(fileItem.drawable != null)
				{
					// The drawable is read at draw time, so a thumbnail the thread sets later
					// appears once the row is redrawn.
					viewHolder.imgView.setImageDrawable(fileItem.drawable);
				}
				else
				{
					viewHolder.imgView.setImageResource(fileItem.getIconID());
				}
			}
		}
		return viewContent;
	}


	/**
	 * Moves thumbnail loading to another position. Does nothing before setListItems has run.
	 */
	public void setPosition(int intPosition)
	{
		if(thumbnailThread != null)
		{
			thumbnailThread.setPosition(intPosition, ThumbnailThread.INT_MODE_SET);
		}
	}

	public void setBoolMultiMode(boolean boolMultiModeInput)
	{
		// Nothing is redrawn here; the new mode shows on the next getView.
		boolMultiMode = boolMultiModeInput;
	}

	public void selectAllItems(boolean boolSelected)
	{
		// Every row is changed, back rows included, and the view is not refreshed.
		for(NewFileItem newFileItem : lstNewFileItem)
		{
			newFileItem.setIsSelect(boolSelected);
		}
	}

	/**
	 * In multi mode every selected row, the select-all row included, shows the ok mark. Outside
	 * it only a selected file does; folders and back rows show none.
	 */
	private void setImageStatus(ImageView imgViewStatus, boolean boolNotFileType, boolean boolSelected)
	{
		// For a selected folder, the mark shows in multi mode, since true && (true || false) is
		// true. Outside multi mode it is hidden, since true && (false || false) is false.
		if(boolSelected && (boolMultiMode || !boolNotFileType))
		{
			imgViewStatus.setVisibility(View.VISIBLE);
			imgViewStatus.setImageResource(R.drawable.ok);
		}
		else
		{
			imgViewStatus.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * This holds one row's child views and is filled once per inflated row, so recycled rows skip
	 * findViewById.
	 */
	private class ViewHolder
	{
		public ImageView imgView = null;
		public ImageView imgSelect = null;
		public TextView txtName = null;
		public TextView txtSize = null;
		public TextView txtTime = null;
	}
}
