/*
 * Runs a remote backup through HTTP commands to the device plus FTP. It names a date-time target
 * folder, sends the path command, and creates the folder over FTP if it is missing. It then queues
 * each file item and sends a start command. Each queue and start request is tried up to three
 * times. A step fails only when the reply is empty and the load did not complete. strTargetFolder
 * keeps the folder name for later cleanup, and failure text goes into strErrorMessage.
 */
package com.obraro.common.basic.impl;

import android.os.SystemClock;
import android.util.Log;

import com.obraro.common.basic.AbsCopy;
import com.obraro.common.net.HttpCommand;
import com.obraro.common.util.Utils;
import com.obraro.common.util.UtilsString;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.file.NewFileItem;
import com.obnonor.wistream.remote.ftp.FTPServer;

import java.io.IOException;
import java.util.ArrayList;

public class CopyWiBackUpImpl extends AbsCopy {

	
	public CopyWiBackUpImpl(ArrayList<NewFileItem> lstCopyItemInput,
			String strTargetPathInput) {
		super(lstCopyItemInput, strTargetPathInput);
	}

	@Override
	protected boolean execute() {
		

		//set value
		HttpCommand httpCommand = new HttpCommand();
		final int intTimeout = 6000;// 6 seconds timeout.
		final int intLimit = 3;
		String strCommand = "";
		String strHTML = "";
		
		// The folder name is the current date-time string. getTargetFolder exposes it to callers
		// once execute has run.
		strTargetFolder = Utils.getDateTime();
		
		// create targetPath folder
		strCommand = AppConfig.DEFAULT_HTTPPATH + "/WI_BACKUP:" + Utils.getUrlString(strTargetPath) + "/" + strTargetFolder + ".chipsipcmd";		
		strHTML = httpCommand.command(strCommand, intTimeout);
		Log.d("wicopywitest", "[PATH] " + strHTML);
    	SystemClock.sleep(100);
    	
    	// A reply containing "read only" means the target cannot be written. The else branch turns
    	// that reply into the error message.
    	if (!(strHTML.contains("read only")))
    	{  	
    		//create targetPath folder by FTP
    		try {
		    	FTPServer ftpServer = new FTPServer();
		    	ftpServer.connect(AppConfig.DEFAULT_SERVER_HOST, AppConfig.DEFAULT_PORT, AppConfig.DEFAULT_USERNAME, AppConfig.DEFAULT_PASSWORD);
		    	if (!ftpServer.existsPath(strTargetPath + "/" + strTargetFolder))
		    		ftpServer.createDirectory(new String(strTargetPath.getBytes("UTF-8"), "iso-8859-1"), strTargetFolder);
		    	ftpServer.disconnect();
    		} catch (IOException e) {
    			// FTP failures are only printed, and the HTTP steps below still run.
    			e.printStackTrace();
    		}
    	    
    		// add items
    		for (NewFileItem newFileItem : lstCopyItem)
    		{
        		for (int i = 0; i < intLimit; i++)
        		{
        			strCommand = AppConfig.DEFAULT_HTTPPATH + "/WI_BACKUP_FILE=" + Utils.getUrlString(newFileItem.getPath()) + "/" + Utils.getUrlString(newFileItem.getName()) + ".chipsipcmd";		
                	strHTML = httpCommand.command(strCommand, intTimeout);
                	Log.d("wicopywitest", "[WI_BACKUP_FILE] " + strHTML);
                	SystemClock.sleep(100);
                	
                	// An empty reply alone is not a failure; an attempt is retried only when the
                	// load also did not complete. Three such attempts in a row bring i to 2 and
                	// abort the whole copy, keeping the last attempt's error message.
                	if("".equals(strHTML) && !httpCommand.isLoadComplete())
                	{
                		strErrorMessage = httpCommand.getErrorMessage();
                		
                		//reload 3 times
                		if (i == 2)
                			return false; 
                	}
                	else
                	{
                		break;
                	}
        		}
    		}
    		
    		// trigger start
    		for (int i = 0; i < intLimit; i++)
    		{
	    		strCommand = AppConfig.DEFAULT_HTTPPATH + "/WI_BACKUP_START.chipsipcmd";
	    		strHTML = httpCommand.command(strCommand, intTimeout);    		
	    		Log.d("wicopywitest", "[WI_BACKUP_START] " + strHTML);
	    		
	    		if("".equals(strHTML) && !httpCommand.isLoadComplete())
            	{
            		strErrorMessage = httpCommand.getErrorMessage();
            		
            		//reload 3 times
            		if (i == 2)
            			return false; 
            		
            		// Unlike the item loop, this loop pauses only after a failed attempt.
            		SystemClock.sleep(100);
            	}
            	else
            	{
            		break;
            	}
    		}
	    		
    		// errorState is set only on success, so a failed run leaves it unchanged.
    		errorState = ErrorState.NoError;
    		
    		return true;
    	}
    	else
    	{   
    		// Tags are stripped so the device's read-only reply becomes readable message text.
    		strErrorMessage = UtilsString.getStringHtmlRemoveTags(strHTML);
    		
    		return false;
    	}
	}

	@Override
	protected void flagErrorState() {

	}
}
