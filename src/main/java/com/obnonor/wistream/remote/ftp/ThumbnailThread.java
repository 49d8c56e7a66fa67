/*
 * Background worker that walks a list of file items from a movable cursor. For each item whose
 * icon is the generic image icon, it loads a 100x100 drawable from the item's thumbnail path and
 * posts an adapter refresh through a Handler. Every visited item is marked with boolGetPicture and
 * counted in intPictureGetSize. The walk therefore wraps back to 0 past the end until the count
 * reaches the list size, which lets setPosition jump ahead without leaving earlier items
 * unvisited.
 */
package com.obnonor.wistream.remote.ftp;

import android.os.Handler;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.obraro.common.util.CameoCommonResource;
import com.obraro.common.util.ImageLoader;
import com.mileren.data_reader.R;
import com.obnonor.wistream.file.NewFileItem;

import java.util.ArrayList;

public class ThumbnailThread extends Thread
{
	public final static int INT_MODE_ADD1 = 1;
	public final static int INT_MODE_SET = 2;

	private BaseAdapter ftpFileAdapter = null;
	
	private ArrayList<NewFileItem> lstNewFileItem = null;
	
	private volatile boolean boolIsContinue = true;
	
	private volatile boolean boolTakeRest = false;
	
	private int intPosition = 0;
	
	private int intPictureGetSize = 0;
	
	private AdapterView adapterView = null;
	
	/**
	 * The Handler is bound to the looper of the thread that constructs this object, and the
	 * refresh runnables run there.
	 */
	Handler mHandler=new Handler();
	
    public ThumbnailThread(BaseAdapter ftpFileAdapterInput, AdapterView adapterViewInput, ArrayList<NewFileItem> lstNewFileItemInput)
    {
		ftpFileAdapter = ftpFileAdapterInput;
		
		lstNewFileItem = lstNewFileItemInput;
		
		adapterView = adapterViewInput;
    }

    public void terminate()
    {
    	boolIsContinue = false;
    }
    
    public synchronized void setPictureGetSize(int intPictureGetSizeInput)
    {
    	intPictureGetSize = intPictureGetSizeInput;
    }
    
    /**
     * This is called both from outside (INT_MODE_SET) and by the worker's own step
     * (INT_MODE_ADD1). In ADD1 mode the input value is ignored.
     */
    public synchronized void setPosition(int intPositionInput, int intMode)
    {
    	if(intMode == INT_MODE_ADD1)
    		intPosition = intPosition + 1;
    	else if(intMode == INT_MODE_SET)
    		intPosition = intPositionInput;
    }
    
    public void run()
    {
    	boolTakeRest = false;
    	boolIsContinue = true;
    	if(lstNewFileItem != null) {
    		
    		Log.d("lighttest"," start ");	
    		while (boolIsContinue && intPosition < lstNewFileItem.size())
    		{
    			// Polls every 250 ms while paused by stopGetThumbnail, until terminated.
    			while (boolTakeRest && boolIsContinue)
    			{
    				try
    				{
						Thread.sleep(250);
					}
    				catch (InterruptedException e)
    				{
						e.printStackTrace();
					}
    			}

    			if (intPictureGetSize == lstNewFileItem.size())
    				break;
    			
    			NewFileItem newFileItem = null;
    			try {
    				newFileItem = lstNewFileItem.get(intPosition);
    			}catch(IndexOutOfBoundsException e) {}
    			if (newFileItem == null) break;
    			// The cursor advances before the item is processed, so intRealPosition below is
    			// intPosition - 1.
    			setPosition(intPosition,INT_MODE_ADD1);
    			
    			if(newFileItem.boolGetPicture)
    			{
    				checkAllImageGot();
    				continue;
    			}
    				
    			
    			intPictureGetSize++;
    			newFileItem.boolGetPicture = true;
    			
    			//取得縮圖
    			if(newFileItem.getIconID() == R.drawable.file_image)
    			{
    				String strPath = newFileItem.getImageThumbHTTPPath();
    				final int intRealPosition = intPosition - 1; 
    				if(strPath!=null) {
    					newFileItem.drawable = ImageLoader.resizeDrawable(strPath, 100, 100, true);
    					mHandler.post(new Runnable () {
    						public void run () {
    							if(adapterView==null) {
    								ftpFileAdapter.notifyDataSetChanged();
    							}
    							else {
    								// The adapter is refreshed only while the thread is still
    								// running and the row is on screen. An off-screen drawable
    								// stays on the item until its row is next built.
    								if(boolIsContinue && intRealPosition>=adapterView.getFirstVisiblePosition() && intRealPosition<=adapterView.getLastVisiblePosition()) {
    									ftpFileAdapter.notifyDataSetChanged();
    								}
    							}
    						}
    					});
    				}
    			}	
    			
    			if(intPictureGetSize == lstNewFileItem.size()) break;
    			
    			if (intPosition == lstNewFileItem.size())
    				checkAllImageGot();
    			
    		}
    		CameoCommonResource.getInstanceRemote(null).unlockPowerManager();
    		Log.d("lighttest"," end ");
    		return;
    	}
    	CameoCommonResource.getInstanceRemote(null).unlockPowerManager();
    }
    
    public void stopGetThumbnail()
    {
    	boolTakeRest = true;
    }
    
    public void startGetThumbnail()
    {
    	boolTakeRest = false;
    }
    
    /**
     * With 5 items and a start jump to 3, rows 3 and 4 are counted and the cursor reaches 5. It
     * then resets to 0, so rows 0 to 2 come next, and the count reaching 5 ends the loop.
     */
    private void checkAllImageGot()
    {
		if(intPosition >= lstNewFileItem.size())
		{
			if(intPictureGetSize < lstNewFileItem.size())
				setPosition(0,INT_MODE_SET);
		}
    }
    
}
