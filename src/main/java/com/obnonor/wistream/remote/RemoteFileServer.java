package com.obnonor.wistream.remote;

import com.obnonor.wistream.file.NewFileItem;
import com.obnonor.wistream.file.Status;
import com.obnonor.wistream.remote.ftp.FTPServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Protocol-independent view of a remote file server. The folder picker treats the first entry of
 * each folder listing as the back entry and drops or relabels it, so implementations must list
 * that entry first.
 */
public abstract class RemoteFileServer
{
	/**
	 * Root used until setRootPath is called.
	 */
	protected String ROOT_PATH="/";
	
	public abstract void setRootPath(String rootPath);
	
	public abstract String getRootPath();
	/*
	 * connect(String hostname,int port,String username,String password) 
	 * parameters
	 * input: 
	 * 	hostname: the hostname of the server.
	 *  port    :	the port 
	 *  username: the username of not anonymous user 
	 *  password: the password of the not anonymous user
	 * return:
	 * 	boolean -true or false
	 * 
	 * */
	public abstract boolean connect(String hostname,int port,String username,String password)throws IOException;
	
	/*
	 *disconnect() the server
	 *
	 */
	public abstract void disconnect()throws IOException;
	
	/*
	 *check if connecting
	 *
	 */
	public abstract boolean isConnected();
	
	/*
	 * getParentFileList()
	 * parameters
	 * input:
	 * return:
	 * 	ArrayList<Fileitem> -the file list of the parent folder
	 * 
	 * */
	public abstract ArrayList<NewFileItem> getParentFileList()throws IOException;
	
	/*
	 * stopTrans()
	 * parameters
	 * input:
	 * return:
	 * 	boolean-true for success false for fail
	 * 
	 * */
	public abstract boolean stopTrans();
	public abstract String getReplyString();
	/*
	 * getCurrentFileList()
	 * parameters
	 * input:
	 * return:
	 * 	ArrayList<Fileitem> -the file list of current folder
	 * 
	 * */
	public abstract ArrayList<NewFileItem> getCurrentFileList()throws IOException;

	/*
	 * printWorkingDirectory()
	 * parameters
	 * input:
	 * return:
	 * 	String -current directory. get the path of current directory
	 * 
	 * */
	public abstract String printWorkingDirectory()throws IOException;
	
	/*
	 * getCurrentFileList(String path)
	 * parameters
	 * input:path
	 * return:
	 * 	ArrayList<Fileitem> -the file list of the given folder
	 * 
	 * */
	public abstract ArrayList<NewFileItem> getCurrentFileList(String path) throws IOException;
	
	/*
	 * getNextFileList()
	 * parameters
	 * input:nextpath
	 * return:
	 * 	ArrayList<Fileitem> -the file list of next folder
	 * 
	 * */
	public abstract  ArrayList<NewFileItem> getNextFileList(String nextPath)throws IOException;
			
	/*
	 * upload()
	 * parameters
	 * input:fileItem-the file to upload
	 * func:upload a file to the server, then return the status of uploading file.
	 * return:
	 * 	UploadStatus
	 * 
	 * */
	public abstract  FTPServer.UploadStatus upload(NewFileItem fileItem)throws IOException;
	
	/*
	 * renameRemoteFile()
	 * parameters
	 * input: path
	 * 		  oldName
	 * 		  newName
	 * func:	be used to rename filename
	 * return:
	 * 	boolean true or false
	 * 
	 * */
	public abstract boolean renameRemoteFile (String path,String oldName,String newName)throws IOException;

	public abstract boolean deleteRemoteFile(NewFileItem fileItem)throws IOException;

	/*
	 * download()
	 * parameters input: fileItem-the remote file to download
	 * 	localFolder, status
	 * func:download a file from the server, then return the status of downloading file.
	 * return: DownloadStatus
	 * 
	 */
	public abstract FTPServer.DownloadStatus download(NewFileItem fileItem,String localFolder, Status status) throws IOException;
	
	/*
	 *test the file existing or not existing.
	 * return: boolean in this remote server true or false
	 * 
	 * */
	public abstract boolean isFileExists(NewFileItem fileItem);
	
	/*
	 * Judge the fold has been repeated or not
	 * 
	 * */
	public abstract boolean isRenameRepeat(String fileName);
	
	/*
	 * create new file folder
	 * return: boolean in this remote server true or false
	 * 
	 * */
	public abstract boolean createFolder(String fileName)throws IOException;
	/*
	 * delete remote folder
	 * return: boolean in this remote server true or false
	 * 
	 * */
	public abstract boolean deleteRemoteFolder(String parentPath,String fileName)throws UnsupportedEncodingException, IOException;

	public abstract  boolean moveRemoteFile(String fileName, String sourceDir, String destDir)throws IOException;
	
	public abstract  boolean moveRemoteDirectory(String fileName, String sourceDir, String destDir)throws IOException;
	
	/**
	 * The picker checks this before returning a path and after listing. An IOException blocks
	 * confirming the folder and leaves the listing's first entry in place.
	 */
	public abstract boolean isRootFolder() throws IOException;
	
	/**
	 * Path-based variant that reports through fileTransCallback instead of returning an
	 * UploadStatus.
	 */
	public abstract boolean upload(String path, String folder,
			int modeOverwrite, FileTransCallback fileTransCallback);
	
	/**
	 * Path-based variant that reports through fileTransCallback instead of returning a
	 * DownloadStatus.
	 */
	public abstract boolean download(String path, String folder,
			int modeOverwrite, FileTransCallback fileTransCallback);	
	
	public abstract boolean deleteDownloadTempFile(NewFileItem fileItem);
	
	public abstract boolean deleteUploadTempFile(NewFileItem fileItem);
			
}
