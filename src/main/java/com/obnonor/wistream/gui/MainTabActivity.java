/*
 * Hosts the app's four tabs and ties the activity to the transfer service. onCreate registers this
 * activity with CommonCaller and StaticVariable, loads localized strings into AppConfig statics,
 * installs the FTP server manager unless WebDAV is chosen, then starts and binds SixTransService.
 * The tabs are built only in init, which runs from onServiceConnected after the service is stored
 * in CommonResource. AppConfig.isServiceStart guards against binding twice and is cleared in
 * onDestroy, which also unbinds and releases the power locks. The exit dialog leads to exitApp,
 * which disconnects, stops the service, saves the download record and kills the process.
 */
package com.obnonor.wistream.gui;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obraro.common.util.CameoCommonResource;
import com.obraro.common.util.CommonCaller;
import com.obraro.common.util.ImageLoader;
import com.mileren.data_reader.R;
import com.obnonor.lib.transmission.service.SixTransService;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.WiStream;
import com.obnonor.wistream.commonresource.CommonResource;
import com.obnonor.wistream.commonresource.StaticVariable;
import com.obnonor.wistream.downloadrecorder.SerializeUtil;
import com.obnonor.wistream.local.CollectionActivity;
import com.obnonor.wistream.remote.WiStreamActivity;
import com.obnonor.wistream.remote.ftp.FTPServer;
import com.obnonor.wistream.remote.webdav.WebDavServer;
import com.obnonor.wistream.setting.SettingActivity;
import com.obnonor.wistream.transferstatus.TransferStatusActivity;

public class MainTabActivity extends TabActivity {
    private final static String TAG = "MainTabActivity";
    TabHost tabHost;
    // The binding of this instance, released in onDestroy.
    ServiceConnection serviceConnection;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	CommonCaller.setMainTabActivity(this);
	ImageLoader.changeContext(MainTabActivity.this);

	// init String
	setupString();

	// init network
	setupNetwork();

	// The layout must be set before bindService, because init later fills the tab host from this
	// layout.
	setContentView(R.layout.tabview);
	setGlobalInfo();
	// Tabs do not exist yet when onCreate returns; they appear once the service connects and
	// onServiceConnected calls init.
	bindService();
    }

    @Override
    public void onResume() {
	super.onResume();
    }

    private void init() {

	// Runs only from onServiceConnected, so CommonResource.transManager is already set before any
	// tab's intent is added.
	tabHost = getTabHost(); // The activity TabHost
	CommonCaller.setTabHost(tabHost);
	View tab1;
	tab1 = createTabIndicatorView(tabHost.getTabWidget(),
		getString(R.string.remote), getResources().getDrawable(
			R.drawable.tab_remote_selector));

	createTabIndicatorView(tabHost.getTabWidget(),
		getString(R.string.remote), getResources().getDrawable(
			R.drawable.tab_remote_active_selector));
	View tab2;
	tab2 = createTabIndicatorView(tabHost.getTabWidget(),
		getString(R.string.local), getResources().getDrawable(
			R.drawable.tab_local_selector));
	View tab3;
	tab3 = createTabIndicatorView(tabHost.getTabWidget(),
		getString(R.string.status), getResources().getDrawable(
			R.drawable.tab_status_selector));
	View tab4;
	tab4 = createTabIndicatorView(tabHost.getTabWidget(),
		getString(R.string.settings), getResources().getDrawable(
			R.drawable.tab_setting_selector));

	// Tab for REMOTE
	Intent intent = new Intent().setClass(this, WiStreamActivity.class);

	// The Remote tab's tag is the localized label, while the other three tabs use fixed English
	// tags.
	String strTabName = getString(R.string.remote);
	TabHost.TabSpec tabSpec = tabHost.newTabSpec(strTabName)
		.setIndicator(tab1).setContent(intent);
	// Tabs are added in this order, so Remote is index 0, Collection 1, Status 2 and Settings 3.
	tabHost.addTab(tabSpec);

	// Tab for Collection
	intent = new Intent().setClass(this, CollectionActivity.class);
	tabHost.addTab(tabHost.newTabSpec("Collection").setIndicator(tab2)
		.setContent(intent));

	// Tab for TransferManager
	intent = new Intent().setClass(this, TransferStatusActivity.class);
	tabHost.addTab(tabHost.newTabSpec("Status").setIndicator(tab3)
		.setContent(intent));

	// Tab for Settings
	intent = new Intent().setClass(this, SettingActivity.class);
	tabHost.addTab(tabHost.newTabSpec("Settings").setIndicator(tab4)
		.setContent(intent));
    }

    public void bindService() {
	// When the flag is already true this method neither starts nor binds the service, and init is
	// not reached from here.
	if (!AppConfig.isServiceStart) {
	    WiStream app = (WiStream) this.getApplication();
	    Intent intent = new Intent(this, SixTransService.class);
	    // Started as well as bound, so the service keeps running after unbinding until stopService
	    // is called, as exitApp does.
	    app.startService(intent);
	    // The connection is kept in serviceConnection so onDestroy can unbind it; the unbind also
	    // goes through getApplication, matching the context used to bind.
	    app.bindService(intent, serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name,
			IBinder service) {
		    // The binder must be a SixTransServiceBinder. Its service becomes the shared
		    // transManager and gets its own new WebDavServer or FTPServer, separate from the
		    // server manager that setupNetwork installs.
		    CommonResource.transManager = ((SixTransService.SixTransServiceBinder) service)
			    .getService();
		    if (AppConfig.isWebdav)
			CommonResource.transManager
				.setServer(new WebDavServer());
		    else
			CommonResource.transManager.setServer(new FTPServer());

		    init();
		}

		public void onServiceDisconnected(ComponentName name) {
		}

	    }, Context.BIND_AUTO_CREATE);

	    // Set right after the bind request, before the connection callback arrives.
	    AppConfig.isServiceStart = true;
	}
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();

	// unlock power manager
	CameoCommonResource.getInstanceRemote(null).unlockPowerManager();
	// Both the remote and the status instances release their power lock when the activity is
	// destroyed, as exitApp also does.
	CameoCommonResource.getInstanceStatus(null).unlockPowerManager();

	// Cleared so that a later onCreate starts and binds the service again.
	AppConfig.isServiceStart = false;
	// Null when this instance never bound, because the flag was already set during its onCreate.
	if (serviceConnection != null)
	    getApplication().unbindService(serviceConnection);
    }

    /**
     * Helper to create a custom tab indicator view.
     */
    private View createTabIndicatorView(ViewGroup parent, CharSequence label,
	    Drawable icon) {
	// Inflated with attachToRoot false; setIndicator hands the view to the tab widget, which
	// attaches it.
	View tabIndicator = LayoutInflater.from(this).inflate(
		R.layout.tab_indicator, parent, false);

	TextView tv = (TextView) tabIndicator.findViewById(R.id.tab_title);
	tv.setText(label);

	ImageView iconView = (ImageView) tabIndicator
		.findViewById(R.id.tab_icon);
	iconView.setImageDrawable(icon);

	return tabIndicator;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
    }

    public void showExitDialog() {
	AlertDialog.Builder alert = new AlertDialog.Builder(this);

	// These AppConfig strings are filled by setupString, so the dialog relies on onCreate having
	// run first.
	alert.setTitle(AppConfig.STR_EXIT_APP);

	alert.setPositiveButton(AppConfig.STR_EXIT,
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
			exitApp();
		    }
		});

	// A null listener means Cancel only dismisses the dialog.
	alert.setNegativeButton(AppConfig.STR_CANCEL, null);

	alert.show();
    }

    
  private void exitApp() {
  try {
      // Steps run in order: disconnect the server manager, release power locks, stop the service,
      // save the record, then kill the process.
      if (CommonResource.getServerManager() != null) {
	  CommonResource.getServerManager().disconnect();
      }

      // unlock power manager
      CameoCommonResource.getInstanceRemote(null).unlockPowerManager();
      CameoCommonResource.getInstanceStatus(null).unlockPowerManager();

      // stop service
      Intent intent = new Intent();
      intent.setClass(this, SixTransService.class);
      stopService(intent);
      
      String sdpath = Environment.getExternalStorageDirectory().getAbsolutePath(); 
      // The record goes under the external storage root, as sdpath + /Android/data/ + package name
      // + /record.data, and is written before the process is killed.
      String filePath = sdpath + "/Android/data/" + AppConfig.DEFAULT_PACKAGE_NAME +"/record.data";
      
      SerializeUtil.serializable(filePath, CommonResource.getDownloadRecord());

	  // kill own process
	  android.os.Process.killProcess(android.os.Process.myPid());
      } catch (Exception e) {
      // Any exception skips every later step, including saving the record and killing the process,
      // and leaves the app running.
      e.printStackTrace();
      }
  }

 private void setupString() {
      AppConfig.APP_NAME = getString(R.string.app_name_alias);
      AppConfig.STR_APP_NAME = getString(R.string.app_name);
      AppConfig.SETTING_REMOTE_ROOT_PATH = getString(R.string.remote_toot_path);
      // Both remote root path fields start from the same resource value.
      AppConfig.STRING_REMOTE_ROOT_PATH = AppConfig.SETTING_REMOTE_ROOT_PATH;
  
      AppConfig.STR_MESSAGE_UPLOAD_FAIL = getString(R.string.fail_upload_msg);
  
      // Order matters: APP_NAME is set above before this path is built as the login folder path +
      // APP_NAME + .txt.
      AppConfig.STRING_LOGIN_FILEPATH = AppConfig.STRING_LOGIN_FOLDERPATH
        + AppConfig.APP_NAME + ".txt";
      AppConfig.STR_UPTO = getString(R.string._upto) + " ";
      AppConfig.STR_UPLOAD_SMART_DEVICE = getString(R.string.item_upload_from_smart_device);
      AppConfig.STR_NOT_CONNECTED = getString(R.string._device_not_connected);
      AppConfig.STR_UNMOUNTED = getString(R.string._unmounted);
      AppConfig.STR_NOT_DEVICE = getString(R.string._warn_design_item_message) + " ";
  
      // tab folder
      AppConfig.STR_VIDEOS = getString(R.string.folder_videos);
      AppConfig.STR_PHOTOS = getString(R.string.folder_photos);
      AppConfig.STR_MUSIC = getString(R.string.folder_music);
      AppConfig.STR_DOCUMENTS = getString(R.string.folder_documents);
      AppConfig.STR_FOLDER_VIEW = getString(R.string.folder_folderview);
      AppConfig.STR_COLLECTION = getString(R.string.collection);
  
      // menu item
      AppConfig.STR_UPLOAD = getString(R.string.upload);
      AppConfig.STR_RENAME = getString(R.string.rename);
      AppConfig.STR_DELETE = getString(R.string.delete);
      AppConfig.STR_DOWNLOAD = getString(R.string.download);
      AppConfig.STR_MOVE = getString(R.string.move);
      AppConfig.STR_LOADING_MSG = getString(R.string.loading_msg);
      AppConfig.STR_CANCEL = getString(R.string.cancel);
      AppConfig.STR_NO_FILE_SELECTED = getString(R.string.str_no_select_file);
      AppConfig.STR_MSG_RENAME_OK = getString(R.string.msg_rename_ok);
      AppConfig.STR_MSG_DELETE_OK = getString(R.string.msg_delete_ok);
      AppConfig.STR_EXIT = getString(R.string.btn_exit);
      AppConfig.STR_NO = getString(R.string.msg_no);
      AppConfig.STR_EXIT_APP = getString(R.string.msg_exit_app);
      AppConfig.STR_RENAME_FOLDER = getString(R.string.msg_rename_folder);
      AppConfig.STR_RENAME_FILE = getString(R.string.msg_rename_file);
      AppConfig.STR_REPLACE = getString(R.string.msg_replace);
      AppConfig.STR_DONE = getString(R.string.msg_done);
      AppConfig.STR_RETRY = getString(R.string.msg_retry);
      AppConfig.STR_NETWORK_DISCONNECTED = getString(R.string.msg_network_disconnected);
  
      AppConfig.FAIL_MOVE_MSG = getString(R.string.fail_move_msg);
      AppConfig.FAIL_RENAME_MSG = getString(R.string.fail_rename_msg);
      AppConfig.FAIL_CREATE_FOLDER_MSG = getString(R.string.fail_create_folder_msg);
      AppConfig.FAIL_DELETE_MSG = getString(R.string.fail_delete_msg);
      AppConfig.FAIL_UPLOAD_MSG = getString(R.string.fail_upload_msg);
  
      // Creates the working directory through CommonResource before the collection root menu is
      // initialised from it.
      CommonResource.createDirectory("WiFiDataReader");
  
      // init for collection folder
      CommonResource.initialRootMenu();
      }

    private void setupNetwork() {
	// WebDAV mode keeps the splash screen's choice: its WebDavServer and its DEFAULT_HTTPPATH
	// at port 8081. Otherwise the FTP server manager is installed here.
	if (AppConfig.isWebdav)
	    return;
	// The non-WebDAV path is only the scheme plus the host, with no port suffix.
	AppConfig.DEFAULT_HTTPPATH = "http://"
		
		+ AppConfig.DEFAULT_SERVER_HOST;
	// Becomes the server manager that exitApp later disconnects.
	CommonResource.setServerManager(new FTPServer());
    }

    private void setGlobalInfo() {
	// Records this activity as the focused one in StaticVariable.
	StaticVariable.setFocusActivity(MainTabActivity.this);
    }
}
