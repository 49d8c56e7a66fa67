/*
 * Transfers one file item as a pool task through a remote file server. The task type is fixed from
 * the item's status at construction. exec connects with the app's default host, port and
 * credentials when the server is not connected. It then uploads or downloads according to the
 * item's current status and returns true only for the two success statuses of that direction.
 * onStop asks the server to stop the transfer, and IOExceptions are recorded on the item instead
 * of thrown.
 */
package com.obnonor.lib.transmission.service;

import android.util.Log;

import com.obraro.common.util.CommonCaller;
import com.obnonor.lib.task.SixTask;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.commonresource.CommonResource;
import com.obnonor.wistream.file.NewFileItem;
import com.obnonor.wistream.file.Status;
import com.obnonor.wistream.remote.RemoteFileServer;
import com.obnonor.wistream.remote.ftp.FTPServer;

import java.io.IOException;

public class SixTransTask extends SixTask {
	public enum SixTransTaskType {UPLOAD, DOWNLOAD, COPY};

	private RemoteFileServer mServer;
	private NewFileItem mItem;
	/**
	 * Set at the start of exec and never cleared, so isStarted stays true after the task ends.
	 */
	protected boolean boolStarted = false;	
	
	public boolean boolShow = true;
	public SixTransTaskType taskType = SixTransTaskType.UPLOAD;
	
	/**
	 * exec does not set this; exception text goes to the item instead.
	 */
	private String _strErrorMessage = "";
	public SixTransTask(String name, RemoteFileServer server, NewFileItem item) {
		super(name);
		mServer = server;
		mItem = item;
		// Also stores the item in the inherited item field, so both fields name the same object.
		this.item = item;
		
		switch(mItem.getStatus()) {
			case Upload:
				taskType = SixTransTaskType.UPLOAD;
				break;
			case Download:
				taskType = SixTransTaskType.DOWNLOAD;
				break;
			// Any other status becomes COPY, yet exec has no branch for it and returns false.
			default:
				taskType = SixTransTaskType.COPY;
				break;
		}
	}	
	
	@Override
	public boolean exec() {
		boolean success = false;
		FTPServer.DownloadStatus downloadStatus;
		FTPServer.UploadStatus uploadStatus;
		
		boolStarted = true;
		
		// A failed connect is only printed; exec still goes on to the transfer.
		if(mServer.isConnected() == false)
		{
			try {
				mServer.connect(AppConfig.DEFAULT_SERVER_HOST, AppConfig.DEFAULT_PORT, AppConfig.DEFAULT_USERNAME, AppConfig.DEFAULT_PASSWORD);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		try {
	        switch(mItem.getStatus()) { 
	            case Upload:
	                 uploadStatus = mServer.upload(mItem);
	                 // Records the upload path whatever the upload status turned out to be.
	                 CommonCaller.setCompletedUploadPath(mItem.getUploadPath());
	                 // An SD card lock sets the inherited boolOtherException flag; the task still
	                 // counts as failed.
	                 if(uploadStatus == FTPServer.UploadStatus.SDCard_Lock) boolOtherException = true;
	                 
	                 if( uploadStatus == FTPServer.UploadStatus.Upload_From_Break_Success || uploadStatus == FTPServer.UploadStatus.Upload_New_File_Success)
	                 {
	                	 success = true;
	                 }
	                 break;  
	            case Download:
	            	downloadStatus = mServer.download(mItem, CommonResource.getDownloadTempPath(), Status.Download);
	            	// Clears the completing download path once the download call returns.
	            	CommonCaller.setCompletingDownloadPath("");
	            	if( downloadStatus == FTPServer.DownloadStatus.Download_New_Success || downloadStatus == FTPServer.DownloadStatus.Download_From_Break_Success)
	                {
	                	 success = true;
	                }
	                 break;
	        }  
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("sizetest", e.toString());
			// On an IOException, success stays false and the message is kept on the item.
			mItem.setExceptionMessage(e.toString());
		}
		
		return success;
	}
	
	@Override
    public boolean onStop()
	{
	    // The server's stopTrans result is stored in the inherited stopped field and returned.
	    stopped = mServer.stopTrans();
        
	    return stopped;
	}
	
    public boolean isStarted() {
        return boolStarted;
    }
    
    public String getErrorMessage() {
		return _strErrorMessage;
	}

	public void setErrorMessage(String strErrorMessage) {
		_strErrorMessage = strErrorMessage;
	}
}
