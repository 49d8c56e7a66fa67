/*
 * Provides an FTP-backed remote file server on top of an Apache Commons Net FTPClient, for
 * browsing, renaming, moving, deleting, downloading and uploading files. Browsing is stateful: the
 * shared client's working directory is the current folder, so navigation calls change directory
 * and then getCurrentFileList rebuilds a shared item list, with an "up" entry first. Downloads
 * stream into a local "<name>_download" file, resume from its length with a restart offset, then
 * move or copy the result into place and record it. Uploads append to the remote file from its
 * existing size. Remote names go out as ISO-8859-1 characters of their UTF-8 bytes, and the open
 * transfer stream sits in a field so stopTrans can close it while a transfer loop is running.
 */
package com.obnonor.wistream.remote.ftp;

import android.os.Environment;
import android.util.Log;

import com.obraro.common.util.CommonCaller;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.commonresource.CommonResource;
import com.obnonor.wistream.downloadrecorder.DownloadRecord;
import com.obnonor.wistream.downloadrecorder.SerializeUtil;
import com.obnonor.wistream.file.NewFileItem;
import com.obnonor.wistream.file.Status;
import com.obnonor.wistream.remote.FileTransCallback;
import com.obnonor.wistream.remote.RemoteFileServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.ArrayList;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FTPServer extends RemoteFileServer {

	/**
	 * The main control connection. Its working directory is the browsing state, so the order of
	 * calls matters: a change of directory has to come before getCurrentFileList for the listing
	 * to show the new folder.
	 */
	private final FTPClient mFTPClient = new FTPClient();
	
	/**
	 * Starts from the configured remote root and is replaced by setRootPath. isRootFolder compares
	 * against it, and getCurrentFileList uses it to leave the bare server root "/".
	 */
	private String ROOT_PATH = AppConfig.STRING_REMOTE_ROOT_PATH;
	
	/**
	 * Both are rewritten by every getCurrentFileList. The full name is the decoded working
	 * directory, which also becomes each listed item's parent path; the short name is the label
	 * for the "up" entry.
	 */
	String mParentName = null;
	String mParentFullName = null;
	
	/**
	 * The stream of the transfer in progress. It is held in a field so stopTrans can close it, and
	 * it is set back to null once a transfer ends, which tells stopTrans that nothing is running.
	 */
	InputStream mInputStream = null;
	OutputStream mOutputStream = null;
	
	boolean isLogin = false;
	
	public FTPServer()
	{
		// Every command and reply is echoed to standard output. The 30000 ms default timeout
		// applies to sockets the client opens from now on, including the one opened by connect.
		mFTPClient.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out)));
		mFTPClient.setDefaultTimeout(30000);
	}
	
	@Deprecated
	public FTPClient getFTPClient() {
		return mFTPClient;
	}

	/**
	 * Returns the server's reply path as given, without the UTF-8 decoding that getCurrentFileList
	 * applies, and falls back to ROOT_PATH when the command throws.
	 */
	public String printCurrentDirectory()
	{
		String strPath = ROOT_PATH;
		try {
			strPath = mFTPClient.printWorkingDirectory();
		} catch (IOException e) {
			Log.d("testing",e.toString());
		}
		return strPath;
		
	}

	@Override
	public boolean isRootFolder() throws IOException {
		// Compares the raw reply, not the decoded one. A null reply simply yields false.
		return ROOT_PATH.equals(mFTPClient.printWorkingDirectory());
	}
	
	@Override
	public boolean connect(String hostname, int port, String username, String password)
			throws IOException {
		boolean isSuccess = true;

		// After connect, the reply code is the server's greeting. Because of the short-circuit,
		// login is only tried when the greeting is positive. Either failure disconnects and
		// returns false.
		mFTPClient.connect(hostname, port);

		if (FTPReply.isPositiveCompletion(mFTPClient.getReplyCode()) == false
				|| mFTPClient.login(username, password) == false) {
			disconnect();
			isSuccess = false;
		}
		else{
			// Passive mode makes the client open each data connection itself. The global login
			// flag is only ever set to true here.
			mFTPClient.enterLocalPassiveMode();
			AppConfig.isLoginSuccess = true;
		}
		return isSuccess;
	}

	@Override
	public void disconnect() throws IOException {
		// Does nothing when there is no connection, so it can also be called after a connect that
		// failed.
		if (mFTPClient.isConnected())
			mFTPClient.disconnect();
	}

	@Override
	public boolean createFolder(String strFolder) throws IOException {
		// Sends the name as ISO-8859-1 characters of its UTF-8 bytes. For example, "é" is UTF-8
		// bytes C3 A9, which becomes two characters that the client writes back out as the same
		// two bytes. The folder is created relative to the working directory.
		return mFTPClient.makeDirectory(new String(strFolder.getBytes("UTF-8"),"iso-8859-1"));
	}
	
	/**
	 * Reused across calls and returned by reference. Each listing clears and refills it, so a list
	 * returned earlier changes under its holder. isRenameRepeat reads it.
	 */
	final ArrayList<NewFileItem> fileitemList = new ArrayList<NewFileItem>();
	@Override
	public synchronized ArrayList<NewFileItem> getCurrentFileList() throws IOException
	{
		mFTPClient.enterLocalPassiveMode();
		String strPath = mFTPClient.printWorkingDirectory();
		// Reverses the outgoing encoding, so a path made of UTF-8 bytes reads as proper text
		// again.
		strPath = new String(strPath.getBytes("iso-8859-1"),"UTF-8");
		
		// At the bare server root, this moves into ROOT_PATH, relative and without its leading
		// slash. For example, a root of "/data" is entered as "data". A root of "/" is skipped.
		if ("/".equals(strPath) && ROOT_PATH.length() > 1)
		{
			mFTPClient.changeWorkingDirectory(ROOT_PATH.substring(1));
		}
		
		FTPFile[] ftpFile = mFTPClient.listFiles();
		
		// The list is cleared only after listFiles has returned, so if listing throws, the
		// previous contents are kept.
		fileitemList.clear();

		mParentFullName = mFTPClient.printWorkingDirectory();
		mParentFullName = new String(mParentFullName.getBytes("iso-8859-1"), "UTF-8");
		// Keeps everything before the last slash. For example, "/a/b" gives "/a", and "/a" gives
		// "", which takes the first branch and becomes the app name.
		mParentName = mParentFullName.substring(0, mParentFullName.lastIndexOf("/"));
		if(mParentName.equals(""))
		{
			mParentName = AppConfig.APP_NAME;
		}
		else if(mParentName.equals(ROOT_PATH)) {
			if(CommonCaller.getBoolShowMultiPartition())
			{
				mParentName = mParentName.substring(1);
			}
			else
			{
				mParentName = AppConfig.STR_FOLDER_VIEW;
			}
		}
		else if (isRootFolder())
		{
			if (CommonCaller.getBoolShowSpecialFolder() == false)
			{
				mParentName = AppConfig.STR_FOLDER_VIEW;
			}
			else
			{
				mParentName = AppConfig.APP_NAME;
			}
		}
		else
		{
			// Keeps only the parent's last segment. For example, a working directory of "/a/b/c"
			// gives the parent "/a/b", which gives the label "b".
			mParentName = mParentName.substring(mParentName.lastIndexOf("/") + 1);
		}

		// The "up" entry always sits at index 0, and the server's entries follow in the order they
		// were listed.
		String parentPath = AppConfig.STR_UPTO + mParentName;
		NewFileItem upItem = new NewFileItem(parentPath);
		fileitemList.add(upItem);
		
		for (FTPFile file : ftpFile) 
		{
			NewFileItem newFileItem = new NewFileItem(file, mParentFullName);
			// Only files, never directories, are checked against the download record, and only
			// when a record exists.
			if (CommonResource.getDownloadRecord() != null
					&& newFileItem.isDirectory() == false
					&& CommonResource.getDownloadRecord().isExist(file)) {
				newFileItem.setIsAlreadyDownload(true);
			}
    	    	
			fileitemList.add(newFileItem);
		}
		return fileitemList;
	}
	
	/**
	 * A second, lazily created connection to the default host, kept between calls and reconnected
	 * only when it has dropped. Listing through it leaves the main client's working directory
	 * untouched.
	 */
	FTPClient listClient = null;
	@Override
	public synchronized ArrayList<NewFileItem> getCurrentFileList(String strPathInput) throws IOException
	{
		ArrayList<NewFileItem> lstNewFileItem = new ArrayList<NewFileItem>();
		
		if (listClient == null)
		{
			listClient = new FTPClient();
		}
		if (listClient.isConnected() == false)
		{
			listClient.connect(AppConfig.DEFAULT_SERVER_HOST, AppConfig.DEFAULT_PORT);


			listClient.setAutodetectUTF8(true);
			listClient.setDefaultTimeout(6000);
			listClient.setKeepAlive(true);
			listClient.setListHiddenFiles(true);
			
			if (FTPReply.isPositiveCompletion(listClient.getReplyCode()) == false
			        || listClient.login(AppConfig.DEFAULT_USERNAME, AppConfig.DEFAULT_PASSWORD) == false) 
			{
			} 
			else 
			{
				listClient.enterLocalPassiveMode();
			}
		}
		
		FTPFile[] ftpFile = listClient.listFiles(strPathInput);
		// listFiles receives the path unchanged, while the items get a decoded copy. So the caller
		// passes the path in its encoded form.
		String strCurrentPath = new String(strPathInput.getBytes("iso-8859-1"),"UTF-8");
		
		for (FTPFile file : ftpFile)
		{
			// Every name starting with "." is dropped, including "." and "..". Unlike
			// getCurrentFileList, no "up" entry is added.
			if (file.getName().startsWith(".") == false)
			{
				NewFileItem newFileItem = new NewFileItem(file,strCurrentPath);
				lstNewFileItem.add(newFileItem);
			}
		}
		return lstNewFileItem;

	}


	@Override
	public synchronized ArrayList<NewFileItem> getNextFileList(String dirName) throws IOException {

		// The result of changeWorkingDirectory is ignored. If the change fails, the listing that
		// follows is of the unchanged directory.
		String nextName = new String(dirName.getBytes("UTF-8"),"iso-8859-1");

		mFTPClient.changeWorkingDirectory(nextName);

		return getCurrentFileList();
	}

	@Override
	public synchronized ArrayList<NewFileItem> getParentFileList() throws IOException
	{
		// The refresh also updates the parent labels, so the "up" entry follows the move.
		mFTPClient.changeToParentDirectory();
		return getCurrentFileList();
	}
	
	@Override
	public boolean isRenameRepeat(String newName) {
		// A case-sensitive comparison against the last listing, which includes its "up" entry. It
		// is only as current as the most recent getCurrentFileList.
		for (NewFileItem item : fileitemList) {
			if(newName.equals(item.getName()))
				return true;
		}
		return false;
	}

	@Override
	public boolean moveRemoteFile(String strFilename, String strOldFolderPath, String strNewFolderPath) throws IOException {
		// The name and the old folder are encoded and joined with "/". For example, folder "/a",
		// name "f" and new folder "/b" rename "/a/f" to "/b/f".
		strFilename = new String(strFilename.getBytes("UTF-8"),"iso-8859-1");
		strOldFolderPath = new String(strOldFolderPath.getBytes("UTF-8"),"iso-8859-1");
		
		return mFTPClient.rename(strOldFolderPath + "/" + strFilename, strNewFolderPath + "/" + strFilename);
	}
	
	@Override
	public boolean moveRemoteDirectory(String strFilename, String strOldFolderPath, String strNewFolderPath) throws IOException 
	{
		strFilename = new String(strFilename.getBytes("UTF-8"),"iso-8859-1");
		strOldFolderPath = new String(strOldFolderPath.getBytes("UTF-8"),"iso-8859-1");
		
		// In FTP, RNFR/RNTO moves a directory the same way it moves a file, so this body matches
		// moveRemoteFile.
		return mFTPClient.rename(strOldFolderPath + "/" + strFilename, strNewFolderPath + "/" + strFilename);
	}

	@Override
	public boolean renameRemoteFile(String path, String oldName, String newName) throws IOException {
		String strOldName = "";
		String strNewName = "";
		// The "/" case avoids a double slash. For example, path "/" and name "x" give "/x", while
		// path "/a" gives "/a/x". The whole path is encoded after it is joined.
		if ("/".equals(path))
		{
			strOldName = path + oldName;
			strNewName = path + newName;
		}
		else
		{
			strOldName = path + "/" + oldName;
			strNewName = path + "/" + newName;
		}
		strOldName = new String(strOldName.getBytes("UTF-8"),"iso-8859-1");
		strNewName = new String(strNewName.getBytes("UTF-8"),"iso-8859-1");
		
		return mFTPClient.rename(strOldName, strNewName);
	}
	
	@Override
	public DownloadStatus download(NewFileItem downloadFile, String path, Status status)
			throws IOException 
	{
		if (downloadFile.isDirectory() == false) 
		{
			DownloadRecord downloadRecordList;
			// Creates the shared record when it is missing, so the addItem calls further down
			// always have a target.
			if (CommonResource.getDownloadRecord() != null) 
			{
				downloadRecordList = CommonResource.getDownloadRecord();
			}
			else 
			{
				CommonResource.setDownloadRecord(new DownloadRecord());
				downloadRecordList = CommonResource.getDownloadRecord();
			}
			
			//檢查遠端檔案是否存在
			String remotePath = downloadFile.getPath() + "/" + downloadFile.getName();
			
			// Encodes each segment on its own and rejoins them behind "/". A leading slash
			// produces an empty first segment, so "/a/f" becomes "//a/f".
			String[] segments = remotePath.split("/");
			String encodedPath = "";
			for(String s: segments)
			{
				String strEncodingTemp = new String(s.getBytes("UTF-8"), "iso-8859-1");
				encodedPath = encodedPath + "/" + strEncodingTemp;
			}
			
			remotePath = encodedPath;
			// Throws before any local path is built if the name, with its suffix, resolves outside
			// the target folder.
			requireInsideFolder(path, downloadFile.getName() + "_download");
			String localPath = path + "/" + downloadFile.getName() + "_download";
			
			mFTPClient.enterLocalPassiveMode();
			// Binary mode keeps the byte counts equal to the remote size, which the resume offset
			// and the progress both depend on.
			mFTPClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
			
			FTPFile[] remoteFile = mFTPClient.listFiles(remotePath);
			
			// Any result other than exactly one listed entry is treated as a missing remote file.
			if (remoteFile.length != 1) 
			{
				return DownloadStatus.Remote_File_Noexist;
			}
			
			long lRemoteSize = remoteFile[0].getSize();

			File f = new File(localPath);
			CommonCaller.setCompletingDownloadPath(localPath);

			//本地端檔案已存在
			if (f.exists()) 
			{
				long localSize = f.length();//檔案大小
				//本地端檔案大小大於遠端
				if (localSize >= lRemoteSize) 
				{
					return DownloadStatus.Local_Bigger_Remote;
				}

				// Opens the file in append mode and sets REST to the local length, so the server
				// sends only the bytes still missing. The offset applies to the next transfer
				// only.
				FileOutputStream out = new FileOutputStream(f, true);

			   mFTPClient.setRestartOffset(localSize); //設定續傳的Offset
				mInputStream = mFTPClient.retrieveFileStream(remotePath);
				//遠端檔案不存在
				if (mInputStream == null) {
					out.close();
					return DownloadStatus.Remote_File_Noexist;
				}
				
				byte[] bytes = new byte[1024];
				// For example, a remote size of 250,000 gives a step of 2,500 bytes, and 50,000
				// bytes already on disk start the progress at 20. Files under 100 bytes get a step
				// of 1.
				long step = lRemoteSize / 100;//一個百分比佔多少byte
				step = step < 1 ? 1 : step;
				long process = localSize /step;

				try
				{
					int c;
					while ((c = mInputStream.read(bytes)) != -1) 
					{
						out.write(bytes, 0, c);
						
					    localSize += c;
					    long nowProcess = localSize / step;
					    
					    // Reports progress only when the percentage rises, rather than once per
					    // 1024-byte read.
					    if (nowProcess > process) 
					    {
							process = nowProcess;
							downloadFile.setDownloadProgress((int)process);
							System.out.println(process);
					    }			
					}
				}catch(SocketException e){
					Log.d("DDDD",e.toString());
					out.close();
					mInputStream = null;
					CommonCaller.setCompletingDownloadPath("");
					return DownloadStatus.Download_Aborted;
				}catch(NullPointerException e)
				{
					Log.d("DDDD",e.toString());
					out.close();
					mInputStream = null;
					CommonCaller.setCompletingDownloadPath("");
					return DownloadStatus.Download_Aborted;
				}
				
				out.close();
				// The data stream has to be closed before completePendingCommand reads the final
				// transfer reply. Otherwise the reply would not arrive.
				if (mInputStream != null)
				{
					mInputStream.close();
					mInputStream = null;
				}
				
				if (mFTPClient.completePendingCommand()) 
				{
	    			File downloadCompleteFile = new File(path + "/" + downloadFile.getName() + "_download");
	    			
	    			// With Status.None, the finished file is renamed in place and the method
	    			// returns null rather than a status.
	    			if(status == Status.None)
	    			{
	    				File newFile= new File(path + "/" + downloadFile.getName());

	    				downloadCompleteFile.renameTo(newFile);
	    				return null;
	    			}
					requireInsideFolder(downloadFile.strDownloadPath, downloadFile.getName());
					File root = new File(downloadFile.strDownloadPath);
					// A child starting with "/" still resolves under root, which
					// requireInsideFolder has just checked.
					File newFile = new File(root, "/" + downloadFile.getName());
					File parentFile = newFile.getParentFile();
					if (parentFile.exists() == false) {
						parentFile.mkdirs();
					}
					downloadCompleteFile.renameTo(newFile);
					
	        		downloadFile.setDownLoadComplete(true);
	        		
        			// addItem and the write of record.data happen only for Status.Download. The
        			// record is serialized to the app's folder under external storage.
        			if (downloadRecordList.isRepeat(downloadCompleteFile) == false) 
        			{
	        			if(status == Status.Download)
	        			{
	        				downloadRecordList.addItem(downloadFile.getFTPFile(),  new File(path + "/" + downloadFile.getName()));
		        			String path1=Environment.getExternalStorageDirectory().getAbsolutePath();
		        			path1=path1+"/Android/data/"+AppConfig.DEFAULT_PACKAGE_NAME+"/record.data";
		        			SerializeUtil.serializable(path1, CommonResource.getDownloadRecord());
	        			}
        			}
					return DownloadStatus.Download_From_Break_Success;
				}
				else 
				{
					CommonCaller.setCompletingDownloadPath("");
					return DownloadStatus.Download_From_Break_Failed;
				}
			}
			//從頭開始下載
			else 
			{
				OutputStream out = new FileOutputStream(f);

				// No restart offset is set on this path, so the server sends the file from its
				// first byte.
				mInputStream = mFTPClient.retrieveFileStream(remotePath);
				//遠端檔案不存在
				if (mInputStream == null) 
				{
					out.close();
					return DownloadStatus.Remote_File_Noexist;
				}
				
				byte[] bytes = new byte[1024];
				long step = lRemoteSize / 100;//一個百分比佔多少byte
				step=step<1?1:step;
				long process = 0;
				long localSize = 0L;

				try
				{
					int c;
					while ((c = mInputStream.read(bytes)) != -1) 
					{
						out.write(bytes, 0, c);
						localSize += c;
						long nowProcess = localSize / step;
						if (nowProcess > process) 
						{
							process = nowProcess;
							downloadFile.setDownloadProgress((int)process);
							System.out.println(process);
						}
					}
				}catch(SocketException e) 
				{
					out.close();
					mInputStream = null;
					CommonCaller.setCompletingDownloadPath("");
					return DownloadStatus.Download_Aborted;
				}catch(NullPointerException e)  
				{
					out.close();
					mInputStream = null;
					CommonCaller.setCompletingDownloadPath("");
					return DownloadStatus.Download_Aborted;
				}
				
				out.close();
				
				if (mInputStream != null) {
					mInputStream.close();
					mInputStream = null;
				}
				
				// The completion result is read before the None check, so the None path renames
				// without looking at it.
				boolean isTransferComplete = mFTPClient.completePendingCommand();
				
    			if(status == Status.None)
    			{
	    			File downloadCompleteFile = new File(path + "/" + downloadFile.getName() + "_download");

	    			File newFile= new File(path + "/" + downloadFile.getName());

					downloadCompleteFile.renameTo(newFile);
					return null;
    			}
    			
    			if(isTransferComplete) 
    			{
	    			File downloadCompleteFile = new File(path + "/" + downloadFile.getName() + "_download");
					requireInsideFolder(downloadFile.strDownloadPath, downloadFile.getName());
					File root = new File(downloadFile.strDownloadPath);
					File newFile = new File(root, "/" + downloadFile.getName());
					File parentFile = newFile.getParentFile();
					if (parentFile.exists() == false) {
						parentFile.mkdirs();
					}
    		
	    			// This branch copies instead of renaming; the "_download" file goes once
	    			// copied, so the next download of that name starts afresh. A failed copy
	    			// fails the download.
	    			if (copyFile(downloadCompleteFile.getPath(), newFile.getPath())) downloadCompleteFile.delete();
	    			else
	    			{
	    				CommonCaller.setCompletingDownloadPath("");
	    				return DownloadStatus.Download_New_Failed;
	    			}
	    		
	        		downloadFile.setDownLoadComplete(true);
        			if (downloadRecordList.isRepeat(downloadCompleteFile) == false) 
        			{
	        			if(status == Status.Download )
	        			{
	        				downloadRecordList.addItem(downloadFile.getFTPFile(), new File(path + "/" + downloadFile.getName()));
		        			String sdpath=Environment.getExternalStorageDirectory().getAbsolutePath();
		        			sdpath=sdpath+"/Android/data/"+AppConfig.DEFAULT_PACKAGE_NAME+"/record.data";
		        			SerializeUtil.serializable(sdpath, CommonResource.getDownloadRecord());
	        			}
        			}
	    			return DownloadStatus.Download_New_Success;
    			}
    			else
    			{
    				CommonCaller.setCompletingDownloadPath("");
	    			return DownloadStatus.Download_New_Failed;
    			}
			}
		}
		else 
		{
			// For a directory item, only a local folder is created under strDownloadPath. A folder
			// that already exists counts as success, and a failed mkdirs maps to
			// Download_From_Break_Failed.
			requireInsideFolder(downloadFile.strDownloadPath, downloadFile.getName());
			File newFile= new File(downloadFile.strDownloadPath,downloadFile.getName());
			boolean boolResult;
			if (newFile.exists()) 
			{
				boolResult = true;
			}
			else 
			{
				boolResult = newFile.mkdirs();				
			}
			
			return boolResult?DownloadStatus.Download_New_Success:DownloadStatus.Download_From_Break_Failed;
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. For example, base "/sd/dl" with name "../x"
	 * resolves to "/sd/x", which lacks the prefix "/sd/dl/" and throws. The trailing separator
	 * stops "/sd/dl2" from passing as a path inside "/sd/dl".
	 */
	private static void requireInsideFolder(String base, String name) throws IOException
	{
		String basePath = new File(base + File.separator).getCanonicalPath();
		String targetPath = new File(base + File.separator + name).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.startsWith(prefix))
		{
			throw new IOException("File name leaves target folder: " + name);
		}
	}
	
	/**
	 * Returns true only after every byte is written and both streams are closed. Any IOException
	 * along the way is logged and gives false.
	 */
	private boolean copyFile(String srFile, String dtFile) 
	{ 
		boolean isCopied =false;
		try
		{
			File f1 = new File(srFile);
			File f2 = new File(dtFile);
			InputStream in = new FileInputStream(f1);
			OutputStream out = new FileOutputStream(f2);
			
			byte[] buffer = new byte[1024];
			int len;
			while((len = in.read(buffer))>0)
			{
				out.write(buffer, 0, len);
			}
			
			in.close();
			out.close();
			isCopied=true;
		} catch (FileNotFoundException ex)
		{
			Log.d("copytest",ex.toString());
		} catch (IOException e)
		{
			Log.d("copytest",e.toString());
		}
		
		return isCopied;  
	}
	
	@Override
	public boolean deleteRemoteFile(NewFileItem deleteFile) throws IOException 
	{
		boolean isOK = false;
		if(deleteFile.isDirectory())
		{
			// Directories go to the recursive folder delete. Files are deleted directly through
			// the main client.
			isOK = deleteRemoteFolder(deleteFile.getPath(), deleteFile.getName());
		}
		else
		{
			String targetFile = "";
			if ("/".equals(deleteFile.getPath()))
			{
				targetFile = deleteFile.getPath() + deleteFile.getName();
			}
			else
			{
				targetFile = deleteFile.getPath() + "/" + deleteFile.getName();
			}
			isOK = mFTPClient.deleteFile(new String(targetFile.getBytes("UTF-8"),"iso-8859-1"));
			if(!isOK)
			{
				// When the first attempt fails at the server root, the same path is retried after
				// changing into the configured remote root, so a relative path then resolves under
				// it.
				if ("/".equals(mFTPClient.printWorkingDirectory()))
				{
					mFTPClient.changeWorkingDirectory(AppConfig.STRING_REMOTE_ROOT_PATH);
					isOK = mFTPClient.deleteFile(new String(targetFile.getBytes("UTF-8"),"iso-8859-1"));
				}
			}
		}

		return isOK;
	}
	
	@Override
	public boolean deleteRemoteFolder(String deleteFilePath, String deleteFileName) throws UnsupportedEncodingException, IOException 
	{
		boolean isOK = true;
		
		// A fresh client is opened on every call, and so once per nesting level. Listing runs on
		// it, while the deletes and directory removals run on the main client.
		FTPClient deleteClient = new FTPClient();
		deleteClient.connect(AppConfig.DEFAULT_SERVER_HOST, AppConfig.DEFAULT_PORT);
		
		deleteClient.setControlEncoding("UTF-8");
		deleteClient.setAutodetectUTF8(true);
		deleteClient.setDefaultTimeout(6000);
		deleteClient.setKeepAlive(true);
		deleteClient.setListHiddenFiles(true);
		
		if (FTPReply.isPositiveCompletion(deleteClient.getReplyCode()) == false
			|| deleteClient.login(AppConfig.DEFAULT_USERNAME, AppConfig.DEFAULT_PASSWORD) == false) 
		{}
		else 
		{
			deleteClient.enterLocalPassiveMode();
		}

		String targetFile = "";
		if ("/".equals(deleteFilePath))
		{
			targetFile = deleteFilePath + deleteFileName;
		}
		else
		{
			targetFile = deleteFilePath + "/" + deleteFileName;
		}
		
		Log.d("deletetest","[1 targetFile] " + targetFile);
		
		targetFile = new String(targetFile.getBytes("UTF-8"),"iso-8859-1");
		
		Log.d("deletetest","[2 targetFile] " + targetFile);
		
		FTPFile[] filelist;
		try {
			filelist = deleteClient.listFiles(targetFile);
		} catch (Exception e) {
			deleteClient.connect(AppConfig.DEFAULT_SERVER_HOST, AppConfig.DEFAULT_PORT);
			deleteClient.setControlEncoding("UTF-8");
			deleteClient.setAutodetectUTF8(true);
			deleteClient.setDefaultTimeout(6000);
			deleteClient.setKeepAlive(true);
			deleteClient.setListHiddenFiles(true);
			
			deleteClient.login(AppConfig.DEFAULT_USERNAME, AppConfig.DEFAULT_PASSWORD);
			
			// The UTF-8 control encoding, set after the first connect, holds from this reconnect
			// on, so the path goes decoded back from its ISO-8859-1 form.
			filelist = deleteClient.listFiles(new String(targetFile.getBytes("iso-8859-1"),"UTF-8"));
		}
		Log.d("deletetest","[1 DeleteSize] " + filelist.length);
		
		//刪除檔案
		for(FTPFile deleteFile: filelist)
		{
			if(deleteFile.isDirectory() ==  false)
			{
				boolean isDeleted = mFTPClient.deleteFile(targetFile + "/" + new String(deleteFile.getName().getBytes("UTF-8"),"iso-8859-1"));
				Log.d("deletetest",isDeleted + " [1 DeleteName] " + deleteFile.getName());
			}
		}
		Log.d("deletetest","[2 DeleteSize] " + filelist.length);
		
		//刪除資料夾
		for(FTPFile deleteFile: filelist)
		{
			// Skipping recursion into "." and ".." keeps the walk from revisiting the same folder
			// or climbing to its parent.
			if(isSpecialFolder(deleteFile.getName()))
			{
				mFTPClient.removeDirectory(targetFile + "/" + deleteFile.getName());
			}
			else
			{
				// The path is decoded before recursing because the callee encodes its input again.
				// Passing it on as it is would encode it twice.
				boolean isDeleted = deleteRemoteFolder(new String(targetFile.getBytes("iso-8859-1"),"UTF-8"), deleteFile.getName());
				Log.d("deletetest",isDeleted + " [2 DeleteName] " + deleteFile.getName());
			}
		}

		// The folder itself is removed last, and the result of that removal is the method's
		// result.
		isOK = mFTPClient.removeDirectory(targetFile);
		
		Log.d("deletetest","[[RRR]] " + mFTPClient.getReplyString());
		deleteClient.disconnect();
		
		return isOK;
	}
	
	private boolean isSpecialFolder(String strName)
	{
		return ".".equals(strName) || "..".equals(strName);
	}
	
	@Override
	public UploadStatus upload(NewFileItem uploadTask) throws IOException
	{
		String strPath = "";
		// Builds the remote folder with a trailing slash. For example, upload path "/a" gives
		// "/a/", and "/" stays "/".
		if (uploadTask.getUploadPath().equals("/"))
		{
			strPath = "/";
		}
		else
		{
			strPath = uploadTask.getUploadPath() + "/";
		}
		
		String local = uploadTask.getPath();
		String remote = strPath + uploadTask.getName();
		UploadStatus result;
		
		if(uploadTask.isDirectory())
		{
			// For example, "/a/" splits into "" and "a", which rejoin as "//a". The extra leading
			// slash is then dropped, giving "/a".
			String[] lstStrPath = strPath.split("/");
			strPath = "";
			for (String strTemp : lstStrPath)
			{
				strPath = strPath + "/" + new String(strTemp.getBytes("UTF-8"),"iso-8859-1");
			}
			if (strPath.startsWith("//"))
			{
				strPath = strPath.substring(1);
			}
			boolean boolResult = createDirectory(strPath, new String(uploadTask.getName().getBytes("UTF-8"),"iso-8859-1"));
			if (boolResult == false)
			{
				// On failure, this reconnects, returns to the configured root and tries once more.
				// The result is decided by that second try alone.
				connect(AppConfig.DEFAULT_SERVER_HOST,AppConfig.DEFAULT_PORT,AppConfig.DEFAULT_USERNAME,AppConfig.DEFAULT_PASSWORD);
				mFTPClient.changeWorkingDirectory(AppConfig.STRING_REMOTE_ROOT_PATH);
				boolResult = createDirectory(strPath, new String(uploadTask.getName().getBytes("UTF-8"),"iso-8859-1"));
			}
			
			result = boolResult?UploadStatus.Upload_New_File_Success:UploadStatus.Create_Directory_Fail;
			return result;
		}

		mFTPClient.enterLocalPassiveMode();
		try 
		{
			// A dropped control connection shows up here first. The handler reconnects, and
			// connect also restores passive mode.
			mFTPClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
		} 
		catch(FTPConnectionClosedException e) 
		{
			connect(AppConfig.DEFAULT_SERVER_HOST,AppConfig.DEFAULT_PORT,AppConfig.DEFAULT_USERNAME,AppConfig.DEFAULT_PASSWORD);
			mFTPClient.enterLocalPassiveMode();
			mFTPClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
		}
		
		String remoteFileName = remote;
        // Only a nested path such as "/a/f" takes this branch; "/f" does not. remoteFileName
        // becomes the bare name, and createDirectory leaves the working directory in the target
        // folder, so the relative name resolves there.
        if (remote.lastIndexOf("/")!=0 && remote.contains("/")) 
        {
            remoteFileName = remote.substring(remote.lastIndexOf("/") + 1);
            if (createDirectory(remote, mFTPClient) == UploadStatus.Create_Directory_Fail) 
            {
            	result = UploadStatus.Create_Directory_Fail;
            	return result;
            }
        }

		// A listing error ends the upload: the remote file may be there, and APPE would add the
		// whole file to it.
		FTPFile[] files = new FTPFile[0];
		try 
		{
			files = mFTPClient.listFiles(new String((uploadTask.getUploadPath()+"/"+remoteFileName).getBytes("UTF-8"), "iso-8859-1"));
		} 
		catch (Exception e) 
		{
			uploadTask.setExceptionMessage(e.toString());
			result = UploadStatus.Upload_Aborted;
			return result;
		}
		
		// One matching entry means a partial upload to resume from the remote size. If resuming
		// fails, the remote file is deleted by its name in the working directory and the upload
		// starts again from byte 0.
		if (files.length == 1) 
		{
			long remoteSize = files[0].getSize();
			File f = new File(local);

			
			result = uploadFile(remoteFileName, f, mFTPClient, remoteSize, uploadTask);
			if (result == UploadStatus.Upload_From_Break_Failed) 
			{
				if (!mFTPClient.deleteFile(new String(remoteFileName.getBytes("UTF-8"),"iso-8859-1"))) 
				{
					result = UploadStatus.Delete_Remote_Faild;
					return result;
				}
				result = uploadFile(remoteFileName, f, mFTPClient, 0, uploadTask);
			}
		}
		else 
		{
			result = uploadFile(remoteFileName, new File(local), mFTPClient, 0, uploadTask);
		}
		
		return result;
	}
	
	/**
	 * The result of changing directory is ignored, so makeDirectory runs in whatever folder the
	 * client ends up in. Returns false when the folder is not made or when a command throws.
	 */
	public boolean createDirectory(String strPath, String strFolder) 
	{
		boolean isSuccess = false;
		try 
		{
			mFTPClient.changeWorkingDirectory(strPath);
			isSuccess = mFTPClient.makeDirectory(strFolder);
		} catch (IOException e)
		{
			Log.d("WEITEST",e.toString());
		}
		
		return isSuccess;
	}
	
	public UploadStatus createDirectory(String remote, FTPClient ftpClient) throws IOException 
	{
		UploadStatus status = UploadStatus.Create_Directory_Success;
	    // Keeps everything up to and including the last slash. For example, "/a/b/f" gives
	    // "/a/b/".
	    String directory = remote.substring(0, remote.lastIndexOf("/")+1);
		
	    if (!directory.equalsIgnoreCase("/")
	        && !ftpClient.changeWorkingDirectory(new String(directory.getBytes("UTF-8"),"iso-8859-1"))) 
	    {
	        int start=0;
	        int end=0;
	        if (directory.startsWith("/"))
	        {
	            start = 1;
	        }
	        // For "/a/b/f", the first pass takes "a" (start 1, end 2), the second takes "b" (start
	        // 3, end 4), and then end is -1, so the loop stops. Each folder is entered, or created
	        // and then entered, relative to the current working directory.
	        end = directory.indexOf("/", start);
	        do 
	        {
	        	String subDirectory = new String(remote.substring(start, end).getBytes("UTF-8"),"iso-8859-1");
	            if (!ftpClient.changeWorkingDirectory(subDirectory)) 
	            {
	                if (ftpClient.makeDirectory(subDirectory)) 
	                {
	                    ftpClient.changeWorkingDirectory(subDirectory);
	                }
	                else
	                {
	                	status = UploadStatus.Create_Directory_Fail;
	                	return status;
	                }
	            }

	            start = end + 1;
	            end = directory.indexOf("/", start);
	        } 
	        while (end > start);
	    }
	    
		return status;
	}

	public UploadStatus uploadFile(String remoteFile, File localFile, FTPClient ftpClient, long remoteSize, NewFileItem uploadTask) 
			throws IOException 
	{
		UploadStatus status ;

		long step = localFile.length() / 100 ;
		step = step<1?1:step;
		long process = 0;
		long localreadbytes = 0L;
		RandomAccessFile raf = new RandomAccessFile(localFile, "r");
		// Opens an APPE stream, so the data lands after the bytes the server already has. A
		// refused APPE gives null, and the first write then throws NullPointerException.
		mOutputStream = ftpClient.appendFileStream(new String(remoteFile.getBytes("UTF-8"),"iso-8859-1"));
		// 斷點續傳
		if (remoteSize > 0) 
		{
		   process = remoteSize /step;
		   // Skips the local bytes that are already on the server and starts the progress from
		   // there. For example, with remoteSize 5,000 and a step of 100, progress starts at 50.
		   raf.seek(remoteSize);
		   localreadbytes = remoteSize;
		 }
		byte[] bytes = new byte[1024]; 
		boolean boolIsFail = true;
		int c;
	try
	{
		
		// An empty local file sends no data and still counts as a successful transfer.
		if (localFile.length() > 0) 
		{
			while ((c = raf.read(bytes)) != -1) 
			{
				boolIsFail = false;
				mOutputStream.write(bytes, 0, c);
				localreadbytes += c;
				
				if(step!= 0) 
				{
					if (localreadbytes / step != process) 
					{
						process = localreadbytes / step;
						uploadTask.setDownloadProgress((int)process);
					}
				}
				else
				{
					process = 100;
					uploadTask.setDownloadProgress((int)process);
				}
			}
		}
		else
		{
			boolIsFail = false;
		}
	}
	catch(SocketException e)
	{
		uploadTask.setExceptionMessage(e.toString());
		status = UploadStatus.Upload_Aborted;
		return status;
	}
	catch(NullPointerException e)
	{
		uploadTask.setExceptionMessage(AppConfig.STR_MESSAGE_UPLOAD_FAIL);
		status = UploadStatus.SDCard_Lock;
		return status;
	}
	catch (Exception e)
	{
		uploadTask.setExceptionMessage(AppConfig.STR_MESSAGE_UPLOAD_FAIL);
		status = UploadStatus.SDCard_Lock;
		return status;
	}
	finally
	{
		// Runs on the early returns in the catch blocks too. The data stream has to be closed
		// before completePendingCommand can read the server's end-of-transfer reply.
		raf.close();
		if (mOutputStream != null) { 
			mOutputStream.flush();
			mOutputStream.close();
			mOutputStream = null;
		}
	}
		
		// Still true when not a single byte was read. For example, a resume where the remote size
		// already equals the local length ends here.
		if (boolIsFail) 
		{
			uploadTask.setExceptionMessage(AppConfig.STR_MESSAGE_UPLOAD_FAIL);
			status = UploadStatus.SDCard_Lock;
			return status;
		}
		// The outcome is reported as a resume result when a remote offset was used, and as a
		// new-file result otherwise.
		boolean result = ftpClient.completePendingCommand();
		
		if (remoteSize > 0) 
		{
			status = result?UploadStatus.Upload_From_Break_Success:UploadStatus.Upload_From_Break_Failed;

			uploadTask.setDownLoadComplete(result);			
			return status;
		}
		status = result?UploadStatus.Upload_New_File_Success:UploadStatus.Upload_New_File_Failed;

		uploadTask.setDownLoadComplete(result);
		return status;
	}
	
	@Override
	public boolean isConnected() {
		return mFTPClient.isConnected();
	}
	
	@Override
	public String printWorkingDirectory() throws IOException {
		return mFTPClient.printWorkingDirectory();
	}
	
	@Override
	public String getReplyString() {
		return mFTPClient.getReplyString();
	}

	@Override
	public boolean stopTrans() {
		// Closes whichever transfer stream is open, checking the download stream first, and then
		// drops the control connection, so the running loop fails on its next read or write.
		// Returns false when neither stream is open or when closing throws. connect is needed
		// again before any further command.
		try
		{
			if (mInputStream != null)
			{
				mInputStream.close();
				mInputStream = null;
				disconnect();
				return true;
			}
			if (mOutputStream != null)
			{
				mOutputStream.close();
				mOutputStream = null;
				disconnect();
				return true;
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public boolean download(String local, String remote, int size,
			FileTransCallback callback) {
		return false;
	}

	@Override
	public boolean upload(String local, String remote, int size,
			FileTransCallback callback) {
		return false;
	}
	
	public boolean existsPath(String strPath)
	{
		boolean isExist = false;
		try 
		{
			// Tests existence by changing into the path, so on success the working directory moves
			// there.
			isExist = mFTPClient.changeWorkingDirectory(new String(strPath.getBytes("UTF-8"),"iso-8859-1"));
		} catch (IOException e)
		{
		}
		return isExist;
	}

	@Override
	public boolean isFileExists(NewFileItem uploadTask) {
		String strPath = "";
		if (uploadTask.getUploadPath().equals("/"))
		{
			strPath = "/";
		}
		else
		{
			strPath = uploadTask.getUploadPath() + "/";
		}
		
		String remote = strPath + uploadTask.getName();
		
		mFTPClient.enterLocalPassiveMode();
		try 
		{
			mFTPClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
		// The names below go as ISO-8859-1 chars of their UTF-8 bytes, as everywhere in this class,
		// so the control encoding stays ISO-8859-1 for this and every later command.
		mFTPClient.setControlEncoding("iso-8859-1");
		
		// A directory counts as present when the client can change into it, which also moves the
		// working directory. A file counts as present when listing it returns any entry.
		if (uploadTask.isDirectory())
		{
			try {
				String[] lstStrPath = strPath.split("/");
				strPath = "";
				for (String strTemp : lstStrPath)
				{
					strPath = strPath + "/" + new String(strTemp.getBytes("UTF-8"),"iso-8859-1");
				}
				if (strPath.startsWith("//"))
				{
					strPath = strPath.substring(1);
				}
				return mFTPClient.changeWorkingDirectory( strPath + "/" + new String(uploadTask.getName().getBytes("UTF-8"),"iso-8859-1"));
			} catch (IOException e) {
				Log.d("DOLDOA",e.toString());
			}
			return false;
		}
		else 
		{
			FTPFile[] files = new FTPFile[0];

			try 
			{
				files = mFTPClient.listFiles(new String(remote.getBytes("UTF-8"), "iso-8859-1"));
			} catch (UnsupportedEncodingException e)
			{
				Log.d("DOLDOA",e.toString());
				return false;
			} catch (IOException e)
			{
				Log.d("DOLDOA",e.toString());
				return false;
			}
			return files.length > 0;
		}
	}

	@Override
	public void setRootPath(String strRootPathInput) {
		// Takes effect for later isRootFolder checks and getCurrentFileList calls. It does not
		// move the working directory.
		ROOT_PATH = strRootPathInput;
		
	}

	@Override
	public String getRootPath() {
		return ROOT_PATH;
	}

	@Override
	public boolean deleteDownloadTempFile(NewFileItem downloadFileItem) {
		boolean isDeleted = false;
		try
		{
			// Uses the same "_download" suffix as download. Returns false when the name leaves the
			// temp folder, when the file is missing or when the delete fails.
			requireInsideFolder(CommonResource.getDownloadTempPath(), downloadFileItem.getName() + "_download");
		} catch (IOException e)
		{
			return false;
		}
		String localPath = CommonResource.getDownloadTempPath() + "/" + downloadFileItem.getName() + "_download";
		File file = new File(localPath);
		
		if(file.exists())
		{
			isDeleted = file.delete();
		}
		return isDeleted;
	}
	
	@Override
	public boolean deleteUploadTempFile(NewFileItem uploadFileItem) {
		boolean isOK = false;
		
		try
		{
			// Connects only when needed. The remote copy is found by the item's name under its
			// upload path, and the connection is closed afterwards, so browsing has to reconnect.
			boolean isConnect = isConnected();
			if (isConnect == false)
			{
				isConnect = connect(AppConfig.DEFAULT_SERVER_HOST, AppConfig.DEFAULT_PORT, AppConfig.DEFAULT_USERNAME, AppConfig.DEFAULT_PASSWORD);
			}
			if (isConnect)
			{
				NewFileItem deleteFileItem = new NewFileItem(uploadFileItem.getFile());
				deleteFileItem.setPath(uploadFileItem.getUploadPath());
				isOK = deleteRemoteFile(deleteFileItem);
			}
			disconnect();
			isOK = true;
		} catch(Exception e)
		{}
		
		return isOK;
	}

	/**
	 * download returns one of these values, or null on the Status.None paths.
	 */
	public enum DownloadStatus {
		Remote_File_Noexist, Local_Bigger_Remote,
		Download_From_Break_Success, Download_From_Break_Failed,
		Download_New_Success, Download_New_Failed,
		Download_Aborted
	}

	public enum UploadStatus {
		Create_Directory_Fail, Create_Directory_Success,
		Upload_New_File_Success, Upload_New_File_Failed,
		File_Exits, Remote_Bigger_Local,
		Upload_From_Break_Success, Upload_From_Break_Failed,
		Delete_Remote_Faild, Upload_Aborted,SDCard_Lock
	}
}
