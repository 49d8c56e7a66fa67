/*
 * Shows the local collection folder tree under the external-storage "WiFiDataReader" directory as
 * a list, and lets the user open, rename, move, delete, export and upload its entries. Navigation
 * state lives in _currentFile and _currentFileList: showFileList reloads the list from
 * CollectionManager, sorts it by the shared CommonResource.intSortType and hands it to the
 * adapter. A multi-selection mode, switched by toggleButton, keeps chosen items in
 * dicNewFileItemIntMultiSelected, and every popup menu sends its button id to
 * onContextItemSelected, which opens dialogs or child activities. Their results come back in
 * onActivityResult. For uploads, a worker thread checks remote free space and then queues items on
 * CommonResource.transManager, posting all UI work back through the handler.
 */
package com.obnonor.wistream.local;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obraro.common.net.HttpCommand;
import com.obraro.common.util.CommonCaller;
import com.obraro.common.util.UtilsString;
import com.mileren.data_reader.R;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.commonresource.CommonResource;
import com.obnonor.wistream.commonresource.StaticVariable;
import com.obnonor.wistream.file.FileItemListAdapter;
import com.obnonor.wistream.file.NewFileItem;
import com.obnonor.wistream.file.Status;
import com.obnonor.wistream.musicplayer.WiStreamMusicPlayerView;
import com.obnonor.wistream.photoviewer.PhotoViewerActivity;
import com.obnonor.wistream.remote.ChooseLocationActicity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

/**
 * Each screen action works on one of two targets: the long-pressed row (position) outside multi
 * mode, or the key set of dicNewFileItemIntMultiSelected inside it.
 */
public class CollectionActivity extends Activity{

	/**
	 * List index passed to showFileList after navigation, sorting or folder creation, so the list
	 * scrolls back to the top.
	 */
	private final int INT_ITEM_SHOW_POSITION=0;
	/**
	 * Navigation never goes above this folder. The back key shows the exit dialog here, and the
	 * "back" row is ignored here.
	 */
	private final File root = new File(Environment.getExternalStorageDirectory(), "WiFiDataReader");
	private ListView _listViewLocalFile = null;	
	/**
	 * Rows the adapter shows. In multi mode, index 0 is the select-all row placed by
	 * handleSelectAllItem. Every showFileList call replaces this list with a fresh one.
	 */
	private ArrayList<NewFileItem> _currentFileList = null;	
	private CollectionManager _collectionManager = null;
	private File _currentFile = null;	
	private FileItemListAdapter _adapter = null;
	private TextView _txtTitle = null;
	private Handler handler = new Handler();
	/**
	 * Index of the row last long-pressed, set in onCreateContextMenu. Single-item export, rename,
	 * move, delete and upload all read _currentFileList.get(position), so it must still match the
	 * list shown when the popup was opened.
	 */
	private int position = -1;
	private ImageView _imageViewOperation = null;	
	private ImageView imgViewMultiSelection = null;
	private boolean boolMultiMode = false;
	private PopupWindow    popupWindow = null;
	private View 	viewLocalFilePopup = null;
	private View viewLocalDirPopup = null;
	private View viewLocalMultiPopup = null;
	private View   _viewLocalOperation = null;
	/**
	 * Items chosen in multi mode, mapped to their list index. Its size picks the popup (more than
	 * one item gives the multi popup). Its key set is what move, delete, rename, export and upload
	 * iterate. Being a HashMap, that iteration has no defined order.
	 */
	private Map<NewFileItem, Integer> dicNewFileItemIntMultiSelected = new HashMap<NewFileItem, Integer>();
	private View		viewParent				= null;
	private boolean			boolRootMenu			= true;
	/**
	 * Row pushed out of index 0 when the select-all row was swapped in. It is put back when multi
	 * mode ends. It is null when the select-all row was inserted rather than swapped.
	 */
	private NewFileItem			newFileItemReplace		= null;
	/**
	 * Kept up to date by onScrollListener. It restores the scroll position after a delete and is
	 * passed to the adapter when scrolling stops.
	 */
	private int _intFirstVisibleItem = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// The inflated root is kept because the long-press popups are shown centred on it.
		viewParent = this.getLayoutInflater().inflate(R.layout.collection_file_list, null);
		setContentView(viewParent);
		_listViewLocalFile = (ListView)findViewById(R.id.collectionListFile);			
		_listViewLocalFile.setOnItemClickListener(itemClickEvent);
		_listViewLocalFile.setOnScrollListener(onScrollListener);		
		_imageViewOperation = (ImageView)findViewById(R.id.collectionCreateFolder);
		_imageViewOperation.setOnClickListener(_onClickListenerOperation);
		imgViewMultiSelection = (ImageView)findViewById(R.id.collectionMultiSelection);
		imgViewMultiSelection.setOnClickListener(onClickListenerMultiSelection);
		// A long press therefore reaches onCreateContextMenu, which opens a custom popup instead
		// of filling the menu.
		registerForContextMenu(_listViewLocalFile);
		_collectionManager = CommonResource.getCollectionManager();
		_currentFile = root;
		_txtTitle = (TextView)findViewById(R.id.collectionTxtTitle);
		_adapter = new FileItemListAdapter(this,_listViewLocalFile);
		_listViewLocalFile.setAdapter(_adapter);	
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// One popup window is shared by every menu. Its content view and height are replaced
		// before each show, while its width stays fixed at the full screen width.
		popupWindow = new PopupWindow(this);		
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setWidth(dm.widthPixels);
	}
	
	
	/**
	 * Outside multi mode, the operation icon opens the create-folder and sort menu. Inside it, the
	 * icon opens the action popup for the selection, or a toast when nothing is chosen. The null
	 * item is replaced inside onPopupWindow, because with at least one selection it takes the item
	 * from the selection set.
	 */
	OnClickListener _onClickListenerOperation = new OnClickListener() {

		@Override
		public void onClick(View arg0) {			
			if(!boolMultiMode){
				onPopupWindowOperation();
			}else{
				 if(dicNewFileItemIntMultiSelected.size()>0)
				   onPopupWindow(null,true);
				 else
					 CommonResource.showToast(CollectionActivity.this, AppConfig.STR_NO_FILE_SELECTED, Toast.LENGTH_LONG);				 
			}
		}
	};
	
	/**
	 * handleSelectAllItem must run before the mode flips, because it reads boolMultiMode to decide
	 * whether to add or remove the select-all row.
	 */
	OnClickListener onClickListenerMultiSelection = new OnClickListener() {		
		@Override
		public void onClick(View v) {
			handleSelectAllItem();
			toggleButton(!boolMultiMode);
		}
	};
		
	/**
	 * A row click is matched in this order: the select-all row (recognised by its icon), rows of
	 * item type 10, selection toggling in multi mode, and finally navigation or opening a file.
	 */
	OnItemClickListener itemClickEvent = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
					int intSelectedIndex, long id) {
			NewFileItem newFileItem = _currentFileList.get(intSelectedIndex);			
			// Turning select-all on adds every row except index 0, the select-all row itself. The
			// containsKey check keeps rows already chosen from being put again.
			if(newFileItem.getIconID()==R.drawable.select_all_disable){
				newFileItem.setIconID(R.drawable.select_all_enable);				
				for(int i=0;i<_currentFileList.size();i++){
					NewFileItem newFileItemTemp = _currentFileList.get(i);				
					if(i!=0){
						if(!dicNewFileItemIntMultiSelected.containsKey(newFileItemTemp)){
							dicNewFileItemIntMultiSelected.put(newFileItemTemp, i);							
						}	
					}					
				}
				_adapter.selectAllItems(true);	
				_adapter.notifyDataSetChanged();
				return;
			}else if(newFileItem.getIconID()==R.drawable.select_all_enable){
				newFileItem.setIconID(R.drawable.select_all_disable);
				// Turning select-all off clears the whole selection, including rows picked one by
				// one.
				dicNewFileItemIntMultiSelected.clear();				
				_adapter.selectAllItems(false);				
				_adapter.notifyDataSetChanged();
			}else if( newFileItem.getItemType() == 10){
				clickUploadFromSmartDevice();	
			}else{ 
				if(boolMultiMode){
					if(newFileItem.isSelect()){						
						newFileItem.setIsSelect(false);
						dicNewFileItemIntMultiSelected.remove(newFileItem);
						// Once any row is deselected, not all rows are chosen any more, so the
						// select-all row at index 0 goes back to its disabled icon.
						NewFileItem firstNewFileItem=_currentFileList.get(0);
						firstNewFileItem.setIconID(R.drawable.select_all_disable);
					}else{						
						newFileItem.setIsSelect(true);
						dicNewFileItemIntMultiSelected.put(newFileItem, intSelectedIndex);
					}
					_adapter.notifyDataSetChanged();
				}else{
					// The "back" row moves up one level, except at the root where it does nothing.
					if(newFileItem.isBack() && !_currentFile.equals(root)){
						_currentFile = _currentFile.getParentFile();				
						if(_currentFile.equals(root))
							boolRootMenu=true;
						showFileList(INT_ITEM_SHOW_POSITION);
					}else if (newFileItem.isDirectory()) {
						_currentFile = newFileItem.getFile();
						showFileList(INT_ITEM_SHOW_POSITION);
						boolRootMenu=false;
					}else{
						// Files not yet marked complete only show a wait message, whatever their
						// type.
						if(!newFileItem.isDownLoadComplete()){
							CommonResource.showToast(CollectionActivity.this, R.string._wait_for_download, Toast.LENGTH_LONG);
						}else if (newFileItem.getIconID() == R.drawable.file_video) {							
							Uri uri = Uri.parse(newFileItem.getPath());
							PackageManager pm = getPackageManager();
				            Intent shareIntent = new Intent(Intent.ACTION_VIEW);
				            shareIntent.setDataAndType(uri, newFileItem.getType());
				            List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent,
				                PackageManager.MATCH_DEFAULT_ONLY);
				                if (resInfo.size() > 0) { 
				                    Intent intent = new Intent();
				                    intent.setAction(android.content.Intent.ACTION_VIEW);
				                    intent.setDataAndType(uri, newFileItem.getType());
				                    Log.d("URI",uri.toString());				                    
				                    startActivity(intent);
				                } else { 
				                	CommonCaller.alertMessage(CollectionActivity.this, AppConfig.APP_NAME, R.string._no_app_support);
				                }
						}else if (newFileItem.getIconID() == R.drawable.file_audio
								&& CommonResource.getLocalMusicAlbum().getMusicItemCount()>0) {
							Intent intent = new Intent();								
							intent.setClass(CollectionActivity.this,WiStreamMusicPlayerView.class);							
							Bundle bundle = new Bundle();
							bundle.putInt("index", newFileItem.getOrdinal());
							bundle.putBoolean("remote", false);
							intent.putExtras(bundle);
							startActivity(intent);
						}else if (newFileItem.getIconID() == R.drawable.file_image
								&& CommonResource.getLocalImageList().size() > 0) {
							Intent intent = new Intent();
							intent.setClass(CollectionActivity.this, PhotoViewerActivity.class);
							Bundle bundle = new Bundle();
							AppConfig.imgIndex = newFileItem.getOrdinal() + 1;
							intent.putExtras(bundle);
							startActivity(intent);
						}else{
							PackageManager pm = getPackageManager();
							Uri uri = Uri.parse(newFileItem.getFile().toURI().toString());							
				            Intent shareIntent = new Intent(Intent.ACTION_VIEW);
				            shareIntent.setDataAndType(uri, newFileItem.getType());
				            List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent,
				                PackageManager.MATCH_DEFAULT_ONLY);
				                if (resInfo.size() > 0) { 
				                    startActivity(shareIntent);
				                } else { 
				                	CommonCaller.alertMessage(CollectionActivity.this, AppConfig.APP_NAME, R.string._no_app_support);
				                }						
						}
					}
				}
			}
		}		
	};
	
	/**
	 * Every popup button closes the popup first and then passes its view id to
	 * onContextItemSelected.
	 */
	View.OnClickListener popupClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			popupWindow.dismiss();
			onContextItemSelected(v.getId());
		}
	};
			
	/**
	 * The list is reloaded on each return to the foreground, except in multi mode. A reload there
	 * would replace the list holding the select-all row and the selected items.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!boolMultiMode) {
			toggleButton(false);
			showFileList(INT_ITEM_SHOW_POSITION);
		}
	}
	
	/**
	 * Nothing happens in multi mode. Otherwise the device picker opens only when the HTTP path
	 * contains the expected prefix and canUpload allows it.
	 */
	private void clickUploadFromSmartDevice(){
		if(!boolMultiMode){
			if(!AppConfig.DEFAULT_HTTPPATH.contains(AppConfig.STR_COMPARE_IP_PREFIX)){
				CommonCaller.alertMessage(CollectionActivity.this, AppConfig.APP_NAME, R.string._no_remote_device);
			}else if(canUpload()){
				Intent intent = new Intent(CollectionActivity.this,UploadFormSDCard.class);
				startActivityForResult(intent, AppConfig.INT_CODE_UPLOAD_SDCARD);
			}else{
				CommonCaller.alertMessage(CollectionActivity.this, AppConfig.APP_NAME, R.string._no_remote_device);
			}	
		}
	}
	
	/**
	 * Adds or removes the select-all row at index 0, based on the mode before it is flipped. When
	 * entering multi mode, an up-arrow row at index 0 is swapped out and kept. For example, [up,
	 * a] becomes [selectAll, a] with "up" saved, while at the root [a, b] becomes [selectAll, a,
	 * b] with nothing saved. Leaving reverses this.
	 */
	private void handleSelectAllItem(){				
		NewFileItem selectAllItem = new NewFileItem(getString(R.string._select_all));
		selectAllItem.setIconID(R.drawable.select_all_disable);
		if(boolMultiMode){			
			if(newFileItemReplace==null)
				_currentFileList.remove(0);
			else
				_currentFileList.set(0, newFileItemReplace);
		}else{
			boolean boolAppend = false;
			if(_currentFileList.size()==0)
				boolAppend = true;
			else if(_currentFileList.get(0).getIconID()!=R.drawable.wi_upto)
				boolAppend = true;				
			if(boolAppend){
				_currentFileList.add(0,selectAllItem);
				newFileItemReplace = null;
			}else
				newFileItemReplace = _currentFileList.set(0,selectAllItem);				
		}
		_adapter.setListItems(_currentFileList);	
	}
	
	
	private void showMakeDirDialog() {
		final String strNewFolder = getString(R.string._create_folder);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(strNewFolder);
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		alert.setView(input);		
		alert.setPositiveButton(strNewFolder, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String strFolder = input.getText().toString();
				// An empty name is ignored. The folder is created on MakeLocalFolderTask, away
				// from the UI thread.
				if (!"".equals(strFolder)) {
					new MakeLocalFolderTask().execute(strFolder);
				}				
			}
		});

		alert.setNegativeButton(AppConfig.STR_CANCEL, null);
		final AlertDialog alertDialog = alert.create();		
		// Forces the soft keyboard open as soon as the text field gets focus.
		input.setOnFocusChangeListener(new OnFocusChangeListener(){
		      @Override
		      public void onFocusChange(View v, boolean hasFocus) {
		        if(hasFocus){
		        	alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		        }
		      }});
		alertDialog.show();
	}

	/**
	 * Rebuilds the shown list from disk, so any select-all row or selection flags in the old list
	 * are dropped. generateLocalAlbum runs on the sorted list, which is the album later used by
	 * the audio and photo click branches.
	 */
	private void showFileList(int position) {
		_currentFileList = _collectionManager.getCollectionFileList(_currentFile);
		sortFileList(_currentFileList);		
		CommonResource.generateLocalAlbum(_currentFileList);
		if (_currentFile.equals(root)) {
			_txtTitle.setText(R.string.collection);
		}else{
			_txtTitle.setText(_currentFile.getName());
		}
		_adapter.setListItems(_currentFileList);
		_adapter.notifyDataSetChanged();			
		_listViewLocalFile.setSelection(position);
	}
	
	/**
	 * intSortType 0, 1 and 2 sort by name, type and date. Any other value keeps the order
	 * CollectionManager returned.
	 */
	private void sortFileList(ArrayList<NewFileItem> fileList){
		if(CommonResource.intSortType==0)
			Collections.sort(fileList, CommonResource.fileItemComparatorName);
		else if(CommonResource.intSortType==1)
			Collections.sort(fileList, CommonResource.fileItemComparatorType);
		else if(CommonResource.intSortType==2)
			Collections.sort(fileList, CommonResource.fileItemComparatorDate);
			
	}
	
	/**
	 * The back key does one of three things. In multi mode it leaves that mode and removes the
	 * select-all row. At the root it asks to exit. Elsewhere it goes up one folder. Every back
	 * press returns true, so the activity is never finished by the default handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (boolMultiMode) {
				handleSelectAllItem();
				toggleButton(false);
			}else if (_currentFile.equals(root)) {
				CommonCaller.showExitDialog();
			} else {
				_currentFile = _currentFile.getParentFile();
				if(_currentFile.equals(root))
					boolRootMenu=true;
				showFileList(INT_ITEM_SHOW_POSITION);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * The menu view is inflated and wired only once, then cached. The button for the current sort
	 * order is disabled each time, so with intSortType 1 only "by name" and "by date" can be
	 * pressed.
	 */
	private void onPopupWindowOperation() {
		if(_viewLocalOperation==null){
			_viewLocalOperation = this.getLayoutInflater().inflate(R.layout.operation_popup, null);			
			Button btn = (Button) _viewLocalOperation.findViewById(R.id.create_new_folder);
			btn.setOnClickListener(popupClickListener);
			btn = (Button) _viewLocalOperation.findViewById(R.id.sort_by_name);
			btn.setOnClickListener(popupClickListener);
			btn = (Button) _viewLocalOperation.findViewById(R.id.sort_by_type);
			btn.setOnClickListener(popupClickListener);
			btn = (Button) _viewLocalOperation.findViewById(R.id.sort_by_date);
			btn.setOnClickListener(popupClickListener);
		}
		
		Button btn = (Button) _viewLocalOperation.findViewById(R.id.sort_by_name);
		btn.setEnabled(CommonResource.intSortType!=0);
		btn = (Button) _viewLocalOperation.findViewById(R.id.sort_by_type);
		btn.setEnabled(CommonResource.intSortType!=1);
		btn = (Button) _viewLocalOperation.findViewById(R.id.sort_by_date);
		btn.setEnabled(CommonResource.intSortType!=2);
		popupWindow.setContentView(_viewLocalOperation);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);				
		popupWindow.showAsDropDown(_imageViewOperation);		
	}
	
	/**
	 * Chooses the popup for the target: the multi layout for several selected items, or the folder
	 * or file layout for one item. boolBtnClickInput places it below the title when it comes from
	 * the operation icon, and centred on the screen when it comes from a long press.
	 */
	private void onPopupWindow(NewFileItem newFileItem,boolean boolBtnClickInput){
		if(boolMultiMode){
			if(dicNewFileItemIntMultiSelected.size()>1){
				if (viewLocalMultiPopup == null) {
					viewLocalMultiPopup = this.getLayoutInflater().inflate(R.layout.local_multi_popup, null);
					Button btn = (Button) viewLocalMultiPopup.findViewById(R.id.upload);
					btn.setOnClickListener(popupClickListener);					
					btn = (Button) viewLocalMultiPopup.findViewById(R.id.moveMulti);
					btn.setOnClickListener(popupClickListener);
					btn = (Button) viewLocalMultiPopup.findViewById(R.id.deleteMulti);
					btn.setOnClickListener(popupClickListener);
					btn = (Button) viewLocalMultiPopup.findViewById(R.id.cancel);
					btn.setOnClickListener(popupClickListener);
				}
				popupWindow.setContentView(viewLocalMultiPopup);								
				popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
				// Upload is enabled only while canUpload holds, which is checked again each time
				// the popup is shown.
				popupWindow.getContentView().findViewById(R.id.upload).setEnabled(canUpload());
				if(boolBtnClickInput)
					popupWindow.showAsDropDown(_txtTitle);
				else
					popupWindow.showAtLocation(viewParent, Gravity.CENTER, 0, 0);
				return;
			}else{
				// With exactly one selected item, the loop leaves newFileItem set to that item,
				// and the single-item popup below is used.
				Set<NewFileItem> lstNewFileItemTemp = dicNewFileItemIntMultiSelected.keySet();
				for(NewFileItem fileItemTemp : lstNewFileItemTemp){
					newFileItem = fileItemTemp;
				}
			}		
		}	
		// Folders get rename-folder and delete-folder buttons. Files also get export. Both layouts
		// share the upload, move and cancel ids.
		if (newFileItem.isDirectory()) {
			if (viewLocalDirPopup == null) {
				viewLocalDirPopup = this.getLayoutInflater().inflate(R.layout.local_dir_popup, null);
				Button btn = (Button) viewLocalDirPopup.findViewById(R.id.upload);
				btn.setOnClickListener(popupClickListener);
				btn = (Button) viewLocalDirPopup.findViewById(R.id.renamedir);
				btn.setOnClickListener(popupClickListener);
				btn = (Button) viewLocalDirPopup.findViewById(R.id.move);
				btn.setOnClickListener(popupClickListener);				
				btn = (Button) viewLocalDirPopup.findViewById(R.id.deletedir);
				btn.setOnClickListener(popupClickListener);
				btn = (Button) viewLocalDirPopup.findViewById(R.id.cancel);
				btn.setOnClickListener(popupClickListener);
			}
			popupWindow.setContentView(viewLocalDirPopup);			
			popupWindow.setHeight(LayoutParams.WRAP_CONTENT);								
		} else {
			if (viewLocalFilePopup == null) {
				viewLocalFilePopup = this.getLayoutInflater().inflate(R.layout.local_file_popup, null);
				Button btn = (Button) viewLocalFilePopup.findViewById(R.id.upload);
				btn.setOnClickListener(popupClickListener);
				btn = (Button) viewLocalFilePopup.findViewById(R.id.export);
				btn.setOnClickListener(popupClickListener);					
				btn = (Button) viewLocalFilePopup.findViewById(R.id.rename);
				btn.setOnClickListener(popupClickListener);					
				btn = (Button) viewLocalFilePopup.findViewById(R.id.move);
				btn.setOnClickListener(popupClickListener);
				btn = (Button) viewLocalFilePopup.findViewById(R.id.delete);
				btn.setOnClickListener(popupClickListener);
				btn = (Button) viewLocalFilePopup.findViewById(R.id.cancel);
				btn.setOnClickListener(popupClickListener);
			}								
			popupWindow.setContentView(viewLocalFilePopup);					
			popupWindow.setHeight(LayoutParams.WRAP_CONTENT);				
		}
		popupWindow.getContentView().findViewById(R.id.upload).setEnabled(canUpload());
		if(boolBtnClickInput)
			popupWindow.showAsDropDown(_txtTitle);
		else
			popupWindow.showAtLocation(viewParent, Gravity.CENTER, 0, 0);
	}
	
	/**
	 * No menu items are added; the custom popup stands in for the menu. The row index is saved in
	 * position for the later action, and the "back" row and multi mode are ignored.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		if(!boolMultiMode){
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			position = info.position;
			NewFileItem newFileItem = _currentFileList.get(info.position);
			if(newFileItem.isBack())
				return;
			onPopupWindow(newFileItem,false);
		}
	}
	
	/**
	 * Adds up, in bytes, the length of every file CollectionManager lists under the folder,
	 * descending into each subfolder. For example, a 1000-byte file plus a subfolder with a
	 * 2048-byte file gives 3048.
	 */
	private long computeSizeOfUploadFolder(NewFileItem folderFileItem){
		long longSizeOfUploadFiles=0;
		final File file = folderFileItem.getFile();
		ArrayList<NewFileItem> lstNewFileItem = _collectionManager.getLocalFileList(file);		
		for(NewFileItem newFileItem : lstNewFileItem){							
			if(newFileItem.isDirectory()){
				longSizeOfUploadFiles+=computeSizeOfUploadFolder(newFileItem);
			}else{								
				File fileTemp = newFileItem.getFile();						
				longSizeOfUploadFiles+=fileTemp.length();
			}
		}		
		lstNewFileItem.clear();
		return longSizeOfUploadFiles;
	}
	
	/**
	 * Fetches the device's free-space report and splits it on "<br>". Starting at the third line,
	 * the first line containing the section is scanned: three tokens are skipped and the fourth is
	 * read as a number. The result is true only if that number is strictly greater than the
	 * required size, so an equal value gives false. A failed parse, or no matching line, also
	 * gives false.
	 */
	private boolean compareRemoteSpace(String strSectionInput,long longSizeOfUploadFilesInput){
		boolean boolRemoteHasSpace = false;		
		
		HttpCommand hc = new HttpCommand();
		String strFreeSpaceUrl = AppConfig.DEFAULT_HTTPPATH + "/FREE_SPACE.READ.chipsipcmd";
		String strHTML = hc.command(strFreeSpaceUrl);
		// strHTML comes straight from HttpCommand.command and is split without a check, so this
		// line depends on that call returning a string.
		String[] lstStrHTML = strHTML.split("<br>");
		String strSectionTemp = "";
		for(int i=2;i<lstStrHTML.length;i++){			
			strSectionTemp = lstStrHTML[i];
			if(strSectionTemp.contains(strSectionInput)){
				Scanner reader = null;
				try{
					reader = new Scanner(lstStrHTML[i]);
					reader.next(); // skip first token
					reader.next();
					reader.next();
					boolRemoteHasSpace = reader.nextLong()>longSizeOfUploadFilesInput;
				}catch(Exception e){
					
				}finally{
					if(reader!=null)
						reader.close();
				}
				break;
			}
		}
		return boolRemoteHasSpace;
	}
	
	/**
	 * A one-character remote path such as "/" gives false, so nothing is uploaded to the top
	 * level. The section is the first path segment: "/abc/def" gives "/abc", and "/abc" stays
	 * whole. The total size of the given local paths is turned into kilobytes by integer division
	 * (3048 bytes gives 2) before the comparison.
	 */
	private boolean isRemoteHasSpace(String strRemotePath,String[] lstStrPath){
		int index;
		boolean boolRemoteHasSpace=false;
		if(strRemotePath.length()!=1){
			index = strRemotePath.indexOf("/", 1);
			String strSection;
			if(index>0)
				strSection = strRemotePath.substring(0,index);
			else
				strSection = strRemotePath;			
			
			long longSizeOfUploadFiles = 0;
			for (String strPathTemp : lstStrPath) {
				File fileTemp = new File(strPathTemp);
				if(fileTemp.isDirectory())
					longSizeOfUploadFiles+=computeSizeOfUploadFolder(new NewFileItem(fileTemp));
				else
					longSizeOfUploadFiles+=fileTemp.length();
					
			}			
			longSizeOfUploadFiles = (longSizeOfUploadFiles/1024);					
			boolRemoteHasSpace = compareRemoteSpace(strSection,longSizeOfUploadFiles);
		}
		return boolRemoteHasSpace;
	}
	
	/**
	 * Same section and size rule as above. The size measured is that of the long-pressed row,
	 * _currentFileList.get(position).
	 */
	private boolean isRemoteHasSpace(String strRemotePath,NewFileItem newFileItemInput){
		int index;
		boolean boolRemoteHasSpace=false;
		if(strRemotePath.length()!=1){
			index = strRemotePath.indexOf("/", 1);
			String strSection;
			if(index>0)
				strSection = strRemotePath.substring(0,index);
			else
				strSection = strRemotePath;
			long longSizeOfUploadFiles = 0;
			NewFileItem newFileItem = _currentFileList.get(position);
			if(newFileItem.isDirectory()){							
				longSizeOfUploadFiles+=computeSizeOfUploadFolder(newFileItem);
			}else{								
				File fileTemp = newFileItem.getFile();						
				longSizeOfUploadFiles+=fileTemp.length();
			}
			longSizeOfUploadFiles = (longSizeOfUploadFiles/1024);					
			boolRemoteHasSpace = compareRemoteSpace(strSection,longSizeOfUploadFiles);
		}
		return boolRemoteHasSpace;
	}
	
	/**
	 * Same rule, applied to the summed size of every item in the selection set.
	 */
	private boolean isRemoteHasSpace(String strRemotePath,Set<NewFileItem> lstNewFileItemTemp){
		int index;
		boolean boolRemoteHasSpace=false;
		if(strRemotePath.length()==1){
			return boolRemoteHasSpace;
		}else{
			index = strRemotePath.indexOf("/", 1);
			String strSection;
			if(index>0)
				strSection = strRemotePath.substring(0,index);
			else
				strSection = strRemotePath;
			long longSizeOfUploadFiles = 0;						
			for(NewFileItem newFileItem : lstNewFileItemTemp){
				if(newFileItem.isDirectory()){
					longSizeOfUploadFiles+=computeSizeOfUploadFolder(newFileItem);
				}else{								
					File fileTemp = newFileItem.getFile();					
					longSizeOfUploadFiles+=fileTemp.length();
				}
			}
			longSizeOfUploadFiles = (longSizeOfUploadFiles / 1024);		
			boolRemoteHasSpace = compareRemoteSpace(strSection,longSizeOfUploadFiles);
			return boolRemoteHasSpace;
		}
	}
	
	
	/**
	 * Carries out a popup or menu button by its view id. Move, delete, rename and create-folder
	 * only open a dialog here; the work happens when that dialog is confirmed.
	 */
	public void onContextItemSelected( int intIDInput) {		
		if(intIDInput == R.id.upload){
			// onActivityResult branches on the result code that the child sets, not on this
			// request code.
			Intent intent = new Intent(CollectionActivity.this,ChooseLocationActicity.class);
			startActivityForResult(intent, 3345678);
		}else if(intIDInput == R.id.export){
			NewFileItem newFileItem = null;
			// Export appears only on the single-file popup, which multi mode shows only with
			// exactly one selection, so the loop yields that item.
			if(boolMultiMode){
				Set<NewFileItem> lstNewFileItemTemp = dicNewFileItemIntMultiSelected.keySet();
				for(NewFileItem fileItemTemp : lstNewFileItemTemp){
					newFileItem = fileItemTemp;
				}
			}else
				newFileItem = _currentFileList.get(position);
			Intent email = new Intent(android.content.Intent.ACTION_SEND);
			email.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(newFileItem.getFile()));
			// The file is sent as a generic binary stream through a chooser, so any app accepting
			// ACTION_SEND can receive it.
			email.setType("application/octet-stream");
			String strMessage = getString(R.string._send_email);
			startActivity(Intent.createChooser(email, strMessage));
		}else if(intIDInput == R.id.rename){
			showRenameDialog(getString(R.string.msg_rename_file));
		}else if(intIDInput == R.id.renamedir){
			showRenameDialog(getString(R.string.msg_rename_folder));
		}else if(intIDInput == R.id.move){
			showMoveDialog(getString(R.string.move));
		}else if(intIDInput == R.id.moveMulti){
			showMoveDialog(getString(R.string.move));
		}else if(intIDInput == R.id.deleteMulti){
			showDeleteDialog(getString(R.string.file_delete_msg));
		}else if(intIDInput == R.id.delete){
			showDeleteDialog(getString(R.string.file_delete_msg));
		}else if(intIDInput == R.id.deletedir){
			showDeleteDialog(getString(R.string.folder_delete_msg));
		}else if(intIDInput ==R.id.cancel){
			popupWindow.dismiss();
		}else if(intIDInput == R.id.create_new_folder){
			showMakeDirDialog();
		}else if(intIDInput == R.id.sort_by_name){
			// The sort choice is stored in shared CommonResource state and stays in effect for
			// later list loads.
			CommonResource.intSortType=0;
			showFileList(INT_ITEM_SHOW_POSITION);			
		}else if(intIDInput == R.id.sort_by_type){
			CommonResource.intSortType=1;
			showFileList(INT_ITEM_SHOW_POSITION);
		}else if(intIDInput == R.id.sort_by_date){
			CommonResource.intSortType=2;
			showFileList(INT_ITEM_SHOW_POSITION);
		}
	}
	
	/**
	 * Remote target folder chosen for an upload. The worker threads write it, and it is re-encoded
	 * after the space check. startUpload and startUploadFromSDCard read it later, including after
	 * a replace dialog.
	 */
	private String strUploadFolderPath= null;
	@Override
	protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Moves go through File.renameTo into the chosen local folder, keeping each file's name.
		if (resultCode == AppConfig.INT_CODE_MOVEPATH_LOCAL) {
			File file = null;			
			boolean boolResult=true;
			String strLocalPath = data.getStringExtra("path");
			if(boolMultiMode){
				Set<NewFileItem> lstNewFileItemTemp = dicNewFileItemIntMultiSelected.keySet();
				for(NewFileItem newFileItem : lstNewFileItemTemp){
					file = newFileItem.getFile();
					// The &= keeps moving the remaining items after a failure. The toast then
					// reports failure if any single move failed.
					boolResult &= file.renameTo(new File(strLocalPath+"/"+file.getName()));
				}
				final boolean boolResultRunnable = boolResult;				
				handler.post(new Runnable(){					
					@Override
					public void run() {						
						toggleButton(false);
						String s;
						if(boolResultRunnable)
							s = getString(R.string._move_successful);
						else
							s = getString(R.string.fail_move_msg);
						CommonResource.showToast(CollectionActivity.this,s, Toast.LENGTH_LONG);
						showFileList(INT_ITEM_SHOW_POSITION);
					}
				});							
			}else{
				NewFileItem newFileItem = _currentFileList.get(position);
				file = newFileItem.getFile();
				boolResult = file.renameTo(new File(strLocalPath+"/"+file.getName()));
				String s;
				if(boolResult)
					s = getString(R.string._move_successful);
				else
					s = getString(R.string.fail_move_msg);
				CommonResource.showToast(CollectionActivity.this, s, Toast.LENGTH_LONG);
				showFileList(INT_ITEM_SHOW_POSITION);
			}			
		}else if(resultCode==AppConfig.INT_CODE_UPLOAD_COLLECTION){
			strUploadFolderPath = data.getStringExtra("path");
			// The device is asked off the UI thread, under the loading dialog; what is shown goes
			// back through the handler.
			handler.post(StaticVariable.getShowLoadingDialogRunnable());
			new Thread() {
				public void run() {
					boolean boolHaveRemoteSpace = false;			
					if(boolMultiMode)
						boolHaveRemoteSpace = isRemoteHasSpace(strUploadFolderPath, dicNewFileItemIntMultiSelected.keySet());
					else
						boolHaveRemoteSpace = isRemoteHasSpace(strUploadFolderPath, _currentFileList.get(position));
			
					if(!boolHaveRemoteSpace){
						handler.post(new Runnable() {
							@Override
							public void run() {
								showNoSpaceDialog();
							}
						});
					}else{
						// The space check above used the raw path. Only the queued uploads get the
						// UTF-8 re-encoded form.
						strUploadFolderPath = UtilsString
								.getStringByEncode(strUploadFolderPath, "iso-8859-1",
										"UTF-8");				
						// Every selected item is marked for upload first. The existence check
						// stops at the first item already on the device, and then the whole batch
						// waits for the replace dialog.
						boolean boolRepeatData = false;
						if(boolMultiMode){
							Set<NewFileItem> lstNewFileItemTemp = dicNewFileItemIntMultiSelected.keySet();
							for(NewFileItem newFileItemTemp : lstNewFileItemTemp){
								newFileItemTemp.setUploadPath(strUploadFolderPath);
								newFileItemTemp.setStatus(Status.Upload);
								newFileItemTemp.setDownLoadComplete(false);
								boolRepeatData = CommonResource.mTempServerManager.isFileExists(newFileItemTemp);
								if(boolRepeatData)
									break;
							}
						}else{
							NewFileItem newFileItem = _currentFileList.get(position);
							newFileItem.setUploadPath(strUploadFolderPath);
							newFileItem.setStatus(Status.Upload);
							newFileItem.setDownLoadComplete(false);
							boolRepeatData = CommonResource.mTempServerManager.isFileExists(newFileItem);
						}
						if(boolRepeatData){
							handler.post(new Runnable() {
								@Override
								public void run() {
									showReplaceDialog(getString(R.string.file_replace_msg),false,null);
								}
							});
						}else{
							// With no clashes, the upload is queued right here on the worker
							// thread.
							startUpload();
						}
						// The tab switch is posted even while the replace dialog is still open.
						handler.post(new Runnable() {
							@Override
							public void run() {
								CommonCaller.switchTab(2);
							}
						});
					}						
					// Posted last, so the loading dialog closes after any dialog posted above.
					handler.post(StaticVariable.getCloseLoadingDialogRunnable());
				}
			}.start();
		}else if(resultCode==AppConfig.INT_CODE_UPLOAD_SDCARD){
			// Uploads from the device picker carry an array of local paths plus the remote folder.
			final String[] filePath = data.getStringArrayExtra("path");			
			strUploadFolderPath = data.getStringExtra("remotepath");			
			handler.post(StaticVariable.getShowLoadingDialogRunnable());
			new Thread() {
				public void run() {
					boolean boolHaveRemoteSpace = isRemoteHasSpace(strUploadFolderPath,filePath);
					if(boolHaveRemoteSpace){
						strUploadFolderPath = UtilsString.getStringByEncode(strUploadFolderPath, "iso-8859-1", "UTF-8");				
						boolean boolRepeatData = false;
						List<NewFileItem> lstNewFileItemTemp = new ArrayList<NewFileItem>();				
						// Items are built from the raw paths and marked for upload before any of
						// them is checked against the device.
						for (String str : filePath) {					
							File fileTemp=new File(str);
							NewFileItem item=new NewFileItem(fileTemp);
							lstNewFileItemTemp.add(item);
							item.setUploadPath(strUploadFolderPath);
							item.setStatus(Status.Upload);
							item.setDownLoadComplete(false);
						}				
						for(NewFileItem item : lstNewFileItemTemp){				
							boolRepeatData = CommonResource.mTempServerManager.isFileExists(item);
							if(boolRepeatData)
								break;					
						}	
						if(boolRepeatData){
							handler.post(new Runnable() {
								@Override
								public void run() {
									showReplaceDialog(getResources().getString(R.string.file_replace_msg),true,lstNewFileItemTemp);
								}
							});
						}else{
							startUploadFromSDCard(lstNewFileItemTemp);
						}
					}else{
						handler.post(new Runnable() {
							@Override
							public void run() {
								showNoSpaceDialog();
							}
						});
					}
					handler.post(StaticVariable.getCloseLoadingDialogRunnable());
				}
			}.start();
		}
	}
	
	/**
	 * Queues each non-hidden item. When the device already has an item of that name, its remote
	 * copy is deleted first. Each item goes through remove and then enqueue on transManager, the
	 * same pair used by every upload path here. A folder is queued itself and then its contents,
	 * under a remote path extended by its name: "/abc" plus folder "pics" gives "/abc/pics".
	 */
	private void startUploadFromSDCard(List<NewFileItem> lstNewFileItemTemp){
		CommonCaller.boolShowUploadLock =true;
		boolean boolResult = false;
		for(final NewFileItem itemTemp : lstNewFileItemTemp){
			File fileTemp = itemTemp.getFile();
			if( !CollectionManager.isHiddenFile(fileTemp) ){
				itemTemp.setUploadPath(strUploadFolderPath);
				itemTemp.setStatus(Status.Upload);
				itemTemp.setDownLoadComplete(false);
				boolResult = CommonResource.mTempServerManager.isFileExists(itemTemp);				
				if(boolResult){
					NewFileItem deleteFileItem = new NewFileItem(itemTemp.getFile());
					// The path goes as it is: deleteRemoteFile encodes it, as the upload does.
					deleteFileItem.setPath(strUploadFolderPath);
					try {
						CommonResource.mTempServerManager.deleteRemoteFile(deleteFileItem);
					} catch (IOException e) {
						Log.d("DOLDOA", e.toString());
					}
				}
				
				CommonResource.transManager.remove(itemTemp);
				CommonResource.transManager.enqueue(itemTemp);

				if (itemTemp.isDirectory()){
					uploadFilesFromSDCard(itemTemp.getFile(), strUploadFolderPath+"/" + itemTemp.getName());					
				}
			}
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				CommonCaller.switchTab(2);
			}
		});
		CommonResource.removeTask = null;
	}
	
	/**
	 * Walks the folder on disk recursively and queues every non-hidden entry under
	 * strRemotePathInput. Unlike uploadFiles, it makes no remote existence check or delete for
	 * these children.
	 */
	private void uploadFilesFromSDCard(File fileTempInput,String strRemotePathInput){		
		File[] lstFileUpload = fileTempInput.listFiles();		
		for(File fileTemp : lstFileUpload){
			if( !CollectionManager.isHiddenFile(fileTemp) ){
				NewFileItem item = new NewFileItem(fileTemp);
				item.setUploadPath(strRemotePathInput);
				item.setStatus(Status.Upload);
				item.setDownLoadComplete(false);
				CommonResource.transManager.remove(item);
				CommonResource.transManager.enqueue(item);
				if(fileTemp.isDirectory()){
					uploadFilesFromSDCard(fileTemp,strRemotePathInput+"/"+fileTemp.getName());
				}
			}
		}
	}

	/**
	 * Runs on a worker thread, either from onActivityResult or from the replace dialog, so every
	 * UI change is posted to the handler. It does nothing until a remote folder has been chosen.
	 */
	private void startUpload(){
		if(strUploadFolderPath!=null){
			CommonCaller.boolShowUploadLock =true;
			boolean boolResult = false;
			if(boolMultiMode){
				Set<NewFileItem> lstNewFileItemTemp = dicNewFileItemIntMultiSelected.keySet();		
				for(NewFileItem newFileItem : lstNewFileItemTemp){
					final File fileTemp = newFileItem.getFile();
					if( !CollectionManager.isHiddenFile(fileTemp) ){
						newFileItem.setUploadPath(strUploadFolderPath);
						newFileItem.setStatus(Status.Upload);
						newFileItem.setDownLoadComplete(false);
						boolResult = CommonResource.mTempServerManager.isFileExists(newFileItem);						
						if(boolResult){
							NewFileItem deleteFileItem = new NewFileItem(newFileItem.getFile());
							deleteFileItem.setPath(strUploadFolderPath);
							try {
								CommonResource.mTempServerManager.deleteRemoteFile(deleteFileItem);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}						
						CommonResource.transManager.remove(newFileItem);
						CommonResource.transManager.enqueue(newFileItem);
						if (newFileItem.isDirectory()){
							uploadFiles(strUploadFolderPath+"/" + newFileItem.getName(),newFileItem.getName(),newFileItem);
						}
					}
				}		
				// After a multi upload, the mode is left and the list reloaded, which drops the
				// select-all row and the selection.
				handler.post(new Runnable() {
					@Override
					public void run() {
						toggleButton(false);
						_currentFileList = _collectionManager.getCollectionFileList(_currentFile);
						showFileList(INT_ITEM_SHOW_POSITION);
					}
				});	
			}else{
				// The single-item path takes the long-pressed row at position, which must still
				// index the list shown when the upload was picked.
				final NewFileItem newFileItem = _currentFileList.get(position);				
				newFileItem.setUploadPath(strUploadFolderPath);
				newFileItem.setStatus(Status.Upload);
				newFileItem.setDownLoadComplete(false);				
				boolResult = CommonResource.mTempServerManager.isFileExists(newFileItem);				
				if(boolResult){
					NewFileItem deleteFileItem = new NewFileItem(newFileItem.getFile());
					deleteFileItem.setPath(strUploadFolderPath);
					try {
						CommonResource.mTempServerManager.deleteRemoteFile(deleteFileItem);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}								
				CommonResource.transManager.remove(newFileItem);
				CommonResource.transManager.enqueue(newFileItem);
				if (newFileItem.isDirectory()){					
					uploadFiles(strUploadFolderPath+"/" + newFileItem.getName(),newFileItem.getName(),newFileItem);
				}
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					CommonCaller.switchTab(2);
				}
			});
			CommonResource.removeTask = null;
		}
	}
	
	
	/**
	 * Recursively queues a local folder's non-hidden contents under strPath, using
	 * CollectionManager's listing. Each child that already exists on the device is deleted
	 * remotely before it is queued.
	 */
	private void uploadFiles(String strPath,String strName,NewFileItem folderFileItem) {		
		final File file = folderFileItem.getFile();
		ArrayList<NewFileItem> lstNewFileItem = _collectionManager.getLocalFileList(file);		
		for(NewFileItem newFileItem : lstNewFileItem){
			File fileTemp = newFileItem.getFile();
			if( !CollectionManager.isHiddenFile(fileTemp) ){			
				newFileItem.setUploadPath(strPath);
				newFileItem.setStatus(Status.Upload);
				newFileItem.setDownLoadComplete(false);
				boolean boolResult = CommonResource.mTempServerManager.isFileExists(newFileItem);				
				if(boolResult){
					NewFileItem deleteFileItem = new NewFileItem(newFileItem.getFile());
					deleteFileItem.setPath(strPath);
					try {
						CommonResource.mTempServerManager.deleteRemoteFile(deleteFileItem);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}							
				CommonResource.transManager.remove(newFileItem);
				CommonResource.transManager.enqueue(newFileItem);
				if(newFileItem.isDirectory()){								
					uploadFiles(strPath+"/"+newFileItem.getName(),strName+"/"+newFileItem.getName(),newFileItem);
				}
			}
		}
		lstNewFileItem.clear();
		return;
	}
	
	/**
	 * Confirming runs the pending upload on a new thread under the loading dialog. The SD-card
	 * flag picks whether the given item list or the current selection is uploaded. Cancelling
	 * queues nothing.
	 */
	private void showReplaceDialog(String msg,final boolean boolFromSDCardInput,final List<NewFileItem> lstNewFileItemInput) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);	
		alert.setTitle(AppConfig.STR_REPLACE);
		alert.setMessage(msg);
		alert.setPositiveButton(AppConfig.STR_REPLACE,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						handler.post(StaticVariable.getShowLoadingDialogRunnable());
						new Thread() {
							public void run() {
								if(boolFromSDCardInput){
									startUploadFromSDCard(lstNewFileItemInput);	
								}else{
									startUpload();	
								}						
								handler.post(StaticVariable.getCloseLoadingDialogRunnable());
							}
						}.start();
					}
				});
		alert.setNegativeButton(AppConfig.STR_CANCEL,
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
						
					}
				});
		alert.show();
	}
	
	/**
	 * The chosen local folder comes back through onActivityResult with the result code
	 * INT_CODE_MOVEPATH_LOCAL.
	 */
	private void showMoveDialog(String strTitle){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(strTitle);
		alert.setMessage(getString(R.string._move_ask));		
		alert.setPositiveButton( getString(R.string.move), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {						
						Intent intent = new Intent(CollectionActivity.this, LocalPathActivity.class);
						startActivityForResult(intent, AppConfig.INT_CODE_MOVEPATH_LOCAL);
					}
				});
		alert.setNegativeButton(R.string.cancel, null);
		alert.show();
	}
	
	/**
	 * Extension of the file being renamed, dot included. It is kept out of the edit field and
	 * added back on confirm. It is a field so the dialog's listener can read it, and it is reset
	 * on every call.
	 */
	String ext;
	private void showRenameDialog(String title) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		ext="";
		alert.setTitle(title);		
		final EditText input = new EditText(this);
		final NewFileItem newFileItemButton;
		NewFileItem newFileItem = null;
		// In multi mode the rename target is the only selected item, since the rename buttons
		// appear only in the single-item popups.
		if(boolMultiMode){
			Set<NewFileItem> lstNewFileItemTemp = dicNewFileItemIntMultiSelected.keySet();
			for(NewFileItem fileItemTemp : lstNewFileItemTemp){
				newFileItem = fileItemTemp;
			}
		}else
			newFileItem = _currentFileList.get(position);
		String fileName=newFileItem.getName();
		// Only the last dot counts: "song.mp3" shows "song" with ext ".mp3", and "a.tar.gz" shows
		// "a.tar" with ext ".gz". A name with no dot is shown whole, with an empty ext.
		if(fileName.lastIndexOf(".")!=-1){
			ext = fileName.substring(fileName.lastIndexOf("."));
			input.setText(fileName.substring(0, fileName.lastIndexOf(".")));
		}else
			input.setText(newFileItem.getName());
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		alert.setView(input);
		newFileItemButton=newFileItem;
		alert.setPositiveButton(getString(R.string.rename),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String newName = input.getText().toString()+ext;
						// A cleared field leaves newName equal to ext alone, and that case is
						// ignored.
						if (newName != null && !newName.equals("" +ext)) {
							File repeatFile=new File(newFileItemButton.getFile().getParent()+"/"+newName);
							// If a file with the new name already exists in the same folder, the
							// user is asked first, through showRenameConfirmDialog.
							if (repeatFile.exists()) {
								showRenameConfirmDialog(newFileItemButton.getFile(), newName);
							}else {
								if(boolMultiMode)
									toggleButton(false);
								if (_collectionManager.rename(newFileItemButton.getFile(), newName)){
									CommonResource.showToast(CollectionActivity.this, AppConfig.STR_MSG_RENAME_OK, Toast.LENGTH_LONG);
								}else
									CommonCaller.alertMessage(CollectionActivity.this, AppConfig.APP_NAME, R.string._fail_rename);
								_currentFileList = _collectionManager.getCollectionFileList(_currentFile);							
								// The list is reloaded and scrolled to the renamed entry, or to
								// the top if its name is not found.
								showFileList(getRenamePosition(newName));
							}
						}
					}
				});
		alert.setNegativeButton(AppConfig.STR_CANCEL, null);
		final AlertDialog alertDialog = alert.create();
		input.selectAll();		
		input.setOnFocusChangeListener(new OnFocusChangeListener(){
		      @Override
		      public void onFocusChange(View v, boolean hasFocus) {
		        if(hasFocus){
		        	alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		        }
		      }});
		alertDialog.show();
	}
	
	
	/**
	 * On confirm, every selected item is deleted, or the long-pressed one outside multi mode.
	 * Success is reported only if each delete succeeded. The list then reloads at the last
	 * recorded first visible row, so the view keeps its place.
	 */
	private void showDeleteDialog(String msg) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(AppConfig.STR_DELETE);
		alert.setMessage(msg);
		alert.setPositiveButton(AppConfig.STR_DELETE,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						boolean boolDelete=true;
						if(boolMultiMode){
							Set<NewFileItem> lstNewFileItemTemp = dicNewFileItemIntMultiSelected.keySet();			
							for(NewFileItem newFileItem : lstNewFileItemTemp){
								boolDelete &= _collectionManager.deleteFile(newFileItem.getFile());
							}	
							toggleButton(false);
						}else{
							boolDelete = _collectionManager.deleteFile(_currentFileList.get(position).getFile());
						}
						if (boolDelete){
							CommonResource.showToast(CollectionActivity.this, AppConfig.STR_MSG_DELETE_OK, Toast.LENGTH_LONG);
						}else
							CommonCaller.alertMessage(CollectionActivity.this, AppConfig.APP_NAME, R.string._fail_delete);

						_currentFileList = _collectionManager.getCollectionFileList(_currentFile);
						showFileList(_intFirstVisibleItem);
					}
				});

		alert.setNegativeButton(AppConfig.STR_CANCEL, null);

		alert.show();
	}
	
	/**
	 * Finds the first row whose name equals newName and returns its index, or 0 when none matches.
	 */
	private int getRenamePosition(String newName){
		for (NewFileItem fileItem : _currentFileList) {
			if (newName.equals(fileItem.getName())) {
				return _currentFileList.indexOf(fileItem);
			}
		}
		return 0;
	}
	
	/**
	 * These hold the pending rename while the overwrite prompt is open.
	 */
	File renameFile;
	String repeatNewName;
	/**
	 * A confirmed prompt renames onto the existing name through CollectionManager.rename. What
	 * happens to the existing file is decided there.
	 */
	private void showRenameConfirmDialog(File targetFile, String newName) {
		renameFile = targetFile;
		repeatNewName = newName;
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string._file_exists));
		alert.setMessage(getString(R.string._file_exists_modify));
		alert.setPositiveButton(getString(R.string._yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (_collectionManager.rename(renameFile, repeatNewName)) {
							CommonResource.showToast(CollectionActivity.this,AppConfig.STR_MSG_RENAME_OK, Toast.LENGTH_LONG);
						} else {
							CommonCaller.alertMessage(CollectionActivity.this, AppConfig.APP_NAME, R.string._fail_rename);
						}
						if(boolMultiMode)
							toggleButton(false);
						_currentFileList = _collectionManager.getCollectionFileList(_currentFile);
						showFileList(getRenamePosition(repeatNewName));
					}
				});

		alert.setNegativeButton(R.string.cancel, null);
		alert.show();
	}
	
	/**
	 * Switches the icons and the adapter mode. Turning the mode off also clears the adapter's
	 * selection flags and the selection map. It does not touch the rows, so each caller pairs it
	 * with handleSelectAllItem or showFileList to drop the select-all row.
	 */
	private void toggleButton(boolean boolToggleInput) {	
		if(boolToggleInput){
			_imageViewOperation.setBackgroundResource(R.drawable.operation);
			imgViewMultiSelection.setBackgroundResource(R.drawable.multi_selection_enabled);
		}else{				
			_adapter.selectAllItems(false);
			dicNewFileItemIntMultiSelected.clear();
			_imageViewOperation.setBackgroundResource(R.drawable.config);
			imgViewMultiSelection.setBackgroundResource(R.drawable.multi_selection);			
		}	
		boolMultiMode = boolToggleInput;
		_adapter.setBoolMultiMode(boolMultiMode);
		_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Upload needs the pro flag and a live remote device. Both are checked each time the popup or
	 * upload flow runs.
	 */
	private boolean canUpload() {
		return AppConfig.boolIsPro && CommonCaller.getBoolDeviceAlive();
	}
	
	private void showNoSpaceDialog(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(AppConfig.APP_NAME);
		alert.setMessage(getString(R.string._no_space_on_device));
		alert.setPositiveButton(getString(R.string._yes), null);
		alert.show();
	}
	
	/**
	 * Creates a folder inside _currentFile under the loading dialog. Only the first parameter is
	 * used; with none, boolResult stays false and the failure alert is shown. On success the list
	 * reloads at the top.
	 */
	public class MakeLocalFolderTask extends AsyncTask<String, Void, Void> {
		boolean boolResult = false;

		@Override
		protected void onPreExecute() {
			handler.post(StaticVariable.getShowLoadingDialogRunnable());
		}

		@Override
		protected Void doInBackground(String... params) {
			int intLength = params.length;
			if (intLength > 0) {
				String strFolder = params[0];
				boolResult = _collectionManager.makeDirectory(_currentFile, strFolder);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			handler.post(StaticVariable.getCloseLoadingDialogRunnable());		
			if (boolResult) {				
				CommonResource.showToast(CollectionActivity.this,R.string._create_successful, Toast.LENGTH_LONG);
				showFileList(INT_ITEM_SHOW_POSITION);
			} else {
				CommonCaller.alertMessage(CollectionActivity.this, AppConfig.APP_NAME, R.string._fail_create);
			}
		}
	}
	
	/**
	 * Tracks the first visible row while the list scrolls, and hands it to the adapter once
	 * scrolling stops.
	 */
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {				
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				_adapter.setPosition(_intFirstVisibleItem);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
							 int visibleItemCount, int totalItemCount) {
			_intFirstVisibleItem=firstVisibleItem;
		}
	};
			
}
