/*
 * Shows a server settings form, filled either from a SiteInfo string array in the starting intent
 * or from the current AppConfig defaults. The login button starts a thread that only posts a
 * message to loginHandler, so reading and acting on the fields happens on the handler's thread.
 * isInputAllow reads every field and reduces the host text to a bare name and an optional port. On
 * success the handler copies the values into AppConfig's static fields, opens MainTabActivity,
 * writes the login file and closes this screen; otherwise it shows an error dialog.
 */
package com.obnonor.wistream.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mileren.data_reader.R;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.commonresource.CommonResource;
import com.obnonor.wistream.gui.MainTabActivity;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.regex.Pattern;

public class LoginActivity extends Activity {

	private Button btnLogin;
	
	TextView txtHost, txtName, txtPassword, txtHttpPath, txtFtpPath;
	/**
	 * Pattern.matches must match the whole host text; the scheme prefix is optional, so a bare
	 * name with a port also passes.
	 */
	private final String REGX_URL_PATTERN = "(((https?|ftp):((//)|(\\\\\\\\)))??[\\w\\d:#%/;$()~_?\\-=\\\\\\.&]*)";
	String host = "media-server.example";
	/**
	 * Replaced only when the host ends in a colon and one to five digits; otherwise it keeps its
	 * last value.
	 */
	int port = 21;
	String username = "user2";
	String password = "PASSWORD_PLACEHOLDER";
	String httpPath = "http://media-server.example/user2";
	String ftpPath = "ftp://media-server.example";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        
        btnLogin = (Button) findViewById(R.id.btnLogin);        
        btnLogin.setOnClickListener(loginEvent);
        
        txtHost = (TextView) findViewById(R.id.txtServerHost);
        txtName = (TextView) findViewById(R.id.txtUsername);
        txtPassword = (TextView) findViewById(R.id.txtPassword);
        txtHttpPath = (TextView) findViewById(R.id.txtHttpPath);
        txtFtpPath = (TextView) findViewById(R.id.txtFtpPath);
        
        // The array needs at least five elements, or the indexing below throws.
        if (getIntent().hasExtra("SiteInfo"))
        {
        	// host, httpPath, ftpPath, username, password
        	String [] siteInfo = getIntent().getStringArrayExtra("SiteInfo");
        	txtHost.setText(siteInfo[0]);
        	txtName.setText(siteInfo[3]);
        	txtPassword.setText(siteInfo[4]);
        	txtHttpPath.setText(siteInfo[1]);
        	txtFtpPath.setText(siteInfo[2]);
        }
        else
        {
        	txtHost.setText(AppConfig.DEFAULT_SERVER_HOST);
        	txtHttpPath.setText(AppConfig.DEFAULT_HTTPPATH);
        	txtFtpPath.setText(AppConfig.DEFAULT_FTPPATH);
        	txtName.setText(AppConfig.DEFAULT_USERNAME);
        	txtPassword.setText(AppConfig.DEFAULT_PASSWORD);
        }
    }
    private OnClickListener loginEvent = new OnClickListener() {
		@Override
		public void onClick(View v) {
			new Thread("Login Thread") {
				public void run() {           					
					// The handler was created with the activity on the main thread, so
					// handleMessage runs there and may touch views and start activities.
					loginHandler.sendEmptyMessage(0);
				}
			}.start();		
		}
	};
	public Handler loginHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			readInput();
			
			if (isInputAllow()) {
				AppConfig.DEFAULT_SERVER_HOST = host;
				AppConfig.DEFAULT_PORT = port;
				AppConfig.DEFAULT_HTTPPATH = httpPath;
				AppConfig.DEFAULT_FTPPATH = ftpPath;
				AppConfig.DEFAULT_USERNAME = username;			
				AppConfig.DEFAULT_PASSWORD = password;
				AppConfig.isOfflineMode = false;
				
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, MainTabActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				
				CommonResource.showToast(LoginActivity.this, R.string.login_success, Toast.LENGTH_LONG);

				// Runs after isInputAllow has stripped the host, so the file stores the bare name
				// without scheme, path or port.
				writeData();
				
				finish();
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
				alert.setTitle("Input Error");
				alert.setMessage(errorMsg);
				alert.setPositiveButton(AppConfig.STR_RETRY, null);
				alert.show();
			}
		}
		private void readInput() {
			host = txtHost.getText().toString();
			username = txtName.getText().toString();
			password = txtPassword.getText().toString();
		}
	};
	
	/**
	 * Only ever set to the server host label plus a newline and never cleared.
	 */
	String errorMsg = "";
	public boolean isInputAllow() {		
		boolean isPass = false;
		host = txtHost.getText().toString();
		httpPath = txtHttpPath.getText().toString();
		ftpPath = txtFtpPath.getText().toString();		
		username = txtName.getText().toString();
		password = txtPassword.getText().toString();
		
		if (host == null || host.length() <= 0 || !Pattern.matches(REGX_URL_PATTERN, host)) {
			errorMsg = getString(R.string.setting_server_host) + "\n";

		} else {
			// Reduce the input to the bare host name, taking the port if one is given
			if (host.contains("://")) {
				int position = host.lastIndexOf("://") + 3;
				host = host.substring(position);
			}
			if (host.contains("/")) {
				int positionEnd = host.indexOf("/");
				host = host.substring(0, positionEnd);
			}
			if (host.contains(":")) {
				String tmpPort = host.substring(host.lastIndexOf(":") + 1);
				// A suffix that is not one to five digits leaves port unchanged, but everything
				// from the first colon is still dropped.
				if (Pattern.matches("^[0-9]{1,5}$", tmpPort)) {
					port = Integer.valueOf(tmpPort);
				}				
				host = host.substring(0, host.indexOf(":"));
			}
			isPass = true;
		}
		
		return isPass;
	}
	
	public void writeData()
	{
		try
		{			
			 // Overwrites any earlier file with five lines in SiteInfo order, with no newline
			 // after the password.
			 String filePath = AppConfig.STRING_LOGIN_FILEPATH;
			 
			 // Create file 
			 FileOutputStream fileOutputStream = 
			     new FileOutputStream(filePath);
			 OutputStreamWriter outputStreamWriter =
			     new OutputStreamWriter(fileOutputStream, "UTF8");
			 outputStreamWriter.write(host + "\n");
			 outputStreamWriter.write(httpPath + "\n");
			 outputStreamWriter.write(ftpPath+ "\n");
			 outputStreamWriter.write(username + "\n");
			 outputStreamWriter.write(password );
			 outputStreamWriter.close();

		}
		catch(Exception ex)
		{
			// A failure here is only printed; login has already gone ahead.
			ex.printStackTrace();
		}		
	}
	
}
