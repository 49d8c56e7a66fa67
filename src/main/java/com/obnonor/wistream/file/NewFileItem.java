/*
 * Models one row of a file list, built from a WebDAV resource, a local File, an FTP listing entry,
 * or a synthetic link, folder or "up" entry. Each source constructor fills the shared display
 * fields (icon, name, size text, date text, path, type, extension). For remote images it also sets
 * an image URL and a thumbnail path; for other remote files it sets a playable Uri. Remote audio
 * gets a music item built from that Uri, and local files always get one from their path. After
 * construction the item holds mutable UI and transfer state: selection, status, ordinal, download
 * progress forwarded to a Handler, and an upload path.
 */
package com.obnonor.wistream.file;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import com.github.sardine.DavResource;
import com.mileren.data_reader.R;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.musicplayer.WiStream_MusicItem;

import java.io.File;
import java.util.Calendar;

import org.apache.commons.net.ftp.FTPFile;

public class NewFileItem {
	/*
	 * FTPFile mFTPFile: 來自遠端 (FTP)
	 * File mFile:		    來自本機檔案
	 * mIconID = 0;		icon圖示
	 * mName = "";			檔案名稱
	 * mSize = "";			檔案大小
	 * mDate = "";			檔案日期時間
	 * mUri = null;		  檔案路徑 (Uri)
	 * mPath = "";				檔案路徑
	 * mType = null;			檔案類型
	 * mOrdinal = 0;			檔案第幾個位置
	 * mIsDirectory = false;	是否是資料夾
	 * mIsBack = false;			是否是回上一頁
	 * mIsLink = false;			是否是連結
	 * mMusicItem;		Music 類別
	 * mIsRemoteFile = false;	是否是遠端檔案
	 */
	FTPFile mFTPFile = null;
	/**
	 * Set only by the WebDAV constructor; null for every other kind of item.
	 */
	DavResource mDavSrc = null;
	File mFile = null;
	int mIconID = 0;
	String mName = "";
	String mSize = "";
	String mDate = "";
	String mPath = "";
	/**
	 * Filled only for remote images, which leave mUri null; every other item keeps this empty.
	 */
	String mImageHTTPPath = "";
	/**
	 * For local images this is the file's own absolute path, for FTP images the image URL plus
	 * ".thu", for WebDAV images the HTTP prefix plus a ".thumbnail" path; null for all other
	 * items.
	 */
	String mThumbPath;
	String mType = null;
	Uri mUri = null;
	int mOrdinal = 0;
	boolean mIsDirectory = false;
	boolean mIsBack = false;
	boolean mIsLink = false;
	WiStream_MusicItem mMusicItem;
	boolean mIsRemoteFile = false;
	boolean mIsAlreadyDownload = false;
	/**
	 * Starts true only for local files; remote items stay false until setDownLoadComplete is
	 * called.
	 */
	boolean mIsDownLoadComplete;
	Status mStatus = Status.None;
	boolean isSelect = false;
	public boolean boolGetPicture = false;
	public Drawable drawable = null;
	public String strDownloadPath = null;
	private String _strExceptionMessage = "";
	private int intItemType = 0; 
	boolean boolIsShowMessage = false;
	/**
	 * Raw byte count, while mSize holds the formatted text of the same value.
	 */
	long mLength;
	
	String mUploadPath;
	/**
	 * Receives an empty message with code 0 on each progress update; the receiver reads the value
	 * through getProgress.
	 */
	Handler _download_handler;
	int _download_progress;
	/**
	 * Modification time in epoch milliseconds; stays 0 when the source has no date.
	 */
	private long _intDateTimeLength;
	private String _strExtension;
	
	// Link
	public NewFileItem(int drawableID, String parentName, String path)
	{
		mIconID = drawableID;
		mName = parentName;
		mIsDirectory = true;
		mIsBack = false;
		mIsLink = true;
		mPath = path;
	}
	
	
	// WebDAV
	public NewFileItem(DavResource davResource, String strfilePath) {
		String parseHref = davResource.getHref().toString();
		// The href must be non-empty, or charAt(-1) throws; a trailing slash marks a folder even
		// when isDirectory reports false.
		char lastChar = parseHref.charAt(parseHref.length() - 1);
		boolean isFolder = false;
		this.mDavSrc = davResource;
		mName = davResource.getName();
		this._strExtension = parseExtension(this.mName);
		mType = FileTypeFormatFactory.formatType(mName);
		if (lastChar == '/' || davResource.isDirectory()) {
			isFolder = true;
		}
		mIsDirectory = isFolder;
		// The icon chosen here drives the image and audio branches below.
		mIconID = FileIconParser.parseExtension(mName, mIsDirectory);
		mLength = davResource.getContentLength();
		mSize = FileSizeFormatFactory.formatFileSize(davResource.getContentLength());

		// A resource without a modified date keeps mDate "" and a date length of 0.
		if (davResource.getModified() != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(davResource.getModified());
			this._intDateTimeLength = davResource.getModified().getTime();
			mDate = FileModifiedTimeFormatFactory.formatModifiedTime(cal);
		}	
		mPath = strfilePath;
		
		if (mIconID == R.drawable.file_image){ //image
			// Root "/" is joined without an extra slash, so folder "/" and name "a.jpg" end in
			// "/a.jpg", while folder "/pics" ends in "/pics/a.jpg".
			if(strfilePath.equals("/"))
				mImageHTTPPath = "http://" + AppConfig.DEFAULT_SERVER_HOST + ":"
				+ AppConfig.DEFAULT_PORT+ "/"+ AppConfig.DEFAULT_WEBDAVPATH + strfilePath + mName;
			else
				mImageHTTPPath = "http://" + AppConfig.DEFAULT_SERVER_HOST + ":"
					+ AppConfig.DEFAULT_PORT+ "/"+ AppConfig.DEFAULT_WEBDAVPATH + strfilePath + "/" + mName;
			mThumbPath = AppConfig.DEFAULT_HTTPPATH + RemoteFileHTTPPathParser.parseRemoteImageThumbFileHTTPPath(strfilePath, mName);
		}
		else{
			// Non-image Uris are built from host, port and the raw href, not from strfilePath.
			mUri =  Uri.parse("http://" + AppConfig.DEFAULT_SERVER_HOST + ":"
				 + AppConfig.DEFAULT_PORT + davResource.getHref().toString());
		}
		// Reached with mUri set, because an audio icon never takes the image branch above.
		if (mIconID == R.drawable.file_audio) {
			mMusicItem = new WiStream_MusicItem(mName, mUri.toString());
		}
		
		mIsRemoteFile = true;
	}

	// Local file
	public NewFileItem(File localFile) {
		mFile = localFile;
		// The icon is chosen from the File itself, not from the name alone.
		mIconID = FileIconParser.parseExtension(mFile);
		mName = mFile.getName();
		mSize = FileSizeFormatFactory.formatFileSize(mFile.length());
		mLength = mFile.length();
		this._intDateTimeLength = mFile.lastModified();
		mDate = FileModifiedTimeFormatFactory.formatModifiedTime(mFile.lastModified());
		mPath = mFile.getAbsolutePath();
		if (mIconID == R.drawable.file_image)
		{
			mThumbPath = mFile.getAbsolutePath();
		}
		
		this._strExtension = parseExtension(this.mName);
		mType = FileTypeFormatFactory.formatType(mName);
		mIsDirectory = mFile.isDirectory();

		// Built for every local file, including folders and non-audio files.
		mMusicItem = new WiStream_MusicItem(mName, mPath);

		mIsRemoteFile = false;
		// A local file counts as already downloaded.
		mIsDownLoadComplete = true;
	}
	
	// Folder
	public NewFileItem(String parentName, boolean isFolder) {
		// The path stays empty for this kind of folder row.
		mIconID = R.drawable.file_folder;
		mName = parentName;
		mIsDirectory = isFolder;
		mIsBack = false;
	}
	
	// Folder
	public NewFileItem(String parentName, String strPath, boolean isFolder) {
		mIconID = R.drawable.sf_folder_icon;
		mName = parentName;
		mIsDirectory = isFolder;
		mIsBack = false;
		// The path comes from the name only, so name "Photos" gives "/Photos" whatever strPath
		// holds.
		this.mPath = "/" + mName;
	}

	// Up to
	public NewFileItem(String parentName) {
		mIconID = R.drawable.wi_upto;
		mName = parentName;
		mIsDirectory = false;
		// mIsBack makes changeSelectedStatus refuse to select this row.
		mIsBack = true;
	}

	// FTP file item
	public NewFileItem(FTPFile ftpFile, String strFilePath) {
		// iso-8859-1 to UTF-8
		mName = this.encodeString(ftpFile.getName(), "iso-8859-1", "UTF-8");
		
		// mName has to be set first, because initFileItem uses it for paths, type and extension.
		this.initFileItem(ftpFile, strFilePath);
	}
	
	public NewFileItem(FTPFile ftpFile, String strFilePath, boolean boolIsUTF8) {
		// True keeps the server's name as given; false re-decodes it the same way as the
		// two-argument constructor.
		if(boolIsUTF8) {
			mName = ftpFile.getName();
			this.initFileItem(ftpFile, strFilePath);
		}else{
			mName = this.encodeString(ftpFile.getName(), "iso-8859-1", "UTF-8");
			this.initFileItem(ftpFile, strFilePath);
		}
	}
	
	public void setItemType(int intItemType) {
		this.intItemType = intItemType;
	}
	
	public int getItemType(){
		return this.intItemType;
	}
	
	public void setIsShowMessage(boolean boolIsShowMessage) {
		this.boolIsShowMessage = boolIsShowMessage;
	}
	
	public boolean getIsShowMessage() {
		return this.boolIsShowMessage;
	}
	
	public boolean isSelect() {
		return this.isSelect;
	}
	
	public void setIsSelect(boolean boolSelectStatus) {
		this.isSelect = boolSelectStatus;
	}
	
	/**
	 * Encodes the text to bytes in the first charset and decodes them in the second; an unknown
	 * charset name or a null source returns "_NULL_STRING" instead of throwing.
	 */
	public static String encodeString(String strSource, String strOriEncode, String strNewEncode){
		String strReturn = null;
	
		try{
			strReturn = new String(strSource.getBytes(strOriEncode), strNewEncode);
		}catch(Exception e){
			e.printStackTrace();
			strReturn = "_NULL_STRING";
		}

    	return strReturn;
	}
	
	private void initFileItem(FTPFile ftpFile, String strFilePath) {
		mFTPFile = ftpFile;
		mIconID = FileIconParser.parseExtension(mFTPFile);
		mSize = FileSizeFormatFactory.formatFileSize(mFTPFile.getSize());
		// As for WebDAV: an entry whose date the parser could not read keeps mDate "" and length 0.
		if (mFTPFile.getTimestamp() != null) {
			this._intDateTimeLength = mFTPFile.getTimestamp().getTimeInMillis();
			mDate = FileModifiedTimeFormatFactory.formatModifiedTime(mFTPFile
					.getTimestamp());
		}
		mLength = mFTPFile.getSize();
		mPath = strFilePath;
		
		//little thumbnail
		if (mIconID == R.drawable.file_image){ //image
			mImageHTTPPath = RemoteFileHTTPPathParser.parseRemoteImageFileHTTPPath(strFilePath, mName);
			// Example: an image URL ending in "/pics/a.jpg" gives a thumbnail at
			// "/pics/a.jpg.thu".
			mThumbPath = mImageHTTPPath + ".thu";
		}
		else{
			// Only this Uri is percent-encoded; the image URL above is left unencoded.
			mUri = RemoteFileHTTPPathParser.parseRemoteFileHTTPPath(strFilePath, mName);
		}
		
		this._strExtension = parseExtension(this.mName);
		mType = FileTypeFormatFactory.formatType(mName);
		mIsDirectory = mFTPFile.isDirectory();

		if (mIconID == R.drawable.file_audio) {
			// mUri is set here, because an audio icon never takes the image branch.
			mMusicItem = new WiStream_MusicItem(mName, mUri.toString());
		}

		mIsRemoteFile = true;
	}

	public void setStatus(Status status) {
		mStatus = status;
	}
	
	public Status getStatus() {
		return mStatus;
	}

	public long getLength(){
		return this.mLength;
	}
	
	public DavResource getDavResource() {
		return this.mDavSrc;
	}
	
	public void setIsAlreadyDownload(boolean isAlreadyDownload) {
		this.mIsAlreadyDownload = isAlreadyDownload;
	}
	
	public boolean getIsAlreadyDownload() {
		return this.mIsAlreadyDownload;
	}

	public void setOrdinal(int i) {
		mOrdinal = i;
	}

	public int getOrdinal() {
		return mOrdinal;
	}

	public boolean isBack() {
		return mIsBack;
	}

	public boolean isLink() {
		return mIsLink;
	}
	
	public boolean isDirectory() {
		return mIsDirectory;
	}

	public int getIconID() {
		return mIconID;
	}

	public String getName() {
		return mName;
	}
	
	public void setName(String strName) {
		this.mName = strName;
	}

	public String getSize() {
		return mSize;
	}

	public String getDate() {
		return mDate;
	}

	public Uri getUri() {
		return mUri;
	}
	
	public String getType() {
		return mType;
	}
	
	public void setPath(String strPath){
		this.mPath = strPath;
	}
	
	public String getPath() {
		return mPath;
	}
	
	public String getImageHTTPPath() {
		return mImageHTTPPath;
	}

	public String getImageThumbHTTPPath() {
		return mThumbPath;
	}
	
	public FTPFile getFTPFile() {
		return mFTPFile;
	}

	public File getFile() {
		return mFile;
	}
	
	public WiStream_MusicItem getMusicItem() {
		return mMusicItem;
	}
	
	public int compareTo(NewFileItem oi) {
		// Plain case-sensitive String ordering by name; a null name on this item throws instead of
		// comparing.
		if (this.mName != null)
			return this.mName.compareTo(oi.getName());
		else
			throw new IllegalArgumentException();
	}
	
	public void setDownloadHandler(Handler handler) {
		_download_handler = handler;
	}	
	
	public void setDownLoadComplete(boolean isComplete) {
		mIsDownLoadComplete = isComplete;
	}
	
	public boolean isDownLoadComplete() {
		return mIsDownLoadComplete;
	}
	
	public boolean isRemoteFile() {
		return mIsRemoteFile;
	}
	
	// Receive download notifications
	public void setDownloadProgress(int download) {
		// The value is stored before notifying, so a handler that calls getProgress sees the new
		// value.
		_download_progress = download;
		if (_download_handler != null)
			_download_handler.sendEmptyMessage(0);
	}
	
	public void setUploadPath(String strPath) {
		this.mUploadPath = strPath;
	}
	
	public String getUploadPath() {
		return mUploadPath;
	}
	
	public File getDownloadFile() {
		File dir = null;
		// Every branch yields the same "WiFiDataReader" folder under external storage.
		switch (mIconID) {
		case R.drawable.file_audio:
			dir = new File(Environment.getExternalStorageDirectory(), "WiFiDataReader");
			break;
		case R.drawable.file_image:
			dir = new File(Environment.getExternalStorageDirectory(), "WiFiDataReader");
			break;
		case R.drawable.file_doc:
		case R.drawable.file_pdf:
		case R.drawable.file_ppt:
		case R.drawable.file_xls:
		case R.drawable.file_txt:
			dir = new File(Environment.getExternalStorageDirectory(), "WiFiDataReader");
			break;
		case R.drawable.file_video:
			dir = new File(Environment.getExternalStorageDirectory(), "WiFiDataReader");
			break;
		default:
			dir = new File(Environment.getExternalStorageDirectory(), "WiFiDataReader");
			break;
		}
		// Keeps only the last path segment, so "../x/song.mp3" becomes "song.mp3" and the result
		// stays inside the folder; empty, "." and ".." are rejected.
		String strFileName = new File(mName).getName();
		if (strFileName.length() == 0 || strFileName.equals(".") || strFileName.equals(".."))
			throw new IllegalArgumentException();
		return new File(dir, "/" + strFileName);
	}
	
	public int getProgress() {
		return _download_progress;
	}
	
	public boolean isImage() {
		boolean bool = false;
		if (mIconID == R.drawable.file_image){
			bool = true;
		}
		return bool;
	} 
	
	public boolean changeSelectedStatus(){
		// Toggles the selection and returns the new state; the "up" row is never selectable and
		// returns false unchanged.
		if (!this.mIsBack) {
			if (this.isSelect)
				this.isSelect = false;
			else
				this.isSelect = true;
			return this.isSelect;
		}
		
		return false;
	}
	
	public void setIconID(int iconID) {
		this.mIconID = iconID;
	}
	
	public long getDateTimeLength() {
		return this._intDateTimeLength;
	}
	
	public String getExtension() {
		return this._strExtension;
	}
	
	private String parseExtension(String strName) {
		String strExtension = "";
		
		//find last index of dot
		int intLastIndex = strName.lastIndexOf(".");
		if (intLastIndex == -1) {
			strExtension = "";
		}else{
			strExtension = strName.substring(intLastIndex + 1);
		}
			
		return strExtension;
	}
	
	public String getExceptionMessage() {
		return this._strExceptionMessage;
	}
	
	public void setExceptionMessage(String strExceptionMessage) {
		this._strExceptionMessage = strExceptionMessage;
	}
}
