/*
 * Browses and changes files on a WebDAV server through a Sardine client, and moves files between
 * the server and local storage. connect builds the base URL and the client that every other call
 * needs. The listing methods then move a single current folder, mPath, up and down and build items
 * from the server's listings. download fetches into a name_download file, resuming with a Range
 * request, then renames or moves the result and may log it in the shared download record. upload
 * sends a local file through a progress-reporting stream, and stopTrans ends either transfer by
 * closing the streams held in fields.
 */
package com.obnonor.wistream.remote.webdav;

import android.os.AsyncTask;
import android.os.Environment;

import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.github.sardine.SardineFactory;
import com.github.sardine.impl.SardineException;
import com.github.sardine.impl.SardineImpl;
import com.mileren.data_reader.R;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.commonresource.CommonResource;
import com.obnonor.wistream.downloadrecorder.DownloadRecord;
import com.obnonor.wistream.downloadrecorder.SerializeUtil;
import com.obnonor.wistream.file.NewFileItem;
import com.obnonor.wistream.remote.FileTransCallback;
import com.obnonor.wistream.remote.RemoteFileServer;
import com.obnonor.wistream.remote.ftp.FTPServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHeader;

public class WebDavServer extends RemoteFileServer {

	/**
	 * Base URL made of scheme, host, port and WebDAV folder, set by connect and cleared by
	 * disconnect; every remote URL is this plus an encoded path starting with "/".
	 */
	private String mHost;
	private Sardine mSardine;
	private boolean mIsConnected = false;

	/**
	 * Current folder relative to mHost; "/" is the root, and listing strips any trailing slash.
	 */
	private String mPath = "/";

	/**
	 * Only the exact string "/" counts, so after getCurrentFileList swaps "/" for a deeper
	 * ROOT_PATH this returns false there.
	 */
	@Override
	public boolean isRootFolder() throws IOException {
		LogUtil.d("isRootFolder");
		return mPath.equals("/");
	}

	@Override
	public boolean isConnected() {
		LogUtil.d("isConnected");
		return mIsConnected;
	}

	@Override
	public boolean connect(String hostname, int port, String username, String password)
			throws IOException {
		// Create Host
		// http://host:port/path
		mHost = "http://" + hostname + ":" + port + "/" + AppConfig.DEFAULT_WEBDAVPATH;

		LogUtil.d("connect " + mHost);
		// Open Connection
		mSardine = SardineFactory.begin(username, password);
		// The connection counts as open only when the current folder exists on the server; an
		// IOException from exists passes out of connect.
		mIsConnected = mSardine.exists(mHost + UrlUtil.encodePath(mPath));
		return mIsConnected;
	}

	@Override
	public void disconnect() throws IOException {
		LogUtil.d("disconnect");
		// Dropping the client and host means connect must run again before any listing, transfer
		// or other server call.
		mHost = null;
		mSardine = null;
		mIsConnected = false;
	}

	/**
	 * Synchronized like the other listing methods, because they all read and rewrite mPath.
	 */
	@Override
	public synchronized ArrayList<NewFileItem> getCurrentFileList() throws IOException {
		LogUtil.d("getCurrentFileList");
		ArrayList<NewFileItem> list = new ArrayList<NewFileItem>();
		
		List<DavResource> resources;
		// At "/" with a deeper root path set, the listing starts at that root, as FTPServer's does
		if (mPath.equals("/"))
			mPath = ROOT_PATH;
		if (mPath.equals("/")) {
			resources = mSardine.list(mHost);
		} else {
			// Example: "/docs/" loses its final slash and becomes "/docs", so the parent lookup
			// below and the item paths work on a path without one.
			int cutIndex = mPath.lastIndexOf("/");
			if (cutIndex == (mPath.length() - 1)) {
				mPath = mPath.substring(0, mPath.lastIndexOf("/"));
			}
			resources = mSardine.list(mHost + UrlUtil.encodePath(mPath));
		}

		// Add to_parent element, except, current folder is root
		if (!isRootFolder()) {
			String parentName;
			NewFileItem toParent;

			// Derives the parent's display name: for "/a/b" the path without its last char is
			// "/a/", whose last slash is at 2, so parentPath is "/a/", trimmed to "/a" and then to
			// "a". For "/a" the parent is "/" and the root label is used.
			int endIndex = mPath.length();
			String temp = mPath.substring(0,endIndex - 1);
			int index = temp.lastIndexOf("/");
			String parentPath = mPath.substring(0 , index + 1);
			if(parentPath.equals("/")){
				if(AppConfig.isFromSpecMenu)
					parentName = "Wi-Reader Pro";
				else
					parentName = AppConfig.STR_FOLDER_VIEW;
			}else{
				if(parentPath.endsWith("/")){
					parentPath = parentPath.substring(0, parentPath.lastIndexOf("/"));
				}
				parentPath = parentPath.substring(parentPath.lastIndexOf("/"));
				if(parentPath.startsWith("/"))
					parentPath = parentPath.substring(1);
				parentName = parentPath;
			}
			// The up item is always added first, ahead of the server entries.
			parentName = AppConfig.STR_UPTO + parentName;
			toParent = new NewFileItem(parentName);
			list.add(toParent);
		} else {
			// mPath is "/" return the highest sign.
			String tmpName = AppConfig.STR_UPTO + AppConfig.APP_NAME;
			NewFileItem toParent = new NewFileItem(tmpName);
			list.add(toParent);
		}
		System.out.println("mPath:" +mPath);
		
		// Besides the folder's own entry, the bare WebDAV base folder and names starting with a
		// dot are left out; each kept item records mPath as its parent folder.
		for (DavResource resource : resources) {
			// The folder's own entry may come back with a trailing slash and without doubled ones
			if(!(resource.getPath() + "/").replaceAll("/+", "/").equals(("/"+ AppConfig.DEFAULT_WEBDAVPATH + mPath + "/").replaceAll("/+", "/")) && !resource.getPath().equals("/"+ AppConfig.DEFAULT_WEBDAVPATH)&& !resource.getName().startsWith(".")){
				NewFileItem item = new NewFileItem(resource, mPath) ;
				list.add(item);
			}
		}

		return list;
	}

	@Override
	public synchronized ArrayList<NewFileItem> getParentFileList() throws IOException {
		LogUtil.d("getParentFileList");
		// Cuts the last name: "/a/b" becomes "/a/" and "/a" becomes "/"; the listing then drops
		// the trailing slash, or maps "/" to ROOT_PATH.
		if (!isRootFolder()) {
			int endIndex = mPath.length();
			String temp = mPath.substring(0,endIndex - 1);
			int index = temp.lastIndexOf("/");

			mPath = mPath.substring(0, index + 1);
		}
		return getCurrentFileList();
	}

	@Override
	public synchronized ArrayList<NewFileItem> getNextFileList(String dirName) throws IOException {
		LogUtil.d("getNextFileList " + dirName);
		// An absolute path, such as a partition's "/sda1", is taken as it is
		if (dirName.startsWith("/")) {
			mPath = dirName;
		} else {
			// Joins without doubling the slash: from "/" the name "docs" gives "/docs", and from
			// "/docs" the name "x" gives "/docs/x".
			if (mPath.equals("/")) {
				mPath = "/" + dirName;
			} else {
				mPath += "/" + dirName;
			}
		}
		return getCurrentFileList();
	}

	@Override
	public boolean isRenameRepeat(String newName) {
		LogUtil.d("isRenameRepeat");
		List<DavResource> resources;
		try {
			// Lists the would-be target in the current folder. A non-empty result means the name
			// is taken, while any IOException, such as a SardineException for a missing path,
			// gives false.
			resources = mSardine.list(mHost + UrlUtil.encodePath(mPath + "/" + newName));
			if (resources.size() != 0)
				return true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public boolean renameRemoteFile(String path, String oldName, String newName)
			throws IOException {
		LogUtil.d("renameRemoteFile");
		String oldFullPath , newFullPath;

		// Avoids a doubled slash at the root: path "/" with "a.txt" gives "/a.txt", and path
		// "/docs" gives "/docs/a.txt".
		if(path.equals("/")){
			oldFullPath = mHost + UrlUtil.encodePath(path +oldName);
			newFullPath = mHost + UrlUtil.encodePath(path + newName);
		}else{
			oldFullPath = mHost + UrlUtil.encodePath(path+"/"+oldName);
			newFullPath = mHost + UrlUtil.encodePath(path + "/"+newName);
		}
		
		// A successful listing means the target is a folder, which needs a trailing slash
		try {
			mSardine.list(oldFullPath + "/");
			oldFullPath += "/" ;
			newFullPath += "/" ;
		} catch (SardineException e) {
		}
		
		// After a failed listing both URLs stay without a slash and are moved as files; success is
		// judged by the new URL existing afterwards.
		mSardine.move(oldFullPath, newFullPath);

		return mSardine.exists(newFullPath);
	}

	@Override
	public boolean deleteRemoteFile(NewFileItem deleteFile) throws IOException {
		LogUtil.d("deleteRemoteFile");
		String deletePath;
		if (deleteFile.getPath().equals("/")) {
			deletePath = deleteFile.getPath() + deleteFile.getName();
		} else {
			deletePath = deleteFile.getPath() + "/" + deleteFile.getName();
		}
		String deleteUrl = mHost + UrlUtil.encodePath(deletePath);
		// Folders get a trailing slash so the server addresses the collection; success means the
		// URL no longer exists.
		if (deleteFile.isDirectory()) {
			deleteUrl = deleteUrl + "/";
		}

		mSardine.delete(deleteUrl);
		return !mSardine.exists(deleteUrl);
	}

	@Override
	public String printWorkingDirectory() throws IOException {
		LogUtil.d("printWorkingDirectory");
		return mPath;
	}

	@Override
	public String getReplyString() {
		LogUtil.w("getReplyString");
		return "WebDav Reply String XD";
	}

	@Override
	public FTPServer.DownloadStatus download(NewFileItem downloadFile, String path,
			com.obnonor.wistream.file.Status status) throws IOException {
		LogUtil.d("download");
		DownloadRecord downloadRecordList;
		long lRemoteSize, lLocalSize = 0;
		File localFile;
		String remotePath;
		FTPServer.DownloadStatus downloadStatus = null;

		// The download record is shared through CommonResource and is created here on first use.
		if (CommonResource.getDownloadRecord() != null) {
			// Get CommonResource downloadRecord
			downloadRecordList = CommonResource.getDownloadRecord();

		} else {
			CommonResource.setDownloadRecord(new DownloadRecord());
			downloadRecordList = CommonResource.getDownloadRecord();
		}
		
		// Remote file path.
		if (downloadFile.getPath().equals("/")) {
			remotePath = downloadFile.getPath() + downloadFile.getName();
		} else {
			remotePath = downloadFile.getPath() + "/" + downloadFile.getName();
		}
		remotePath = mHost + UrlUtil.encodePath(remotePath);
		// Data lands first in name_download inside path. Both that file and the final name must
		// resolve inside path, so a name with ".." parts that leaves the folder aborts the
		// transfer.
		String localPath = path + "/" + downloadFile.getName() + "_download";
		if (!isInFolder(path, new File(localPath))
				|| !isInFolder(path, new File(path + "/" + downloadFile.getName()))) {
			return FTPServer.DownloadStatus.Download_Aborted;
		}
		if (downloadFile.isDirectory()) {
			// A folder entry only creates the local folder, as FTPServer's downloads do.
			File folder = new File(downloadFile.strDownloadPath, downloadFile.getName());
			if (!isInFolder(downloadFile.strDownloadPath, folder))
				return FTPServer.DownloadStatus.Download_Aborted;
			return folder.exists() || folder.mkdirs() ? FTPServer.DownloadStatus.Download_New_Success
					: FTPServer.DownloadStatus.Download_From_Break_Failed;
		}
		// A missing remote file returns null rather than a status.
		if (!mSardine.exists(remotePath)) {
			// Remote file path is wrong.
			downloadStatus = null;
		} else {
			// The expected size comes from the listing's content length, not from a fresh request.
			lRemoteSize = downloadFile.getDavResource().getContentLength();
			LogUtil.d("lRemoteSize", String.valueOf(downloadFile.getDavResource().getContentLength()));
			localFile = new File(localPath);
			if (localFile.exists()) {
				// If local file exist.
				lLocalSize = localFile.length();
				LogUtil.d("localFile.exists " + lLocalSize);
				// A partial file at least as long as the remote one is not fetched again.
				if (lLocalSize >= lRemoteSize) {
					// Local file size bigger then remote.
					downloadStatus = FTPServer.DownloadStatus.Local_Bigger_Remote;
					return downloadStatus;
				}
			}

			// Appends when a partial file exists, so with 4000 bytes already on disk the request
			// below asks for "bytes=4000-" and the new bytes follow them.
			out = new FileOutputStream(localFile, lLocalSize != 0);
			// Only the rest of the file is fetched and appended to the part already there.
			mInputStream = mSardine.get(remotePath, Collections.singletonMap("Range", "bytes=" + lLocalSize + "-"));

			if (mInputStream == null) 
				downloadStatus = FTPServer.DownloadStatus.Remote_File_Noexist;
			else {
				byte[] bytes = new byte[1024];
				// Progress is counted in hundredths of the remote size, including bytes already on
				// disk. For 250000 bytes step is 2500, so after 125000 bytes the item shows 50.
				// The floor of 1 keeps files under 100 bytes from dividing by zero.
				long step = lRemoteSize / 100;
				if (step < 1)
					step = 1;
				long process = 0;
				long localSize = lLocalSize;
				try {
					int c;
					while ((c = mInputStream.read(bytes)) != -1) {
						out.write(bytes, 0, c);
						localSize += c;
						long nowProcess = localSize / step;
						// Updates only when the value grows, not on every 1024-byte chunk.
						if (nowProcess > process) {
							process = nowProcess;
							downloadFile.setDownloadProgress((int) process);
							System.out.println(process);
						}
					}
				} catch (Exception e) {
					// Any failure, including stopTrans closing the streams mid-loop, discards the
					// partial file and reports an abort.
					out = null;
					localFile.delete();
					return FTPServer.DownloadStatus.Download_Aborted;
				}
				// Closing the streams and clearing the fields marks the download as over for
				// stopTrans.
				if (out != null)
					out.close();
				out = null;
				mInputStream.close();
				mInputStream = null;
				
				File downloadCompleteFile = new File(path + "/"
						+ downloadFile.getName() + "_download");
				// With Status.None the file only loses its _download suffix inside path, and null
				// is returned.
				if (status == com.obnonor.wistream.file.Status.None) {
					File rename = new File(path + "/" + downloadFile.getName());
					downloadCompleteFile.renameTo(rename);
					downloadStatus = null;
				}else{
					File filePath = null;
					switch(downloadFile.getIconID()){
					case R.drawable.file_audio:
						filePath = new File(Environment.getExternalStorageDirectory(),"WiFiDataReader");
						break;
					case R.drawable.file_doc:
						filePath = new File(Environment.getExternalStorageDirectory(),"WiFiDataReader");
						break;
					case R.drawable.file_image:
						filePath = new File(Environment.getExternalStorageDirectory(),"WiFiDataReader");
						break;
					case R.drawable.file_pdf:
						filePath = new File(Environment.getExternalStorageDirectory(),"WiFiDataReader");
						break;
					case R.drawable.file_ppt:
						filePath = new File(Environment.getExternalStorageDirectory(),"WiFiDataReader");
						break;
					case R.drawable.file_txt:
						filePath = new File(Environment.getExternalStorageDirectory(),"WiFiDataReader");
						break;
					case R.drawable.file_video:
						filePath = new File(Environment.getExternalStorageDirectory(),"WiFiDataReader");
						break;
					case R.drawable.file_xls:
						filePath = new File(Environment.getExternalStorageDirectory(),"WiFiDataReader");
						break;
					default:
						filePath = new File(Environment.getExternalStorageDirectory(),"WiFiDataReader");
						break;
					}
					// The file goes to the folder picked for it, as FTPServer's downloads do
					filePath = new File(downloadFile.strDownloadPath);
					// The target folder is created if needed, and a name resolving outside it
					// deletes the downloaded data and aborts.
					filePath.mkdirs();
					File rename = new File(filePath,"/"+downloadFile.getName());
					if (!isInFolder(filePath.getPath(), rename)) {
						downloadCompleteFile.delete();
						return FTPServer.DownloadStatus.Download_Aborted;
					}
					downloadCompleteFile.renameTo(rename);
					downloadFile.setDownLoadComplete(true);
					// Only Status.Download adds a record, and only when isRepeat does not match
					// the temp file; the whole record is then written to record.data under the
					// app's external data folder.
					if (!downloadRecordList.isRepeat(downloadCompleteFile)
							&& status == com.obnonor.wistream.file.Status.Download) {
						downloadRecordList.addItem(downloadFile.getDavResource(),
								new File(path + "/" + downloadFile.getName()));
						String sdpath = Environment.getExternalStorageDirectory()
								.getAbsolutePath();
						String recordPath = sdpath + "/Android/data/"
								+ AppConfig.DEFAULT_PACKAGE_NAME
								+ "/record.data";
						SerializeUtil.serializable(recordPath,CommonResource.getDownloadRecord());
					}
					// The status tells whether the transfer started fresh or resumed from a
					// partial file.
					if (lLocalSize == 0) 
						downloadStatus = FTPServer.DownloadStatus.Download_New_Success;
					else 
						downloadStatus = FTPServer.DownloadStatus.Download_From_Break_Success;
				}
			}
		}
		return downloadStatus;
	}

	private static boolean isInFolder(String folder, File file) throws IOException {
		// Canonical paths resolve ".." and links; the trailing separator stops "/sdcard/dl" from
		// matching a file in "/sdcard/dl2".
		String base = new File(folder + "/").getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	@Override
	public FTPServer.UploadStatus upload(NewFileItem uploadTask) throws IOException {
		LogUtil.w("upload");
		FTPServer.UploadStatus uploadStatus;
		String path;
		if(uploadTask.getUploadPath().equals("/"))
			path = "/";
		else 
			path = uploadTask.getUploadPath() + "/";
		
		String local   = uploadTask.getPath();
		String remote  = mHost + path + uploadTask.getName();
		String remoteFileName;
		File f ;
		
		remoteFileName = remote;
		// Keeps what follows the last slash: upload path "/docs" and name "a.txt" give "a.txt".
		if (remote.contains("/")) {
			remoteFileName = remote.substring(remote.lastIndexOf("/") + 1);
		}
		f = new File(local);

		uploadStatus = uploadFile(remoteFileName, f, uploadTask);

		return uploadStatus;
	}

	private FTPServer.UploadStatus uploadFile(String remoteFile, File localFile, NewFileItem uploadTask)
			throws IOException {
		LogUtil.w("uploadFile");
		FTPServer.UploadStatus uploadStatus ;
		long remoteFileSize = 0;
		String path;
		
		if (uploadTask.getUploadPath().equals("/")) 
			path = "/";
		else 
			path = uploadTask.getUploadPath() + "/";
		
		// The URL is rebuilt from the task's upload path and name, with the same root handling as
		// upload.
		String url = mHost + UrlUtil.encodePath(path + uploadTask.getName());

		// The existence check only logs.
		try {
			if (mSardine.exists(url)) 
				LogUtil.d("Remote file " + url + " exist");
		} catch (SardineException e) {
			LogUtil.d("Remote file " + url + " not exist");
		}

		// Upload progress goes through the same progress setter that downloads use.
		ProgressFileInputStreamListener listener = new ProgressFileInputStreamListener() {
			@Override
			public void onProgress(int percentageCompleted) {
				// Report upload progress
				uploadTask.setDownloadProgress(percentageCompleted);
			}
		};
		// Held in a field so stopTrans can close it and end the put.
		progressFileInputStream = new ProgressFileInputStream(localFile, listener);
		// remoteFileSize stays 0 here, so the listener first hears 0 and the Range header asks
		// from byte 0.
		progressFileInputStream.setTotalBytesRead(remoteFileSize);

		List<Header> header = Collections.singletonList(new BasicHeader("Range", "bytes="
				+ remoteFileSize + "-"));
		// The cast relies on the client being a SardineImpl, whose put takes extra headers. The
		// entity length is the task's length, and any exception, including one from a stream
		// closed by stopTrans, returns Upload_Aborted.
		try {
			((SardineImpl) mSardine).put(url, new InputStreamEntity(progressFileInputStream, uploadTask.getLength()), header);
		} catch (Exception e) {
			return FTPServer.UploadStatus.Upload_Aborted;
		}

		// With remoteFileSize at 0 this yields Upload_New_File_Success.
		if (remoteFileSize == 0) 
			uploadStatus = FTPServer.UploadStatus.Upload_New_File_Success;
		else 
			uploadStatus = FTPServer.UploadStatus.Upload_From_Break_Success;

		return uploadStatus;
	}
	
	// Stream of the running upload
	ProgressFileInputStream progressFileInputStream;

	// Streams of the running download
	FileOutputStream out;
	/**
	 * Written by download and cleared by StopTask on another thread, so a read may still be in
	 * progress when it is closed.
	 */
	InputStream mInputStream; 

	/**
	 * Closes the download's input stream off the caller's thread and then disconnects; nothing
	 * happens when no stream is open.
	 */
	public class StopTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (mInputStream != null) {
				try {
					mInputStream.close();
				} catch (Exception e) {

				}
				mInputStream = null;
				try {
					disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
		}
	}

	/**
	 * A download is checked first: if out is open it is flushed and closed at once, and the rest
	 * is left to StopTask. Otherwise an open upload stream is closed and the client dropped. True
	 * means one of them was stopped; false means neither was open or a step threw.
	 */
	@Override
	public boolean stopTrans() {
		try {
			if (out != null) {
				out.flush();
				out.close();
				out = null;
				LogUtil.d("Download out null aborted");
				new StopTask().execute();
				LogUtil.d("Download aborted");	
				return true;
			} else if (progressFileInputStream != null) {
				progressFileInputStream.close();
				progressFileInputStream = null;
				disconnect();
				LogUtil.d("Upload aborted");
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean download(String local, String remote, int remoteSize,
			FileTransCallback callback) {
		return false;
	}

	@Override
	public boolean upload(String local, String remote, int remoteSize,
			FileTransCallback callback) {
		return false;
	}


	@Override
	public boolean isFileExists(NewFileItem uploadTask) {
		String path;
		if (uploadTask.getUploadPath().equals("/")) 
			path = "/";
		else 
			path = uploadTask.getUploadPath() + "/";
        // Same URL that uploadFile builds; any IOException counts as not existing.
        String url = mHost + UrlUtil.encodePath(path + uploadTask.getName());
        
        boolean exists = false;
        
        try {
			exists = mSardine.exists(url);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return exists;
	}

	@Override
	public boolean createFolder(String strFolder) throws IOException {
		// The new folder goes into the current one
		String url = mHost + UrlUtil.encodePath((mPath.equals("/") ? mPath : mPath + "/") + strFolder) + "/";
		// Example: in "/docs" the name "new" gives "/docs/new/", and at the root it gives "/new/".
		// True when the folder exists afterwards.
		mSardine.createDirectory(url);
		return mSardine.exists(url);
	}

	@Override
	public void setRootPath(String strRootPathInput) {
		ROOT_PATH = strRootPathInput;
	}

	@Override
	public String getRootPath() {
		return ROOT_PATH;
	}

	@Override
	public boolean moveRemoteFile(String strFilename, String strOldFolderPath,
			String strNewFolderPath) throws IOException {
		// Joins with a single slash: file "a.txt" from "/x" to "/y" moves "/x/a.txt" to
		// "/y/a.txt"; success is the new URL existing.
		String newUrl = mHost + UrlUtil.encodePath(strNewFolderPath + "/" + strFilename);
		mSardine.move(mHost + UrlUtil.encodePath(strOldFolderPath + "/" + strFilename), newUrl);
		return mSardine.exists(newUrl);
	}

	@Override
	public boolean moveRemoteDirectory(String strFilename,
			String strOldFolderPath, String strNewFolderPath)
			throws IOException {
		// Folders need a trailing slash
		return moveRemoteFile(strFilename + "/", strOldFolderPath, strNewFolderPath);
	}

	@Override
	public ArrayList<NewFileItem> getCurrentFileList(String strPath)
			throws IOException {
		// The path comes as ISO-8859-1 chars of its UTF-8 bytes, as for FTPServer. The folder
		// itself and hidden names are left out, and no "up" item is added.
		String strCurrentPath = new String(strPath.getBytes("iso-8859-1"), "UTF-8");
		ArrayList<NewFileItem> list = new ArrayList<NewFileItem>();
		// Lists without touching mPath, so the browsing position stays where it was.
		for (DavResource resource : mSardine.list(mHost + UrlUtil.encodePath(strCurrentPath))) {
			if (!(resource.getPath() + "/").replaceAll("/+", "/").equals(("/" + AppConfig.DEFAULT_WEBDAVPATH + strCurrentPath + "/").replaceAll("/+", "/"))
					&& !resource.getName().startsWith("."))
				list.add(new NewFileItem(resource, strCurrentPath));
		}
		return list;
	}

	@Override
	public boolean deleteDownloadTempFile(NewFileItem downloadFileItem) {
		// The local part of an unfinished download
		File file = new File(CommonResource.getDownloadTempPath() + "/" + downloadFileItem.getName() + "_download");
		try {
			// The && skips the delete when the name resolves outside the temp folder; an
			// IOException while canonicalizing gives false.
			return isInFolder(CommonResource.getDownloadTempPath(), file) && file.delete();
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean deleteUploadTempFile(NewFileItem uploadFileItem) {
		// The part of an unfinished upload on the server
		NewFileItem deleteFileItem = new NewFileItem(uploadFileItem.getFile());
		deleteFileItem.setPath(uploadFileItem.getUploadPath());
		try {
			return deleteRemoteFile(deleteFileItem);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean deleteRemoteFolder(String deleteFilePath,
			String deleteFileName) throws UnsupportedEncodingException,
			IOException {
		// Built like createFolder's URL but from an explicit parent; true when the folder is gone
		// afterwards.
		String deleteUrl = mHost + UrlUtil.encodePath((deleteFilePath.equals("/") ? deleteFilePath : deleteFilePath + "/") + deleteFileName) + "/";
		mSardine.delete(deleteUrl);
		return !mSardine.exists(deleteUrl);
	}

}
