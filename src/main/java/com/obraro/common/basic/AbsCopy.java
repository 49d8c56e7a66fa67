/*
 * Base class for a copy job that takes a list of file items to a target path. startCopy calls the
 * subclass's execute only when the list is non-null, and in both branches it then calls
 * flagErrorState so a subclass can adjust errorState. Callers read the outcome afterwards through
 * the getters.
 */
package com.obraro.common.basic;

import com.obnonor.lib.transmission.service.SixTransTask;
import com.obnonor.wistream.file.NewFileItem;

import java.util.ArrayList;

public abstract class AbsCopy {
	

	
	protected ArrayList<NewFileItem> lstCopyItem = null;

	protected String strTargetPath = null;
	protected String strTargetFolder = null;
	protected String strErrorMessage = null;
	protected ErrorState errorState = null;
	
	private SixTransTask transTask = null;
	
	
	public enum ErrorState 
	{
		NoError,
		NullItemList,
		NoSpace,//Lack of disk space
		Forbid,
		TimeOut,
		SDLock, // SD card is Lock
		Other
	}
	
	public AbsCopy(ArrayList<NewFileItem> lstCopyItemInput, String strTargetPathInput)
	{
		lstCopyItem = lstCopyItemInput;
		strTargetPath = strTargetPathInput;
	}
	
	public void setTransTask(SixTransTask transTaskInput) {
		transTask = transTaskInput;
	}
	/**
	 * 
	 * execute backup task
	 * 
	 */
	public boolean startCopy()
	{	
		boolean boolResult = false;
		
		if (lstCopyItem != null)
		{
			boolResult = execute();			
			flagErrorState();
		}
		else
		{
			// A null list never reaches execute. The state is set before the hook, so a subclass's
			// flagErrorState can still see it or override it.
			errorState = ErrorState.NullItemList;
			flagErrorState();
		}
		
		return boolResult;
	}
	
	/**
	 * 
	 * get error state
	 * 
	 */
	public ErrorState getErrorState()
	{
		// An unset state is reported as NoError, so callers never receive null here.
		return errorState == null ?  ErrorState.NoError : errorState;
	}
	
	/**
	 * 
	 * get target folder
	 * 
	 */
	public String getTargetFolder()
	{
		return strTargetFolder;
	}
	
	/**
	 * 
	 * get error Message
	 * 
	 */
	public String getErrorMessage()
	{
		return strErrorMessage;
	}
	
	protected abstract boolean execute();
	
	protected abstract void flagErrorState();
}
