/*
 * Lets the user browse folders on a remote FTP or WebDAV server and pick one as the target of an
 * upload, move or copy. The chosen working directory is returned as the "path" extra, with a
 * result code that depends on the mode. Each listing runs on a worker thread that fills
 * currentFileList, then posts to a Handler that dismisses the progress dialog and shows the list.
 * The working directory of the shared CommonResource.mTempServerManager holds the navigation
 * state, and isRoot and lstPathName track where in the tree the view is.
 */
package com.obnonor.wistream.remote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obraro.common.util.CommonCaller;
import com.mileren.data_reader.R;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.commonresource.CommonResource;
import com.obnonor.wistream.file.FileItemListAdapter;
import com.obnonor.wistream.file.NewFileItem;
import com.obnonor.wistream.remote.ftp.FTPServer;
import com.obnonor.wistream.remote.webdav.WebDavServer;

import java.io.IOException;
import java.util.ArrayList;

public class ChooseLocationActicity extends Activity
{
	static final String TAG ="ChooseLocationActicity"; 
	FileItemListAdapter adapter;
	/**
	 * Row index handed to showFileList after each load, so the list is scrolled to its first row.
	 */
	private final int NO_SPEC_POSITION=0;
	boolean isFromSD=false;
	boolean boolMove=false;
	boolean boolCopy=false;
	ProgressDialog progressDialog;
	NewFileItem currentItem;
	// Empty until a listing succeeds, so a failed first listing shows no rows.
	ArrayList<NewFileItem> currentFileList = new ArrayList<NewFileItem>();
	Button btnCancel;
	Button btnUpload;
	String mParentName;
	String strSection=null;
	String strSourcePath=null;
	/**
	 * Prefix of the partition to hide at the top level in copy mode; onCreate derives it from
	 * strSourcePath.
	 */
	String strFilter=null;
	String strTitle = AppConfig.APP_NAME;
	ListView listServerFile;
	/**
	 * True while the top level is shown; the back key then does nothing, and copy mode filters the
	 * source partition out.
	 */
	boolean isRoot=true;
	Handler handler = new Handler();
	/**
	 * Stack of titles of the folders entered, with the root title first; changeDirectory pushes,
	 * changeDirectoryToParent pops, and the entries near the top label the back entry.
	 */
	private ArrayList<String> lstPathName = new ArrayList<String>();
	TextView txtTitle;
	
	 View.OnClickListener okClick = new View.OnClickListener()
	   {
	      public void onClick(View v)
	      {  
	      	try
			{
	      	  // At the top level with several partitions, a partition itself cannot be picked
	      	  // (except when moving), so the user must enter one first.
	      	  if(CommonResource.mTempServerManager.isRootFolder() && (CommonCaller.getBoolShowMultiPartition()&& !boolMove))
	          {
	      		  CommonResource.showToast(ChooseLocationActicity.this,"Choose Folder",Toast.LENGTH_SHORT);
	      		  return;
	          }
			} 
			catch (IOException e1)
			{
				e1.printStackTrace();
				return;
			}
	        Intent intent=new Intent();
	        try 
			{
				intent.putExtra("path", CommonResource.mTempServerManager.printWorkingDirectory());
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
	        // Modes are tested in this order, so move wins over copy and copy over SD upload, with
	        // the upload-collection code as the fallback.
	        if(boolMove)
	        {
	        	setResult(AppConfig.INT_CODE_MOVEPATH_REMOTE, intent);
	        	finish();
	        }
	        else if(boolCopy)
	        {
	        	setResult(AppConfig.INT_RESULT_CODE_COPY, intent);
	        	finish();
	        }
	        else if(isFromSD)
	        {
	          setResult(99438, intent);
	          finish();
	        }
	        else
	        {
	        	setResult(AppConfig.INT_CODE_UPLOAD_COLLECTION, intent);
	        	finish();
	        }
	      }
	   };
	View.OnClickListener cancelClick = new View.OnClickListener()
	{
	      public void onClick(View v)
	      {  
	            setResult(330);
	            finish();
	      }
	};
		   
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		strTitle = getString(R.string.remote);
		isFromSD=getIntent().getBooleanExtra("isFromSD", false);
		boolMove=getIntent().getBooleanExtra("boolMove", false);
		boolCopy=getIntent().getBooleanExtra("boolCopy", false);
		strSection=getIntent().getStringExtra("strSection");
		strSourcePath=getIntent().getStringExtra("strSourcePath");
		setContentView(R.layout.select_path);
		txtTitle = (TextView)findViewById(R.id.txtlocatTitle);
		btnUpload = (Button)findViewById(R.id.btnUpload);
		btnUpload.setOnClickListener(okClick);
		if(isFromSD)
		{
			btnUpload.setText(AppConfig.STR_UPLOAD);
		}
		if(boolMove)
		{
			TextView selectPathTextView = (TextView)findViewById(R.id.selectPathTextView);
			selectPathTextView.setText(getString(R.string._choose_move_loaction));
			btnUpload.setText(getResources().getString(R.string.move));
		}
		if(boolCopy)
		{
			TextView selectPathTextView = (TextView)findViewById(R.id.selectPathTextView);
			selectPathTextView.setText(getString(R.string._choose_target_loaction));
			btnUpload.setText(getResources().getString(R.string.copy));
			// Example: a source of "/sda1/x" gives "sda", which hides every "/sda..." entry at the
			// top level; any other source gives "sdb", and no source gives "/".
			if(strSourcePath==null)
			{
				strFilter="/";
			}
			else
			{
				if(strSourcePath.startsWith("/sda"))
				{
					strFilter="sda";
				}
				else
				{
					strFilter="sdb";
				}
			}
		}
		
		btnCancel= (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(cancelClick);
		
		listServerFile = (ListView)findViewById(R.id.lvFolder);
		listServerFile.setOnItemClickListener(itemClickEvent);
		adapter = new FileItemListAdapter(this, listServerFile);
		listServerFile.setAdapter(adapter);
		registerForContextMenu(listServerFile);
		// Replaces the shared server instance each time the activity is created; every listing and
		// the returned path below go through it.
		if(AppConfig.isWebdav)
		{
			
			CommonResource.mTempServerManager = new WebDavServer();
		}
		else
		{
			
			CommonResource.mTempServerManager = new FTPServer();
		}		
		// A given section becomes the root; otherwise the root is the single section, or the
		// remote root when several partitions are shown.
		if(strSection!=null)//如果在多区初始化时设置根目录
		{
			CommonResource.mTempServerManager.setRootPath(strSection);
		}
		else//返回到根路径
		{
			if(!CommonCaller.getBoolShowMultiPartition())
			{
				CommonResource.mTempServerManager.setRootPath("/"+CommonResource.strSingleSection);
			}
			else
			{
				CommonResource.mTempServerManager.setRootPath(AppConfig.STRING_REMOTE_ROOT_PATH);

			}
		}
		// In move mode with several partitions, strSection must have been passed; its first
		// character is dropped for the title, e.g. "/sda1" shows "sda1".
		if(boolMove && CommonCaller.getBoolShowMultiPartition())
	    {
			strTitle = strSection.substring(1);
	    }
		else
		{
			if(CommonCaller.getBoolShowMultiPartition())
			{
				strTitle = AppConfig.APP_NAME;
			}
			else
			strTitle = AppConfig.STR_FOLDER_VIEW;
		}
		txtTitle.setText(strTitle);
		// Seeds the title stack so the first back entry can be labelled with the root title.
		lstPathName.add(strTitle);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();	
		// Reloads on every resume; the listing runs off the UI thread, and showListHandler
		// dismisses this dialog.
		progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading_msg), true);
		this.getCurrentFileListHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Runs after changeDirectoryToParent finishes; it shows the list, then derives the title from
	 * the new working directory unless offline mode is on.
	 */
	private Handler showParentListHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			progressDialog.dismiss();	
			showFileList(NO_SPEC_POSITION);
			try
			{
				if( AppConfig.isOfflineMode)
					return;
				else
				{
					mParentName  =CommonResource.mTempServerManager.printWorkingDirectory();
					String[] lstStr = mParentName.split("/");
					String strTemp = "";
					if(CommonCaller.getBoolShowMultiPartition())
					{
						if("/".equals(mParentName))
						{
							strTemp = AppConfig.APP_NAME;
						}
						else
						{
							mParentName = mParentName.substring(mParentName.lastIndexOf("/")+1);
							// Takes the name's chars as ISO-8859-1 bytes and decodes those bytes
							// as UTF-8, so a UTF-8 name read one byte per char is shown correctly.
							mParentName = new String(mParentName.getBytes("iso-8859-1"),"UTF-8");
							strTemp= mParentName;
						}
					}
					else
					{
						// "/a".split("/") gives two parts, so a directory one level deep gets the
						// folder-view title.
						if(lstStr.length==2)
							strTemp= AppConfig.STR_FOLDER_VIEW;
						else
						{
							mParentName = mParentName.substring(mParentName.lastIndexOf("/")+1);
							strTemp= new String(mParentName.getBytes("iso-8859-1"),"UTF-8");
						}
					}
		    		txtTitle.setText(strTemp);
				
				}	
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}		
		}
	};
	
    /**
     * Connects if needed and builds the first listing on a worker thread, then hands off to
     * showListHandler on the Handler's thread.
     */
    private Handler getCurrentFileListHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if(!CommonResource.mTempServerManager.isConnected())
						{
							CommonResource.mTempServerManager.connect(AppConfig.DEFAULT_SERVER_HOST, AppConfig.DEFAULT_PORT, AppConfig.DEFAULT_USERNAME, AppConfig.DEFAULT_PASSWORD);
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					finally
					{
						// Runs even when connect threw, so the list is only built when connected,
						// and showListHandler is always posted to close the dialog.
						if(CommonResource.mTempServerManager.isConnected())
						{
							try 
							{	
								ArrayList<NewFileItem> tempList =  CommonResource.mTempServerManager.getCurrentFileList();
								
								// With a single partition, the root view lists that section's
								// contents. strSingleSection is "sda1"; it is entered as "/sda1",
								// since the listing above may already be in it. The first entry is
								// the back entry, and there is nowhere above the root.
								if(isRoot && !CommonCaller.getBoolShowMultiPartition())
								{
									tempList = CommonResource.mTempServerManager
											.getNextFileList("/"+CommonResource.strSingleSection);
									tempList.remove(0);
								}
								else if(boolMove && CommonCaller.getBoolShowMultiPartition())
								{
									tempList.remove(0);
								}
								else if(CommonResource.mTempServerManager.isRootFolder())
								{
									tempList.remove(0);
									for( NewFileItem item : tempList)
									{
										item.setPath("/"+item.getName());
									}
								}
								// Keeps only folders and back entries, since a file cannot be
								// chosen as a location.
								currentFileList = new ArrayList<NewFileItem>();
								for (NewFileItem item : tempList) 
								{
									if (item.isDirectory() || item.isBack())
										currentFileList.add(item);
								}
							} 
							catch (IOException e) 
							{
								e.printStackTrace();
							}
						}
						
						showListHandler.sendEmptyMessage(0);
					}
				}
			});
			thread.start();
		}	
	};

	private Handler showListHandler=new Handler()
	{		
		@Override
		public void handleMessage(Message msg)
		{
			// When not connected, the previous list stays on screen; it is empty if no listing has
			// succeeded yet.
			progressDialog.dismiss();
			if(CommonResource.mTempServerManager.isConnected())
			{
				showFileList(NO_SPEC_POSITION);
			}
		}		
	};
	
	private void showFileList(int fixPos)
	{
		// Walks backwards so that removing an entry does not shift the ones still to be checked.
		if(isRoot && boolCopy)
		{
			for(int i= currentFileList.size()-1;i>=0;i--)
			{
				NewFileItem item = currentFileList.get(i);
				if(item.getPath().startsWith("/"+strFilter))
				{
					currentFileList.remove(i);
				}
			}
		}
		adapter.setListItems(currentFileList);
		adapter.notifyDataSetChanged();
		listServerFile.setTextFilterEnabled(true);
		listServerFile.setSelection(fixPos);
	}
	
    /**
     * Enters the folder at the given row: the title is updated at once, and the listing is fetched
     * on a worker thread and shown by showListHandler.
     */
    private void changeDirectory(int position)
	{
		try
		{
			progressDialog = ProgressDialog.show(this, "", AppConfig.STR_LOADING_MSG, true);
			currentItem = currentFileList.get(position);
			
			mParentName  =CommonResource.mTempServerManager.printWorkingDirectory();
			mParentName = new String(mParentName.getBytes("iso-8859-1"),"UTF8");
			String[] lstStrPath = mParentName.split("/");//当前文件夹的层级
			// A directory one level deep ("/a" splits into two parts) or "/" means the top level
			// is being left.
			if(lstStrPath.length==2 || "/".equals(mParentName))
			{
				isRoot = false;
			}
			else
			{
				mParentName = mParentName.substring(mParentName.lastIndexOf("/")+1);
			}
			txtTitle.setText(currentItem.getName());
			
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						ArrayList<NewFileItem> tempList;
						
						if(CommonCaller.getBoolShowMultiPartition())
						{
							// At "/" the entry is entered by the absolute path set on it when the
							// root was listed; elsewhere it is entered by name, relative to the
							// working directory.
							if(!"/".equals(mParentName))
								tempList = CommonResource.mTempServerManager.getNextFileList(currentItem.getName());
							else
								tempList = CommonResource.mTempServerManager.getNextFileList(currentItem.getPath());
						}
						else
						{
							tempList = CommonResource.mTempServerManager.getNextFileList(currentItem.getName());
						}
							
						// The first entry of a listing is the back entry; it is labelled with the
						// stack top, the folder being left, before the new name is pushed.
						NewFileItem newFileItem = tempList.get(0);
						newFileItem.setName(AppConfig.STR_UPTO+lstPathName.get(lstPathName.size()-1));
						lstPathName.add(currentItem.getName());
						currentFileList = new ArrayList<NewFileItem>();
						for (NewFileItem item : tempList)
						{
							if (item.isDirectory() || item.isBack())
								currentFileList.add(item);
						}
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
					showListHandler.sendEmptyMessage(0);
				} 
			}).start();				
			
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			try
			{
				progressDialog.dismiss();
				CommonResource.showToast(this,AppConfig.STR_NETWORK_DISCONNECTED, Toast.LENGTH_LONG);
				CommonResource.mTempServerManager.disconnect();
				CommonResource.mTempServerManager.connect(AppConfig.DEFAULT_SERVER_HOST, AppConfig.DEFAULT_PORT, AppConfig.DEFAULT_USERNAME, AppConfig.DEFAULT_PASSWORD);	
			} 
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Goes up one level on a worker thread, trims the title stack, and posts to
	 * showParentListHandler; in offline mode it only closes the dialog.
	 */
	private void changeDirectoryToParent()
	{
		progressDialog = ProgressDialog.show(this, "", AppConfig.STR_LOADING_MSG, true);
		if( AppConfig.isOfflineMode)
		{
			progressDialog.dismiss();
		}
		else
		{			
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						ArrayList<NewFileItem> tempList = CommonResource.mTempServerManager.getParentFileList();
						String strWorkingDirectory =  CommonResource.mTempServerManager.printWorkingDirectory();
						String[] lstStrPath = strWorkingDirectory.split("/");//当前目录的层级
						// Pops the folder being left, so the back entry of the parent names the
						// entry two below the new top. Example: [root, A, B] becomes [root, A],
						// and the back entry reads STR_UPTO + root.
						lstPathName.remove(lstPathName.size()-1);
						if(boolMove)
						{
							// One level deep means the parent is the top level, where no back
							// entry is shown.
							if(lstStrPath.length==2)
							{
								isRoot = true;
								tempList.remove(0);
							}
							else
							{
								NewFileItem newFileItem = tempList.get(0);
								newFileItem.setName(AppConfig.STR_UPTO+lstPathName.get(lstPathName.size()-2));
							}
						}
						else
						{
							if(CommonCaller.getBoolShowMultiPartition())
							{
								if("/".equals(strWorkingDirectory))
								{
									isRoot = true;
									tempList.remove(0);
									for( NewFileItem item : tempList)
									{
										item.setPath("/"+item.getName());
									}
								}
								else
								{
									NewFileItem newFileItem = tempList.get(0);
									newFileItem.setName(AppConfig.STR_UPTO+lstPathName.get(lstPathName.size()-2));
								}
							}
							else
							{
								// With a single partition, depth two is the top level and depth
								// three relabels the back entry; deeper paths keep the name the
								// listing gave it.
								if(lstStrPath.length==2)
								{
									isRoot = true;
									tempList.remove(0);
								}
								else if(lstStrPath.length==3)
								{
									NewFileItem newFileItem = tempList.get(0);
									newFileItem.setName(AppConfig.STR_UPTO+lstPathName.get(lstPathName.size()-2));
								}
							}
						}
						currentFileList = new ArrayList<NewFileItem>();
						for (NewFileItem item : tempList)
						{
							if (item.isDirectory() || item.isBack())
								currentFileList.add(item);
						}
					} 
					catch (IOException e)
					{
						e.printStackTrace();
					}
					showParentListHandler.sendEmptyMessage(0);
				}
			}).start();
		}
	}
	
	AdapterView.OnItemClickListener itemClickEvent = new AdapterView.OnItemClickListener() 
	{
		public void onItemClick(AdapterView<?> parent, View v, int position,long id) 
		{
			NewFileItem selectedFile = currentFileList.get(position);			
			if (selectedFile.isBack())
				changeDirectoryToParent();
			else if (selectedFile.isDirectory())
				changeDirectory(position);
		}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// At the top level the back key is consumed and does nothing; the cancel button is the
			// way out.
			if (!isRoot)
				changeDirectoryToParent();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
}
