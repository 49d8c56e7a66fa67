/*
 * Shows the transfer service's tasks in a list, offers a context menu that depends on each task's
 * state, and clears finished tasks with a button. The list is the service's own ArrayList, taken
 * in onResume and replaced by onTransChanged while the screen is resumed. Every change ends in a
 * message to _handler, whose refresh drops a pending removal, puts the static copy task at index 0
 * or takes it out, and redraws. CommonResource.removeTask is shared state: removeItem sets it, the
 * refresh consumes it, and in WebDAV mode it stays until the service no longer lists a task of
 * that name.
 */
package com.obnonor.wistream.transferstatus;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.obraro.common.util.CommonCaller;
import com.mileren.data_reader.R;
import com.obnonor.lib.task.SixTask;
import com.obnonor.lib.transmission.service.SixTransService;
import com.obnonor.lib.transmission.service.SixTransServiceListener;
import com.obnonor.lib.transmission.service.SixTransTask;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.commonresource.CommonResource;
import com.obnonor.wistream.file.NewFileItem;
import com.obnonor.wistream.file.Status;
import com.obnonor.wistream.remote.RemoteFileServer;
import com.obnonor.wistream.remote.ftp.FTPServer;
import com.obnonor.wistream.remote.webdav.WebDavServer;

import java.io.IOException;
import java.util.ArrayList;

public class TransferStatusActivity extends Activity  implements SixTransServiceListener {

	/**
	 * Copy task run outside the service. It is shown at index 0 of the list while boolShow is
	 * true, and is started on its own thread the first time it is shown.
	 */
	public static SixTransTask copyTransTask = null;

	private SixTransService _sixTransService = null;
	private RemoteFileServer _remoteFileServer = null;
	
	/**
	 * Each message, whatever its content, rebuilds the list on the thread that created this
	 * handler.
	 */
	Handler _handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			refreshStatusList();
		}
		
		private void refreshStatusList(){
			if (CommonResource.removeTask != null) {
				removeTask();
			}
			
			// In FTP mode a pending removal is used once; in WebDAV mode onTransChanged clears it
			// after the service stops listing the task.
			if (!AppConfig.isWebdav)
				CommonResource.removeTask = null;
			
			addOrDeleteCopyTaskForTaskList();
			_transferAdapter.setListItems(_currentTaskList);
			_transferAdapter.notifyDataSetChanged();
		}
		
		// Drops list entries whose name matches the pending removal, then asks the service to
		// remove its item.
		private void removeTask() {
			for (int i = 0; i < _currentTaskList.size(); i++) {
				if (_currentTaskList.get(i).getName().equals(CommonResource.removeTask.getName())) {
					_currentTaskList.remove(i);
				}
			}
			_sixTransService.remove((NewFileItem) CommonResource.removeTask.item);
		}
	};
	
	private ListView _listviewTransferStatus = null;
	/**
	 * Declared after _handler, so the handler is already built when it is passed in.
	 */
	private TransferAdapter _transferAdapter = new TransferAdapter(this, _handler);

	private ArrayList<SixTransTask> _currentTaskList = null;
	
	/**
	 * Looks only at index 0. A COPY task there is taken out once boolShow is false; with any other
	 * head, the copy task is inserted if boolShow is true. E.g. [upload] with boolShow true
	 * becomes [copy, upload].
	 */
	private void addOrDeleteCopyTaskForTaskList() {
		if (copyTransTask != null) {
			SixTransTask taskTemp = null;
			if (_currentTaskList.size() > 0)
				taskTemp = _currentTaskList.get(0);
			if (taskTemp == null) {
				addCopyTaskToList();
			} else {
				if (taskTemp.taskType == SixTransTask.SixTransTaskType.COPY) {
					removeCopyTaskFromList();
				} else {
					addCopyTaskToList();
				}
			}
		}
	}

	private void addCopyTaskToList() {
		if (copyTransTask.boolShow) {
			_currentTaskList.add(0, copyTransTask);
			// isStarted keeps later refreshes from running exec a second time.
			if (!copyTransTask.isStarted()) {
				new Thread(new Runnable() {
					public void run() {
						copyTransTask.exec();
					}
				}).start();
			}
		}
	}

	private void removeCopyTaskFromList() {
		if (!copyTransTask.boolShow) {
			_currentTaskList.remove(0);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transfer_status);

		ImageButton btn = (ImageButton) findViewById(R.id.btnClear);
		btn.setOnClickListener(_btnClearListener);

		_listviewTransferStatus = (ListView) findViewById(R.id.listTransferStatus);
		_listviewTransferStatus.setAdapter(_transferAdapter);
		registerForContextMenu(_listviewTransferStatus);

		// Must be set in CommonResource before this screen opens, since onResume uses it at once.
		_sixTransService = CommonResource.transManager;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listens only while resumed; onResume rereads the list because updates made while paused
		// were not delivered.
		_sixTransService.setListener(this);
		_currentTaskList = _sixTransService.getList();
		_handler.sendEmptyMessage(0);
	}

	@Override
	protected void onPause() {
		_sixTransService.setListener(null);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean rc;
    	
    	// Back opens the exit dialog and consumes the key instead of closing the screen.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		CommonCaller.showExitDialog();
    		rc = true;
    	} else {
    		rc = super.onKeyDown(keyCode, event);
    	}
    	
    	return rc;
    }

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(contextMenu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		SixTransTask selectedTask = _currentTaskList.get(info.position);

		MenuInflater inflater = getMenuInflater();

		// The menu follows the task state; a task in any other state, such as WAITING, gets none.
		if (selectedTask.state == SixTask.SixTaskState.COPY) {
			inflater.inflate(R.menu.trans_remove_menu, contextMenu);
		} else if (selectedTask.state == SixTask.SixTaskState.EXECUTING) {
			inflater.inflate(R.menu.trans_pause_menu, contextMenu);
		} else if (selectedTask.state == SixTask.SixTaskState.COMPLETED) {
			inflater.inflate(R.menu.trans_remove_menu, contextMenu);
		} else if (selectedTask.state == SixTask.SixTaskState.STOPPED) {
			inflater.inflate(R.menu.trans_resume_menu, contextMenu);
		} else if (selectedTask.state == SixTask.SixTaskState.ERROR) {
			inflater.inflate(R.menu.trans_retry_menu, contextMenu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// info.position indexes _currentTaskList, the same list the adapter shows, copy task
		// included.
		SixTransTask selectedTask = _currentTaskList.get(info.position);
		NewFileItem selectedItem = (NewFileItem) selectedTask.item;

		boolean rc;
		int intItemId = item.getItemId();
		if (intItemId == R.id.pauseitem) {
			_sixTransService.stop(selectedItem);
			rc = super.onContextItemSelected(item);
		} else if (intItemId == R.id.removeitem) {
			removeItem(selectedTask, selectedItem);
			rc = super.onContextItemSelected(item);
		} else if (intItemId == R.id.retryitem) {
			_sixTransService.retry(selectedItem);
			// The retry is issued even when offline; the toast only informs the user.
			if (!CommonResource.checkNetworkInfo(this)) {
				CommonResource.showToast(this, AppConfig.STR_NETWORK_DISCONNECTED, Toast.LENGTH_SHORT);
			}
			rc = super.onContextItemSelected(item);
		} else {
			rc = super.onContextItemSelected(item);
		}
		return rc;
	}

	/**
	 * A copy task is hidden and, unless completed, stopped. A service task is marked as the
	 * pending removal and removed from the service; if it had started but not completed, its
	 * partial remote file is deleted.
	 */
	private void removeItem(SixTransTask selectedTask, NewFileItem selectedItem) {
		if (selectedTask.taskType == SixTransTask.SixTransTaskType.COPY) {
			copyTransTask.boolShow = false;
			if (selectedTask.state != SixTask.SixTaskState.COMPLETED)
				copyTransTask.onStop();
			_handler.sendEmptyMessage(0);
		} else {
			CommonResource.removeTask = selectedTask;
			_sixTransService.remove(selectedItem);
			if (selectedTask.isStarted() && selectedTask.state != SixTask.SixTaskState.COMPLETED)
				deleteFileOnTask(selectedItem);
		}
	}
	
	private void deleteFileOnTask(final NewFileItem selectedItem) {
		new Thread(new Runnable() {
			public void run() {
				// The server is created lazily to match the current mode and is then kept for
				// later deletions.
				if (_remoteFileServer == null) {
					_remoteFileServer = AppConfig.isWebdav ? new WebDavServer() : new FTPServer();
				}
				try {
					_remoteFileServer.connect(AppConfig.DEFAULT_SERVER_HOST, AppConfig.DEFAULT_PORT, AppConfig.DEFAULT_USERNAME, AppConfig.DEFAULT_PASSWORD);
				} catch (IOException e) {
					// A failed connect is only logged; the delete below is still attempted.
					Log.d("testing", "getReplyString " + e.toString());
				}
				
				// Download items lose their download temp file; any other status deletes the
				// upload temp file.
				if (Status.Download == selectedItem.getStatus()) {
					_remoteFileServer.deleteDownloadTempFile(selectedItem);
				} else {
					_remoteFileServer.deleteUploadTempFile(selectedItem);
				}
			}
		}).start();
	}

	@Override
	public void onTransChanged(ArrayList<SixTransTask> list) {
		_currentTaskList = list;
		addOrDeleteCopyTaskForTaskList();
		_handler.sendEmptyMessage(0);
		
		// In WebDAV mode the pending removal lives until no task with its name remains.
		if (AppConfig.isWebdav && CommonResource.removeTask != null) {
			boolean find = false;
			for (int i = 0; i < _currentTaskList.size(); i++) {
				if (_currentTaskList.get(i).getName().equals(CommonResource.removeTask.getName())) {
					find = true;
					break;
				}
			}
				
			if (!find) {
				CommonResource.removeTask = null;
			}
		}
	}

	private View.OnClickListener _btnClearListener = new View.OnClickListener() {
		public void onClick(View v) {
			removeStatus();
		}
	};

	/**
	 * Posted to a handler on the UI thread, so it runs after the click returns.
	 */
	private void removeStatus() {
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				// Walks from the end and clears each task that is not EXECUTING, STOPPED or
				// WAITING: a completed or failed copy task is hidden, and any other such task is
				// removed through the service.
				for (int i = (_currentTaskList.size() - 1); i >= 0; i--) {
					SixTransTask sixTransTask = _currentTaskList.get(i);
					if (sixTransTask.state != SixTask.SixTaskState.EXECUTING && sixTransTask.state != SixTask.SixTaskState.STOPPED
							&& sixTransTask.state != SixTask.SixTaskState.WAITING) {
						if (sixTransTask.taskType == SixTransTask.SixTransTaskType.COPY) {
							if (sixTransTask.state == SixTask.SixTaskState.COMPLETED
									|| sixTransTask.state == SixTask.SixTaskState.ERROR) {
								copyTransTask.boolShow = false;
								_handler.sendEmptyMessage(0);
							}
						} else {
							NewFileItem selectedItem = (NewFileItem) sixTransTask.item;
							_sixTransService.remove(selectedItem);
						}
					}
				}
			}
		});
	}
}
