/*
 * An AsyncTask that fetches a folder listing through the activity's WiReaderHTTPXMLAgent and shows
 * it. onPreExecute copies the current item, the agent and the handler from the activity on the UI
 * thread. doInBackground fetches either the first batch or a given page. onPostExecute, for the
 * current task only, replaces currentFileList, sets the title to the item's name, redraws the list
 * and posts the dialog dismissal.
 */
package com.obraro.asynctask.remote;

import android.os.AsyncTask;
import android.os.Handler;

import com.obraro.wireader.util.WiReaderHTTPXMLAgent;
import com.obnonor.wistream.file.NewFileItem;
import com.obnonor.wistream.remote.WiStreamActivity;

import java.util.ArrayList;

/**
 * Loads one folder listing off the UI thread. Only the task whose lock object is still installed
 * on the activity applies its result, so an older task that finishes late is ignored.
 */
public class SpecialFolderGetNextBatchTask extends AsyncTask<Integer, Void, Void>{
	
	private ArrayList<NewFileItem> _lstTempNewFileItem = null;
	/**
	 * The object serves only as an identity token. Each task creates its own, so comparing
	 * references with == tells tasks apart.
	 */
	private Object _lock = new Object();
	private WiStreamActivity _wiStreamActivity = null;
	private WiReaderHTTPXMLAgent _wiReaderHTTPXMLAgent = null;
	private Handler _handler = null;
	
	private String _strCurrentItemName = null;
	private String _strPath = null;

	
	
	
	public SpecialFolderGetNextBatchTask(WiStreamActivity wiStreamActivity)
	{
		_wiStreamActivity = wiStreamActivity;
	}
	@Override
    protected void onPreExecute()
    {
		// Installing this task's own lock makes any earlier, still running task skip its update in
		// onPostExecute.
		_wiStreamActivity.objectLock = _lock;
		
		
		// Name and path are read here on the UI thread, so later changes to currentItem do not
		// affect this load.
		_strCurrentItemName = _wiStreamActivity.currentItem.getName();
		_strPath = _wiStreamActivity.currentItem.getPath();
		
		_wiReaderHTTPXMLAgent = _wiStreamActivity.httpXMLAgent;	
		_handler = _wiStreamActivity.handler;
		
    }
	@Override
	protected Void doInBackground(Integer... params) {
		//no params: load the first batch; otherwise params[0] is the page to add
		int intAddPage = 0;
		// Only the first parameter is read; any others are ignored.
		if(params.length > 0)
		{
			intAddPage = params[0];
		}

		// This is true for a first-batch load and false when a page is added.
		_wiStreamActivity.isCancelable = (params.length == 0);
		
		// The dialog is posted because this runs off the main thread. It is dismissed only by the
		// task that is still current.
		_handler.post(_wiStreamActivity.runnableProgressDialogShow);
		
		// The section is read here on the worker thread, unlike the path and name taken in
		// onPreExecute, so a change made in between is picked up.
		String strSingleSection = _wiStreamActivity.strSingleSection;
		
		if (params.length == 0)
		{
			_lstTempNewFileItem = _wiReaderHTTPXMLAgent.getCurrentFileList(_strPath, strSingleSection);
		}
		else			
		{
			_lstTempNewFileItem = _wiReaderHTTPXMLAgent.getCurrentFileList(_strPath, strSingleSection, intAddPage);
		}			
		
		return null;
	}
	@Override
    protected void onPostExecute(Void result) 
	{
		//only the most recently started task updates the list
		if(_wiStreamActivity.objectLock == _lock )
		{
			// A stale task neither sets the list nor posts the dismissal, so the current task's
			// dialog stays up until that task ends.
			_wiStreamActivity.currentFileList = _lstTempNewFileItem;
			_wiStreamActivity.isRootMenu = false;
			
			// The name saved before the fetch is used, so the title matches the folder that was
			// actually loaded.
			_wiStreamActivity.txtTitle.setText(_strCurrentItemName);
			//run MainThread
			_wiStreamActivity.showTopImageView();
			_wiStreamActivity.showFileList(0, _wiStreamActivity.currentFileList, 0);
						

			_handler.post(_wiStreamActivity.runnableProgressDialogDismiss);
		}
			
	}
}
