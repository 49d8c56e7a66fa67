/*
 * Runs file transfers to a remote file server as an Android bound service, backed by a task pool
 * that keeps finished tasks. Callers bind, get the instance from the binder, set the server and a
 * listener, then enqueue items. Each task is keyed by a name built from the item's status and
 * name, so stop, remove and retry find a task only by rebuilding that same name. Pool changes
 * reach the listener together with the pool's current list.
 */
package com.obnonor.lib.transmission.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.obnonor.lib.task.SixTaskPool;
import com.obnonor.lib.task.SixTaskPoolListener;
import com.obnonor.wistream.file.NewFileItem;
import com.obnonor.wistream.remote.RemoteFileServer;

import java.io.IOException;
import java.util.ArrayList;

public class SixTransService extends Service  implements SixTaskPoolListener{
	private SixTransServiceListener mListener = null;
	private RemoteFileServer mServer;
	private SixTaskPool<SixTransTask> mPool = new SixTaskPool<SixTransTask>();
	
	/**
	 * Registers this service as the pool's listener, so pool changes reach onTaskPoolChanged.
	 */
	public SixTransService() {
		mPool.setKeepResult(true);
		mPool.setListener(this);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder, but every binder's getService hands back this same
		// instance.
		return new SixTransServiceBinder();
	}
	
	public void setServer(RemoteFileServer server)
	{
		mServer = server;
	}
	
	public void disconnect()
	{
		// Does nothing if no server was set; an IOException is printed, not rethrown.
		if(mServer != null)
		{
			try {
				mServer.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setListener(SixTransServiceListener listener)
	{
		mListener = listener;
	}
	
	public void enqueue(NewFileItem item)
	{
		// Upload of "a.txt" gives "Upload a.txt"; a status other than Upload or Download leaves
		// the name "Error".
		String taskName = "Error";
		
		switch(item.getStatus())
		{
			case Upload:
				taskName = "Upload "+item.getName();
				break;
				
			case Download:
				taskName = "Download "+item.getName();
				break;
		}
				
		// The task captures the current mServer, so a later setServer does not change tasks
		// already queued.
		mPool.enqueueTask(new SixTransTask(taskName, mServer, item));
	}
	
	public void stop(NewFileItem item)
	{
		String taskName = "Error";
		
		
		
		// If the item's status changed since enqueue, the rebuilt name differs from the queued
		// task's name.
		switch(item.getStatus())
		{
			case Upload:
				taskName = "Upload "+item.getName();
			
				break;
				
			case Download:
				taskName = "Download "+item.getName();
				break;
		}
		
		mPool.stop(taskName);
	}
	
	public void remove(NewFileItem item)
	{
		String taskName = "Error";
		
		switch(item.getStatus())
		{
			case Upload:
				taskName = "Upload "+item.getName();
				System.out.println(taskName);
				break;
				
			case Download:
				taskName = "Download "+item.getName();
				System.out.println(taskName);
				break;
		}
		
		mPool.remove(taskName);
	}
	
	public void retry(NewFileItem item)
	{
		String taskName = "Error";
		
		switch(item.getStatus())
		{
			case Upload:
				taskName = "Upload "+item.getName();
			
				break;
				
			case Download:
				taskName = "Download "+item.getName();
				break;
		}
		
		mPool.retry(taskName);
	}
	
	public ArrayList<SixTransTask> getList()
	{
		return mPool.getList();
	}
	
	public SixTaskPool<SixTransTask> getPool()
	{
		return mPool;
	}
	
	//Task Pool Listener
	@Override
	public void onTaskPoolChanged()
	{
		// With no listener set, pool changes are dropped.
		if(mListener != null)
		{
			mListener.onTransChanged(mPool.getList());
		}
	}
	
	public class SixTransServiceBinder extends Binder {
		public SixTransService getService() {
			return SixTransService.this;
		}
	}

	
	
}
