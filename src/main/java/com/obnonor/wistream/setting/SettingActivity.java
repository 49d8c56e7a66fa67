/*
 * Builds the settings screen for a Wi-Fi storage device that is controlled by HTTP command URLs
 * under AppConfig.DEFAULT_HTTPPATH. Click listeners wired in onCreate open links, send mail, clear
 * local caches, report free space or start the device setup flow. Device setup runs in a fixed
 * order: GetAuthTask reads the device state, showInputDialog collects new values, and SetupTask
 * writes them, saves the configuration and reboots the device. These steps pass data through
 * shared activity fields (ssidOri, ssid, wifiPasswordOri, wifiPassword, boolModifyPassword), so
 * the input dialog only works after GetAuthTask has filled the "Ori" fields.
 */
package com.obnonor.wistream.setting;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obraro.common.net.HttpCommand;
import com.obraro.common.util.CommonCaller;
import com.obraro.common.util.ImageLoader;
import com.obraro.common.util.Utils;
import com.mileren.data_reader.R;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.commonresource.CommonResource;
import com.obnonor.wistream.local.CollectionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Scanner;

public class SettingActivity extends Activity{
	private final String	TAG = "SettingActivity";
	
	/**
	 * Shared by GetAuthTask and SetupTask: each shows it in onPreExecute and dismisses it in
	 * onPostExecute, so only the most recently started task's dialog is held here.
	 */
	private ProgressDialog loadingProgressDialog = null;
	/**
	 * Created when the activity is constructed, which happens on the main thread, so every
	 * Runnable posted to it runs on the UI thread and can show dialogs.
	 */
	private Handler	backgroundHandler = new Handler();
	
	View.OnClickListener btnDeviceClick = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
                // Starts the device setup flow with the read step, not the input dialog, because
                // the dialog depends on values read from the device.
                showAuthDialog();
		}
	};
	View.OnClickListener btnAboutClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	    	String url = AppConfig.STR_ABOUT_URL;
	    	Intent settingIntent = new Intent(Intent.ACTION_VIEW);
	    	settingIntent.setData(Uri.parse(url));
	    	startActivity(settingIntent);
		}
	};	

	View.OnClickListener btnFeedbackClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	    	Uri uri = Uri.parse("mailto:" + AppConfig.STR_MANAGER);
	    	Intent it = new Intent(Intent.ACTION_SEND, uri);
	    	it.setType("message/rfc822");
	    	it.putExtra(Intent.EXTRA_EMAIL, new String[] {AppConfig.STR_MANAGER});
	    	it.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject));
	    	it.putExtra(Intent.EXTRA_TEXT, "");
			SettingActivity.this.startActivity(Intent.createChooser(it, getString(R.string._choose_mail_app)));
		}
	};	
	/**
	 * Removes the thumbnail cache folder and the files in the download temp folder, then always
	 * reports success with a toast.
	 */
	View.OnClickListener btnCleancacheClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			File folder = new File(ImageLoader.getDiskCacheDir(SettingActivity.this));
			CollectionManager cmngr = new CollectionManager();
			cmngr.setRootPath(folder);

			//delete thumbnail cache folder
			cmngr.deleteCacheFolder(folder);
			//delete download cache
			File downloadTempFolder = new File(CommonResource.getDownloadTempPath());
			cmngr.deleteFileList(downloadTempFolder);

			CommonResource.showToast(SettingActivity.this, getString(R.string._clean_thumbnail_cache), Toast.LENGTH_LONG);
		}
	};	
	View.OnClickListener btnCheckspaceClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new CheckSpaceTask().execute();
		}
	};

	// The device is asked off the UI thread; the answer is shown on it.
	private class CheckSpaceTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... values) {
			HttpCommand	httpCommand = new HttpCommand();
			// Returns the raw device reply to onPostExecute with a 2000 ms timeout; the reply is
			// expected to be wrapped in html tags and split by br tags.
			return httpCommand.command(AppConfig.DEFAULT_HTTPPATH + "/FREE_SPACE.READ.chipsipcmd", 2000);
		}

		@TargetApi(9)
		@Override
		protected void onPostExecute(String strHTML) {
			StringBuffer strRemoteMessage = new StringBuffer();
			// "<html>" is 6 characters and "</html>" is 7, so any reply shorter than 13 characters
			// (for example an empty one) gives intStartIndex > intEndIndex and is reported as
			// unmounted storage.
			int intStartIndex = "<html>".length();
			int intEndIndex = strHTML.length() - "</html>".length();
			if(intStartIndex > intEndIndex) {
				strRemoteMessage.append(getString(R.string._unmounted_storage)+"\n");
			} else {
				strHTML = strHTML.substring(intStartIndex, intEndIndex);
				String[] lstStrHTML = strHTML.split("<br>");
				//for SD/USB unmounted case
				if(lstStrHTML.length == 2) {
					strRemoteMessage.append(getString(R.string._unmounted_storage)+"\n");
				} else {
    				// Each part from index 2 onward describes one storage section: three tokens
    				// are skipped and the fourth is read as a size in KB. A part that fails to
    				// parse is skipped silently by the empty catch.
    				for (int i=2; i<lstStrHTML.length; i++) {
    					Scanner reader = new Scanner(lstStrHTML[i]);
    					try { 					
    						reader.next();
    						reader.next();
    						reader.next();
    						long longTemp = reader.nextLong();
    						String strSize = getStringSize(longTemp);
    						 					
    						String strSection = getRemoteSectionName(lstStrHTML.length, i);
    						strRemoteMessage.append(strSection+" "+getString(R.string._free_space)+" "+strSize+"\n");
    					}
    					catch (Exception e) {}
    					reader.close();    					
    				}
				}
			}
			
			//check exist collection folder
			File fDir = new File(Environment.getExternalStorageDirectory(), "WiFiDataReader");
			if(fDir.exists()) {
				File folder = new File(Environment.getExternalStorageDirectory(), "WiFiDataReader");
				long longSizeKB = CollectionManager.allFileSize(folder) / 1024L;
				String strSize = getStringSize(longSizeKB);				
				strRemoteMessage.append(getString(R.string._collection_used_spaced)+" "+strSize+"\n");
			} else {
				strRemoteMessage.append(getString(R.string._no_sdcard));
			}
							
			// Shows the device sections, then the local collection line, in one dialog.
			showMessageDialog(AppConfig.APP_NAME, strRemoteMessage.toString());					
		}
	}
	
	View.OnClickListener btnChangeClick = new View.OnClickListener() {
		// Passes each line of the login file as one element of the five-slot "SiteInfo" array to
		// LoginActivity; if the file does not exist, LoginActivity starts with no extra.
		public void onClick(View v) {

			Intent intent = new Intent();
			if(new File(AppConfig.STRING_LOGIN_FILEPATH).exists()){
				FileInputStream fis = null;
				String[] siteInfo = new String[5];
				try {
					fis = new FileInputStream(AppConfig.STRING_LOGIN_FILEPATH);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				BufferedReader br = new BufferedReader(new InputStreamReader(fis));
				String line = null;
				int index =0;
				try {
					while((line=br.readLine()) != null){
						siteInfo[index] = line;
						index++;
					}	
					intent.putExtra("SiteInfo", siteInfo);

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			intent.setClass(SettingActivity.this, LoginActivity.class);
			startActivity(intent);
		}
	};
	
	View.OnClickListener btnLogoutClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CommonCaller.showExitDialog();
		}
	};	


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
       
        // The change button is hidden and given no listener, so btnChangeClick is not reachable
        // from this screen.
        ImageButton imgBtn = ((ImageButton) findViewById(R.id.btnChange));
        imgBtn.setOnClickListener(null);
        imgBtn.setVisibility(View.INVISIBLE);
        
        TextView titleView = (TextView) findViewById(R.id.txtAppVersion);
        titleView.setText(getSoftwareVersion());
        
		Button aboutButton = (Button) findViewById(R.id.btnAbout);
		aboutButton.setOnClickListener(btnAboutClick);
		aboutButton.setVisibility(View.VISIBLE);
		aboutButton.setText(this.getString(R.string.BTN_about));
				  
		Button feedbackButton = (Button) findViewById(R.id.btnFeedBack);
		feedbackButton.setOnClickListener(btnFeedbackClick);
		feedbackButton.setVisibility(View.VISIBLE);
		        
		Button btnDevice = (Button) findViewById(R.id.btnDeviceSetting);
		btnDevice.setOnClickListener(btnDeviceClick);
        
		Button btnCleancache = (Button) findViewById(R.id.btnCleanCache);
		btnCleancache.setOnClickListener(btnCleancacheClick);
		btnCleancache.setVisibility(View.VISIBLE);
		
		Button btnCheckspace = (Button) findViewById(R.id.btnCheckSpace);
		btnCheckspace.setOnClickListener(btnCheckspaceClick);
		btnCheckspace.setVisibility(View.VISIBLE);
        
        Button logout_button = (Button) findViewById(R.id.btnLogout);
        logout_button.setOnClickListener(btnLogoutClick);
    }
    
    @Override
	public void onResume() {
    	super.onResume();
	}
       
        
    /**
     * intLength is the number of br-separated parts. With 3 parts there is a single section at
     * index 2, so it gets the plain folder label; otherwise section i is numbered i-1, so index 2
     * becomes 1 and index 3 becomes 2.
     */
    private String getRemoteSectionName(int intLength, int i) {
    	String strSection = null;
    	int subIndex = 0;
    	    	    
    	//single storage section
    	if (intLength == 3) {
    		strSection = getString(R.string.folder_folderview);
    	}
    	else {
    		subIndex = i - 1;
    		strSection = getString(R.string.folder_folderview)+" "+subIndex;
    	}
    	             	
    	return strSection;
    }
    
    /**
     * Picks a unit from a KB count and prints up to two decimals: 500 gives "500KB", 1536 gives
     * 1536/1024 = 1.5 and "1.5MB", and 2097152 gives 2048 (at least 1024), then 2097152/1024/1024
     * = 2 and "2GB".
     */
    private String getStringSize(long longSizeKB) {
    	String strSize = null;
	    DecimalFormat df = new DecimalFormat("#.##");
	    
		if(longSizeKB < 1024) {
			strSize = String.valueOf(longSizeKB)+"KB";
		}
		else {
			if(longSizeKB/1024 < 1024) {
				double doubleSize = (double)longSizeKB/1024;
				strSize = df.format(doubleSize)+"MB";
			}
			else {
				double doubleSize = (double)longSizeKB/1024/1024;
				strSize = df.format(doubleSize)+"GB";
			}
		}
		
		return strSize;
    }

    
	/**
	 * Returns null if the package lookup fails, so the version label is then left without text.
	 */
	private String getSoftwareVersion() {
	    String version = null;
	    // load version name from the package manager
	    try {
	        PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
	        version = packageInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        Log.e(TAG, "Package name not found", e);
	    };
	    return version;
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
	   }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
	    boolean ret = true;
	    switch(keyCode)
	    {
	        // Back does not close the activity directly: it opens the shared exit dialog and
	        // returns true so the key is consumed; all other keys go to the default handling.
	        case KeyEvent.KEYCODE_BACK:
	        	CommonCaller.showExitDialog();
	            break;
	        default:
	            ret = super.onKeyDown(keyCode, event);
	            break;
	    }
	    return ret;
    }
	
	/**
	 * Reads the device state needed for the setup dialog. The fields start as "not authorised" and
	 * are filled in doInBackground, then read in onPostExecute on the UI thread to choose between
	 * the input dialog and an error message.
	 */
	private class GetAuthTask extends AsyncTask<Void, Void, Void> {
		boolean boolAuth = false;
		String strTitle = null;
		String strMessage = null;
		String strSSID = null;
		String strWifiPWD = null;
		
		@Override
		protected void onPreExecute() {
			loadingProgressDialog = ProgressDialog.show(SettingActivity.this, null, getString(R.string._msg_connecting), true, true, null);
		}
			
		@Override
		protected Void doInBackground(Void... values) {
			HttpCommand	httpCommand = new HttpCommand();		
			//check user name
			String strAdmin = httpCommand.command(AppConfig.DEFAULT_HTTPPATH + "/USER_NAME.FLASH.READ.chipsipcmd", 6000);
			if("".equals(strAdmin)) {
				this.strTitle = getString(R.string.device_setting);
				this.strMessage = getString(R.string._msg_netork_error);
				return null;
			} else if(!strAdmin.contains("USER_NAME=\"\"")) {
				this.strTitle = getString(R.string.device_setting);
				this.strMessage = getString(R.string._msg_setting_protected);
				return null;
			}

			//check user password
			strAdmin = httpCommand.command(AppConfig.DEFAULT_HTTPPATH + "/USER_PASSWORD.FLASH.READ.chipsipcmd", 6000);	    			
			if("".equals(strAdmin)) {
				this.strTitle = getString(R.string.device_setting);
				this.strMessage = getString(R.string._msg_netork_error);
				return null;
			} else if(!strAdmin.contains("USER_PASSWORD=\"\"")) {
				this.strTitle = getString(R.string.device_setting);
				this.strMessage = getString(R.string._msg_setting_protected);
				return null;				
			}

			int intLength = "<html>USER_PASSWORD=\"".length();
			//get SSID
    		String strHTML = httpCommand.command(AppConfig.DEFAULT_HTTPPATH + "/WLAN0_SSID.FLASH.READ.chipsipcmd", 6000);
    		if("".equals(strHTML)) {
    			this.strTitle = getString(R.string.device_setting);
    			this.strMessage = getString(R.string._msg_netork_error);
    			return null;
    		} else {
    			// The SSID is the text between the opening quote that follows "<html>WLAN0_SSID="
    			// and the next quote. For "<html>WLAN0_SSID=\"My\\ Net\"</html>" the substring is
    			// "My\\ Net", and replaceAll turns the backslash-space into a plain space, giving
    			// "My Net".
    			intLength = "<html>WLAN0_SSID=\"".length();
				this.strSSID = strHTML.substring(intLength, strHTML.indexOf("\"", intLength));
				this.strSSID = this.strSSID.replaceAll("\\\\ ", " ");
				// Stored on the activity so that the OK handler and SetupTask can tell whether the
				// SSID was changed.
				ssidOri = strSSID;
    		}

    		//check whether WIFI encryption is enabled
    		strHTML = httpCommand.command(AppConfig.DEFAULT_HTTPPATH + "/WLAN0_ENCRYPT.FLASH.READ.chipsipcmd", 6000);
    		if("".equals(strHTML)) {
    			this.strTitle = getString(R.string.device_setting);
    			this.strMessage = getString(R.string._msg_netork_error);
    			return null;
    		} else {
				// The real Wi-Fi password is not read back. An encrypted network is shown as a
				// fixed eight-character placeholder, and an open network is shown as an empty
				// password.
				if(strHTML.contains("WLAN0_ENCRYPT=0")) {
					this.strWifiPWD = "";
				} else {
					this.strWifiPWD = "\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf";
				}
				// Stored so that the OK handler can tell whether the user replaced the placeholder
				// and whether the network was encrypted before.
				wifiPasswordOri = strWifiPWD;
    		}
    		
    		this.boolAuth = true;
    		return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(boolAuth == true) {
				loadingProgressDialog.dismiss();
				backgroundHandler.post(new Runnable() {
		    	 	@Override
		    	 	public void run() {	    		
		    	 		showInputDialog(GetAuthTask.this.strSSID, GetAuthTask.this.strWifiPWD);
		    	 	}
				});				
			}
			else
			{
				loadingProgressDialog.dismiss();
				backgroundHandler.post(new Runnable() {
		    	 	@Override
		    	 	public void run() {	    		
		    	 		showMessageDialog(GetAuthTask.this.strTitle, GetAuthTask.this.strMessage);
		    	 	}
				});								
			}		
		}
    }
		
	/**
	 * Writes the values collected by the input dialog to the device. The commands are sent without
	 * their results being checked, so the final message is shown whatever the device replied.
	 */
	private class SetupTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			loadingProgressDialog = ProgressDialog.show(SettingActivity.this, null, getString(R.string._msg_connecting), true, true, null);
		}
			
		@Override
		protected Void doInBackground(Void... values) {
			HttpCommand	httpCommand = new HttpCommand();

            // Both values pass through Utils.getUrlString because they are placed inside the
            // command URL path.
            ssid = Utils.getUrlString(ssid);
            wifiPassword = Utils.getUrlString(wifiPassword);

			// SSID commands are sent only for a non-empty SSID that differs from the one read by
			// GetAuthTask; the WSC SSID is set to the same value.
			if(ssid.length()>0) {
				if(!ssid.equals(ssidOri)) {
					String strCmd = AppConfig.DEFAULT_HTTPPATH + "/WLAN0_SSID="+ssid+".SET.chipsipcmd";
					httpCommand.command(strCmd);
					strCmd = AppConfig.DEFAULT_HTTPPATH + "/WLAN0_WSC_SSID="+ssid+".SET.chipsipcmd";
					httpCommand.command(strCmd);
				}
			}

			// The password block runs only when the OK handler set boolModifyPassword. A non-empty
			// password sends the encryption, cipher, PSK and WSC commands in order, and an empty
			// one only turns encryption off.
			if(boolModifyPassword) {
				if(wifiPassword.length()>0) {
					httpCommand.command(AppConfig.DEFAULT_HTTPPATH + "/WLAN0_ENCRYPT=4.SET.chipsipcmd");
					httpCommand.command(AppConfig.DEFAULT_HTTPPATH + "/WLAN0_WPA_CIPHER_SUITE=2.SET.chipsipcmd");
					httpCommand.command(AppConfig.DEFAULT_HTTPPATH + "/WLAN0_WPA2_CIPHER_SUITE=2.SET.chipsipcmd");
					String strWifiCmd = AppConfig.DEFAULT_HTTPPATH + "/WLAN0_WPA_PSK=" + wifiPassword+".SET.chipsipcmd";
					httpCommand.command(strWifiCmd);

					httpCommand.command(AppConfig.DEFAULT_HTTPPATH + "/WLAN0_WSC_CONFIGURED=1.SET.chipsipcmd");
					httpCommand.command(AppConfig.DEFAULT_HTTPPATH + "/WLAN0_WSC_AUTH=32.SET.chipsipcmd");
					httpCommand.command(AppConfig.DEFAULT_HTTPPATH + "/WLAN0_WSC_ENC=8.SET.chipsipcmd");
					strWifiCmd = AppConfig.DEFAULT_HTTPPATH + "/WLAN0_WSC_PSK="+wifiPassword+".SET.chipsipcmd";
					httpCommand.command(strWifiCmd);
				} else {
					httpCommand.command(AppConfig.DEFAULT_HTTPPATH + "/WLAN0_ENCRYPT=0.SET.chipsipcmd");
				}
			}				

			// Always runs last, even when nothing was changed: the configuration is saved before
			// the reboot command, so any values set above survive the restart.
			httpCommand.command(AppConfig.DEFAULT_HTTPPATH + "/CONF_SAVING.chipsipcmd");
			httpCommand.command(AppConfig.DEFAULT_HTTPPATH + "/REBOOT.chipsipcmd");
    		return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			loadingProgressDialog.dismiss();
   		 	backgroundHandler.post(new Runnable() {
   		 		@Override
   		 		public void run() {  		
   		 			showMessageDialog(getString(R.string._title_save), getString(R.string._msg_restart_device));  		 				
   		 		}
			});		    					
		}
    }


	/**
	 * Shared setup state: the "Ori" values come from GetAuthTask, the plain values come from the
	 * input dialog, and SetupTask reads both.
	 */
	private String ssidOri = null, ssid = null;
	private String wifiPasswordOri = null, wifiPassword = null;
	private boolean boolModifyPassword = false;
	
	private EditText et_ssid = null;
    private EditText et_password = null;
    
    private Button btn_ok = null;
    private Button btn_cancel = null;
    private AlertDialog dialog = null;
    
    /**
     * Passes an empty password or a trimmed length of 8 to 63. The eight-character placeholder
     * therefore also passes, while a 5-character entry fails.
     */
    private boolean checkLength(String ssid, String wifiPassword) {
    	boolean boolPass = false;
    	String strTemp = wifiPassword.trim();
    	
    	if (strTemp.length() == 0 || (strTemp.length() >= 8 && strTemp.length() <= 63))        	
    		boolPass = true;
    	
    	return boolPass;
    }
    
    private void showMessageDialog(String title, String message) {
 		AlertDialog.Builder alert = new AlertDialog.Builder(this);
 		alert.setTitle(title);
		alert.setMessage(message);
 		alert.setPositiveButton(getString(R.string._confirm), null);
 		alert.show();
	}

    private void showAuthDialog() {
		new GetAuthTask().execute();
    }
    
    /**
     * Called only from GetAuthTask's success path, so ssidOri and wifiPasswordOri are already set
     * when OK is clicked; wifiPasswordOri.length() depends on that.
     */
    private void showInputDialog(String strSSID, String strWifiPWD) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.login_dialog, null);
        et_ssid = (EditText) view.findViewById(R.id.et_login_username);
        et_ssid.setText(strSSID);
        
        et_password = (EditText) view.findViewById(R.id.et_login_password);
        et_password.setText(strWifiPWD);
        
        btn_ok = (Button) view.findViewById(R.id.btn_login_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                  ssid = et_ssid.getText().toString();
                  wifiPassword = et_password.getText().toString();
                  dialog.dismiss();
                  
                  // An unchanged SSID together with the untouched placeholder means there is
                  // nothing to send, so the dialog closes and no task is started.
                  if(ssid.equals(ssidOri) && "\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf".equals(wifiPassword)) {
                  } else {
                	  String strInvalid = "[a-zA-Z0-9= @&$%!+^*'\"\\-_|\\.]*";
                      boolean boolOKSsid = ssid.matches(strInvalid);
                      // The password character set is the SSID's set without '-' and '_'.
                      strInvalid = "[a-zA-Z0-9= @&$%!+^*'\"|\\.]*";
                      boolean boolOKPassword = wifiPassword.matches(strInvalid);
                      if(boolOKSsid) {
                    	  // Password checks apply only when the network had a password or the user
                    	  // typed one. If both are empty, validation goes straight to the length
                    	  // check.
                    	  if(wifiPassword.length()>0 || wifiPasswordOri.length()>0){
                        	  if(boolOKPassword || "\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf".equals(wifiPassword)) {
                                // Keeping the placeholder passes validation but leaves
                                // boolModifyPassword false, so SetupTask changes only the SSID.
                                boolModifyPassword = !"\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf".equals(wifiPassword);
                        	  } else {
                        		  backgroundHandler.post(new Runnable() {
                   		    	 	@Override
                   		    	 	public void run() {	    		
                   		    	 		showMessageDialog(getString(R.string.device_setting), getString(R.string._msg_invalid_input));
                   		    	 	}
                   				});                                                  
                   				return;
                        	  }
                    	  }
                          // For example, a new password "abc" passes the character check but fails
                          // here, so the short-password message is shown and SetupTask never
                          // starts.
                          boolean boolCheck = checkLength(ssid, wifiPassword);
                          if(boolCheck) {
                        	  new SetupTask().execute();
                          } else {
            		    	 backgroundHandler.post(new Runnable() {
            		    	 	@Override
            		    	 	public void run() {	    		
            		    	 		showMessageDialog(getString(R.string.device_setting), getString(R.string._msg_no_enough_password));
            		    	 	}
            				});
                          }
                      } else {
                      	backgroundHandler.post(new Runnable() {
                 		    	 	@Override
                 		    	 	public void run() {	    		
                 		    	 		showMessageDialog(getString(R.string.device_setting), getString(R.string._msg_invalid_input));
                 		    	 	}
                 				});                                                                        	
                      }
                  }
            }
        });
        btn_cancel = (Button) view.findViewById(R.id.btn_login_cancle);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                  dialog.dismiss();
            }
        });
        
        builder.setView(view);
        dialog = builder.create();
        dialog.show();
        
        }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
