/*
 * Lists folder contents as NewFileItem rows for a folder browser under rootPath, and creates,
 * renames, deletes and measures files on storage. The listing methods share the isShowFile filter.
 * getFileList, getFolderList and getCollectionFileList put a row for the parent folder ahead of
 * the children when below rootPath, and getCollectionFileList puts sdcardFileItem first at
 * rootPath. getCollectionFileList refills the shared fileitemList, so a list returned earlier
 * changes on the next call. Deleting a plain file first drops it from the download record,
 * rewrites record.data and removes its transfer entry.
 */
package com.obnonor.wistream.local;

import android.os.Environment;

import com.obraro.common.util.CommonCaller;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.commonresource.CommonResource;
import com.obnonor.wistream.downloadrecorder.SerializeUtil;
import com.obnonor.wistream.file.NewFileItem;
import com.obnonor.wistream.file.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * Builds NewFileItem lists for a folder browser rooted at rootPath. Names starting with a dot,
 * hidden files and any name containing "_download" are left out.
 */
public class CollectionManager
{
	/**
	 * Returned by getCollectionFileList and getCollectionFileItemList; it is cleared and refilled
	 * on each getCollectionFileList call, so holders of an earlier result see it change.
	 */
	final ArrayList<NewFileItem> fileitemList = new ArrayList<NewFileItem>();
	/**
	 * One reused row that getCollectionFileList puts first when listing rootPath.
	 */
	final NewFileItem sdcardFileItem = new NewFileItem(AppConfig.STR_UPLOAD_SMART_DEVICE);
	/**
	 * Top of the browse tree: listing methods add a parent row only below it, and isShowFile
	 * applies the obb/asec/secure name filter only to its direct children.
	 */
	File rootPath = new File(Environment.getExternalStorageDirectory(),"WiFiDataReader");
	private boolean boolShowFolderOnly = false;
	public void setRootPath(File root)
	{
		rootPath = root;
	}
	
	public File getRootPath()
	{
		return rootPath;
	}
	
	public ArrayList<NewFileItem> getCollectionFileItemList()
	{
		return fileitemList;
	}
	
	public void showFolderOnly()
	{
		boolShowFolderOnly = true;
	}
	
	/**
	 * Lists the readable, visible children of file with no parent row; a missing folder gives an
	 * empty list.
	 */
	public ArrayList<NewFileItem> getLocalFileList(File file)
	{
		ArrayList<NewFileItem> lstNewFileItem = new ArrayList<NewFileItem>();
		if(file.exists())		
		{
			File[] lstFile = file.listFiles();
			for (File localFile : lstFile) 
			{			
				if(isShowFile(file, localFile))
				{				
					NewFileItem items = new NewFileItem(localFile);
					// lastIndexOf returns -1 only when "_download" appears nowhere in the name, so
					// "clip_download.tmp" is skipped and "clip.mp4" kept.
					if(localFile.getName().lastIndexOf("_download") == -1) // the file that is downloaded will not be displayed if it does not download complete
					{
						lstNewFileItem.add(items);
					}
				}			
			}			
			return lstNewFileItem;
		}
		else
		{
			return lstNewFileItem;
		}
	}

	/**
	 * Below rootPath the first row is named after the parent folder: listing R/A/B gives a first
	 * row "A", then B's children.
	 */
	public ArrayList<NewFileItem> getFileList(File file)
	{
		ArrayList<NewFileItem> lstNewFileItem = new ArrayList<NewFileItem>();
		if(file.exists())		
		{
			if(!file.equals(rootPath))	
				lstNewFileItem.add(new NewFileItem(file.getParentFile().getName()));
			File[] lstFile = file.listFiles();
			// null for a folder the system does not let us list, such as /mnt/ on some phones
			if (lstFile == null)
				lstFile = new File[0];
			for (File localFile : lstFile) 
			{			
				// The same visibility filter used by every listing method.
				if(isShowFile(file, localFile))
				{				
					NewFileItem items = new NewFileItem(localFile);
					if(localFile.getName().lastIndexOf("_download") == -1) // the file that is downloaded will not be displayed if it does not download complete
					{
						lstNewFileItem.add(items);
					}
				}			
			}			
			return lstNewFileItem;
		}
		else
		{
			return lstNewFileItem;
		}
	}

	/**
	 * Returns only subfolders. Below rootPath the first row is STR_COLLECTION when the parent is
	 * rootPath, else the parent's name: with root R, R/A starts with STR_COLLECTION and R/A/B
	 * starts with "A".
	 */
	public ArrayList<NewFileItem> getFolderList(File file)
	{
		ArrayList<NewFileItem> lstNewFileItem = new ArrayList<NewFileItem>();
		NewFileItem item;
		if(file.exists())		
		{	
			if(!file.equals(rootPath))
			{
				// Compares path strings, while the line above uses File.equals.
				if(file.getParentFile().getPath().equals( rootPath.getPath() ) == true)
					item = new NewFileItem(AppConfig.STR_COLLECTION);
				else
					item = new NewFileItem(file.getParentFile().getName());
				lstNewFileItem.add(item);
			}
			
			File[] lstFile = file.listFiles();
			// null for a folder the system does not let us list, such as /mnt/ on some phones
			if (lstFile == null)
				lstFile = new File[0];
			for (File localFile : lstFile) 
			{			
				// isDirectory is checked first, so plain files never reach isShowFile.
				if(localFile.isDirectory() && isShowFile(file, localFile))
				{				
					NewFileItem items = new NewFileItem(localFile);
					if(localFile.getName().lastIndexOf("_download") == -1) // the file that is downloaded will not be displayed if it does not download complete
					{
						lstNewFileItem.add(items);
					}
				}			
			}			
			return lstNewFileItem;
		}
		else
		{
			return lstNewFileItem;
		}
	}

	/**
	 * Same row rules as getFolderList but with files included, a device row at rootPath, and the
	 * shared fileitemList as the result.
	 */
	public ArrayList<NewFileItem> getCollectionFileList(File file)
	{		
		if(file.exists())		
		{
			File[] lstFile = file.listFiles();
			NewFileItem item;
			// The same list object is returned each time, so clearing it also empties any list a
			// caller got before.
			fileitemList.clear();
			if(file.equals(rootPath))
			{				
				// Type and name are set again on every call because the one object is reused.
				sdcardFileItem.setItemType(10);
				sdcardFileItem.setName(AppConfig.STR_UPLOAD_SMART_DEVICE);
				fileitemList.add(sdcardFileItem);
			}				 			
			else
			{
				if(file.getParentFile().getPath().equals( rootPath.getPath() ) == true)
					item = new NewFileItem(AppConfig.STR_COLLECTION);
				else
					item = new NewFileItem(file.getParentFile().getName());
				
				fileitemList.add(item);
			}
				
			for (File localFile : lstFile) 
			{			
				if(isShowFile(file, localFile))
				{				
					NewFileItem items = new NewFileItem(localFile);
					if(localFile.getName().lastIndexOf("_download") == -1) // the file that is downloaded will not be displayed if it does not download complete
					{
						fileitemList.add(items);
					}
				}			
			}			
			return fileitemList;
		}
		else
		{
			return fileitemList;
		}
	}
	
	/**
	 * Joins the parent path, "/" and newName: /a/b.txt renamed to c.txt becomes /a/c.txt. Failure
	 * shows as false from renameTo.
	 */
	public boolean rename(File targetFile, String newName) {
		return targetFile.renameTo(new File(targetFile.getParent()+"/"+newName));
	}

	/**
	 * Folders go to deleteFolder and report true regardless of what was deleted; plain files
	 * return File.delete's result.
	 */
	public boolean deleteFile(File targetFile) {
		boolean result = false;
		if (targetFile.isDirectory()){
			deleteFolder(targetFile);
			result = true;
		}
		else
		{
			// The record is updated and saved to record.data before the file goes, so the saved
			// record no longer lists it.
			if(CommonResource.getDownloadRecord() != null)
			{
				CommonResource.getDownloadRecord().deleteItem(targetFile);
				String sdpath = Environment.getExternalStorageDirectory().getAbsolutePath();
				String filePath= sdpath + "/Android/data/"+ AppConfig.DEFAULT_PACKAGE_NAME +"/record.data";
				SerializeUtil.serializable(filePath, CommonResource.getDownloadRecord());
			}
			
			// A Download-status item for this file is passed to transManager.remove before the
			// file is deleted.
			NewFileItem item = new NewFileItem(targetFile);	
			item.setStatus(Status.Download);
			CommonResource.transManager.remove(item);
			result = targetFile.delete();
		}
		return result;
	}
	/**
	 * Depth first: each file gets the same record and transfer cleanup as deleteFile, subfolders
	 * recurse, and dir is deleted last once emptied; delete results are not checked.
	 */
	public void deleteFolder(File dir)
	{
		File[] filelist = dir.listFiles();
		int listlen = filelist.length;
		for(int i=0; i < listlen; i++)
		{
			if(filelist[i].isDirectory()){
				deleteFolder(filelist[i]);
			}else{
				if(CommonResource.getDownloadRecord() != null)
				{
					CommonResource.getDownloadRecord().deleteItem(filelist[i]);
					String sdpath = Environment.getExternalStorageDirectory().getAbsolutePath();
					String filePath= sdpath + "/Android/data/"+ AppConfig.DEFAULT_PACKAGE_NAME +"/record.data";
					SerializeUtil.serializable(filePath, CommonResource.getDownloadRecord());
				}
				NewFileItem item = new NewFileItem(filelist[i]);	
				item.setStatus(Status.Download);
				CommonResource.transManager.remove(item);
				filelist[i].delete();
			}
		}
		dir.delete();
	}
	
	/**
	 * Recursive delete that leaves the download record and transManager alone. Returns
	 * dir.delete()'s result, or true when listFiles gives null; results for nested entries are
	 * ignored.
	 */
	public boolean deleteCacheFolder(File dir)
	{
		boolean result = false;
		File[] filelist = dir.listFiles();
		if(filelist != null)
		{
			int listlen = filelist.length;
			for(int i=0; i < listlen; i++)
			{
				if(filelist[i].isDirectory()){
					deleteCacheFolder(filelist[i]);
				}else{					
					filelist[i].delete();
				}
			}
			result = dir.delete();
		}
		else
		{
			result = true;
		}
		return result;
	}
	
	/**
	 * Empties dir but keeps dir itself, skipping entries whose path CommonCaller.isDownloadingFile
	 * reports; subfolders go through deleteCacheFolder.
	 */
	public void deleteFileList(File dir)
	{
		File[] filelist = dir.listFiles();
		if(filelist != null)
		{
			int listlen = filelist.length;
			for(int i=0; i < listlen; i++)
			{
				if( !CommonCaller.isDownloadingFile(filelist[i].getPath()) )
				{
					if(filelist[i].isDirectory()){
						deleteCacheFolder(filelist[i]);
					}else{					
						filelist[i].delete();
					}
				}
			}
		}
	}
	
	/**
	 * Used by isShowFile only for entries directly under rootPath.
	 */
	private boolean isNotShowFolder(File localFile)
	{
		//为路径/mnt和/mnt/secure设计
		if("obb".equals(localFile.getName()) || 
			"asec".equals(localFile.getName()) ||
			"secure".equals(localFile.getName()))
			return true;
		else
			return false;
	}

	/**
	 * Creates one folder inside file; false when file is null, missing or not a folder, or when
	 * mkdir fails, as it does when the folder already exists.
	 */
	public boolean makeDirectory(File file,String strFolder)
	{
		boolean boolResult = false;
		if(file != null && file.exists() && file.isDirectory())
		{
			File newFile = new File(file,strFolder);
			boolResult = newFile.mkdir();
		}
		return boolResult;
	}

	/**
	 * True for names starting with a dot or for anything File.isHidden reports.
	 */
	public static boolean isHiddenFile(File localFile)
	{
		return localFile.getName().startsWith(".") || localFile.isHidden();
	}
	
	/**
	 * Adds length() of file and every descendant, folders included: a folder reporting 4096 with
	 * files of 10 and 20 bytes totals 4126.
	 */
	public static long allFileSize(File file)
	{
		long longTemp = file.length();		
		if(file.isDirectory())
		{
			File[] lstFile = file.listFiles();
			
			for (File fileTemp : lstFile) 
			{
				longTemp += allFileSize(fileTemp);
			}
			
			return longTemp;			
		}
		else
		{
			return longTemp;
		}
	}
	
	/**
	 * Shown when readable and not hidden; for children of rootPath the name must also not be obb,
	 * asec or secure.
	 */
	private boolean isShowFile(File root, File file)
	{		
		return (file.canRead() && (!root.equals(rootPath) || !isNotShowFolder(file)) && !CollectionManager.isHiddenFile(file));
	}
}
