/*
 * Wraps an AbsCopy as a transmission task. exec starts the copy, then polls the device's session
 * command once a second and turns each reply into progress, completion or an error state. The poll
 * loop runs while boolUpdate is true, and onStop clears that flag. onStop also asks the device to
 * clean up and deletes the remote backup folder. The folder name is read from the copy object
 * after a successful start, and the folder is deleted on a polled error or on stop.
 */
package com.obraro.common.ext;

import android.os.SystemClock;
import android.util.Log;

import com.obraro.common.basic.AbsCopy;
import com.obraro.common.net.FtpOperator;
import com.obraro.common.net.HttpCommand;
import com.obraro.common.net.ServerOperator;
import com.obraro.common.util.UtilsString;
import com.obnonor.lib.task.SixTask;
import com.obnonor.lib.transmission.service.SixTransTask;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.file.NewFileItem;

//NewFileItem is Transmission task item, not a file item
public class CopyTransTask extends SixTransTask{
	
	private String strTargetPath = null;
	private String strTargetFolder = null;
	/**
	 * Cleared by onStop, by a "Backup over." reply, when done reaches total, or on lack of disk
	 * space. It is volatile so the polling loop sees a clear made by onStop.
	 */
	private volatile boolean boolUpdate = true;
	private AbsCopy copyOperation = null;
	
	
	public CopyTransTask(String name, String strTargetPathInput, AbsCopy copyOperationInput) {
		// A NewFileItem built from the task name serves as the item that receives progress.
		super(name, null, new NewFileItem(name, true));
		strTargetPath = strTargetPathInput;
		state = SixTask.SixTaskState.COPY;
		copyOperation = copyOperationInput;
		// Gives the copy a back-reference to this task before any copy runs.
		copyOperation.setTransTask(this);
		boolOtherException = true;
	}

	@Override
	public boolean exec() {
		boolStarted = true;
		
		NewFileItem fileItem = (NewFileItem) item;
		
		updateProgress(fileItem);
		
		// Progress is forced to 100 once updateProgress returns, even after an ERROR, so callers
		// must check state rather than the return value.
		fileItem.setDownloadProgress(100);
		return true;
	}
	
	@Override
	public boolean onStop() {
		boolUpdate = false;
		// The flag is cleared first so polling stops. Then the cleanup command is sent, then the
		// folder delete starts on its own thread.
		cleanRemoteCopyOperation();
		deleteRemoteFolder();
		return true;
	}
	
	private void updateProgress(NewFileItem fileItem)
	{
		boolean boolCopyCommand= copyOperation.startCopy();

  		if (boolCopyCommand)
  		{
  			// The folder name is only read after startCopy succeeds. Until then it is null, and
  			// deleteRemoteFolder does nothing.
  			strTargetFolder = copyOperation.getTargetFolder();
  	  		
  	  		final int intTimeout = 3000;// 3 seconds timeout.
  	  		int intCounter = 0;
  	  		HttpCommand httpCommand = new HttpCommand();		
  	  		String strCommand = AppConfig.DEFAULT_HTTPPATH + "/GET_SESSION.chipsipcmd";
  	  		String strHTML = "";
  	  		
  	  		while(boolUpdate)
  	  		{
  	  			SystemClock.sleep(1000);//make time interval for pulling backup progress
  	  			strHTML = httpCommand.command(strCommand, intTimeout);
  	  			Log.d("wicopywitest", "[COPY] " + strHTML);
  	  			
  	  			// The markers are checked in this order, so a reply containing "Backup over." ends
  	  			// polling even if it also holds error text.
  	  			if (strHTML.contains("Backup over."))
  	  			{
  	  				boolUpdate = false;
  	  				break;
  	  			}
  	  			else if (strHTML.contains("No session"))//session is not ready.
  	  			{
  	  				intCounter++;
  	  				// intCounter counts every "No session" reply in the loop, not only consecutive
  	  				// ones. The tenth one ends the task with a timeout.
  	  				if (intCounter == 10) // about 10 seconds timeout. 
  	  				{
  	  					state = SixTask.SixTaskState.ERROR;
  	  					setErrorMessage("TimeOut");
  	  				}
  	  			}
  	  			else if (strHTML.contains("Backup error"))
  	  			{
  	  				state = SixTask.SixTaskState.ERROR;
  	  				setErrorMessage(getErrorFromHtml(strHTML));				
  	  			}
  	  			else
  	  			{
  	  				handleCopyHtmlString(strHTML, fileItem);
  	  			}
  	  			
  	  			// Any ERROR set in this pass, including one from handleCopyHtmlString, deletes the
  	  			// remote folder and returns without reaching COMPLETED.
  	  			if (state == SixTask.SixTaskState.ERROR)
  	  			{
  	  				deleteRemoteFolder();
  	  				return;
  	  			}
  	  		}

	  		// Reached once boolUpdate is cleared by a finished backup, by done reaching total, or
	  		// by onStop. A stopped task therefore also ends as COMPLETED.
	  		state = SixTask.SixTaskState.COMPLETED;
  		}
  		else
  		{  
  			// No folder name has been read at this point, so no remote delete is attempted.
  			state = SixTask.SixTaskState.ERROR;
  			setErrorMessage(copyOperation.getErrorMessage());
  		}		
	}
	
	private void handleCopyHtmlString(String strHTML, NewFileItem fileItem)
	{
		// Replies of 13 characters or fewer are skipped; "<html></html>" alone is exactly 13.
		if (strHTML.length() > 13) // below than this, can not handle data.
	  	{
			if (strHTML.contains("Lack of disk space"))
			{
				boolUpdate = false;
				state = SixTask.SixTaskState.ERROR;
				setErrorMessage(getErrorFromHtml(strHTML));	
			}
			else
			{
				// Expects "<html>first<br>done/total...</html>". The tags are cut off by length,
				// and the second segment holds the two counts.
				String[] lstSegment = strHTML.substring("<html>".length(), strHTML.length() - "</html>".length()).split("<br>");
				String[] lstStrNumber = lstSegment[1].split("/");
				long longDone = Long.parseLong(lstStrNumber[0]);
				long longTotal = Long.parseLong(lstStrNumber[1]);
				// Example: "<html>x<br>50/200</html>" gives done 50 and total 200. Double division
				// gives 0.25, and scaling then truncation gives 25.
				int value = (int) ((double) longDone/longTotal * 100);
				fileItem.setDownloadProgress(value);
	  			//when equal 100, stop exec.
				if (longDone == longTotal)
	  				boolUpdate = false;	
			}
	  	}
	}

	
	private void deleteRemoteFolder()
	{
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
		        
				// Checked on the worker thread. If no folder name was obtained, nothing is
				// deleted.
				if (strTargetFolder != null)
				{
			        ServerOperator serverOperator = new FtpOperator();
			        serverOperator.connect(AppConfig.DEFAULT_SERVER_HOST, AppConfig.DEFAULT_PORT, AppConfig.DEFAULT_USERNAME, AppConfig.DEFAULT_PASSWORD);
			        	// Both names go through the same UTF-8 to ISO-8859-1 helper before the FTP
			        	// delete.
			        	String strDeletePath = UtilsString.getStringByEncode(strTargetPath, "UTF-8" , "iso-8859-1");
			        	String strDeleteFolder = UtilsString.getStringByEncode(strTargetFolder, "UTF-8" , "iso-8859-1");
			        serverOperator.deleteRemoteFolder(strDeletePath, strDeleteFolder);
			        serverOperator.disconnect();

				}
			}
		});
		// The FTP work runs on a new thread, so callers return before the delete finishes.
		thread.start();
	}
	

	
	private void cleanRemoteCopyOperation()
	{
		// Uses a 10-second timeout, longer than the 3-second polling requests.
		HttpCommand httpCommand = new HttpCommand();		
		String strCommand = AppConfig.DEFAULT_HTTPPATH + "/CLEAN_WI_BACKUP.chipsipcmd";
		//not care result, just trigger to clean copy operation
		httpCommand.command(strCommand, 10000);
	}

	//Get error message from Html string
	private String getErrorFromHtml(String strHtml)
	{
		// Only the opening tag is removed before splitting, and with more than two segments the
		// third from last is returned. Example: "<html>a<br>Disk full<br>x<br></html>" splits into
		// a, Disk full, x and </html>, which returns "Disk full".
		String[] lstStr = strHtml.replace("<html>", "").split("<br>");
		String strResult = "Err";
		if (lstStr.length > 2)
			strResult = lstStr[lstStr.length - 3];
		else
			strResult = lstStr[0];
		return strResult;
	}
}
