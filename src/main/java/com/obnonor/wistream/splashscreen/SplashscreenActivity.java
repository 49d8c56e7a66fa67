/*
 * Picks at start-up which remote server the app talks to and where it is, writing the answer into
 * static AppConfig fields and into the server manager in CommonResource, which the rest of the app
 * reads. Discovery runs off the UI thread in each task's doInBackground, and each onPostExecute
 * runs on the UI thread and picks the next step. Because of this, the WebDAV probe finishes before
 * the FTP fallback can start. The New_Net field carries the discovery socket between new_ds, the
 * request loop and local_found, and mSplashTimer links startMainPage to onDestroy.
 */
package com.obnonor.wistream.splashscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import drarolin.network;
import com.mileren.data_reader.R;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.commonresource.CommonResource;
import com.obnonor.wistream.gui.MainTabActivity;
import com.obnonor.wistream.remote.ftp.FTPServer;
import com.obnonor.wistream.remote.webdav.WebDavServer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the splash layout while onCreate runs the discovery. BroadcastWebdavTask looks for a
 * device on the LAN; if none answers, GetFirmwareVersionTask guesses the gateway. Either task
 * fills AppConfig, chooses the server and then calls startMainPage once, which one second later
 * opens MainTabActivity and finishes.
 */
public class SplashscreenActivity extends Activity {
	private final static String TAG = "MARKLIN";
	/**
	 * Discovery helper whose ds socket and reply buffer local_found reads; new_ds replaces it
	 * before each discovery run.
	 */
	private network New_Net;
	/**
	 * Set only by startMainPage and null until then, which is why onDestroy checks it.
	 */
	private Timer mSplashTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);
		new BroadcastWebdavTask().execute();
	}

	private void startMainPage() {
		// Left with back while the discovery ran: no main page.
		if (isFinishing())
			return;
		mSplashTimer = new Timer();
		mSplashTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(SplashscreenActivity.this, MainTabActivity.class);
				startActivity(intent);
				// Cancelling from inside the task lets the timer's thread end once its single run
				// is done.
				mSplashTimer.cancel();
				finish();
			}
		}, 1000L);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Left with back within the second: the main page is not opened.
		if (mSplashTimer != null)
			mSplashTimer.cancel();
	}

	public class BroadcastWebdavTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			new_ds();
			// Runs three rounds. A failed request skips to the next round; otherwise every queued
			// reply goes to local_found, followed by a 100 ms pause. No pause follows the third
			// round, so at most 200 ms is spent sleeping.
			for (byte cnt = 0; cnt < 3; ++cnt) {
				if (!New_Net.request())
					continue;

				// Each valid reply overwrites AppConfig, so the last device heard wins.
				while (New_Net.get_response())
					local_found("");
				if (cnt < 2) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ex) {
						System.out.println(ex);
					}
				}
			}
			// Frees UDP port 14675, so a later discovery in this process can bind it again.
			New_Net.ds.close();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// local_found sets this after a reply with a non-zero address; otherwise FTP at a
			// guessed gateway is tried.
			if (AppConfig.isWebdav) {
				CommonResource.setServerManager(new WebDavServer());
				startMainPage();
			} else {
				new GetFirmwareVersionTask().execute();
			}
		}
	}
	
	
	
	public class GetFirmwareVersionTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {}

		@Override
		protected Void doInBackground(Void... params) {
			
			AppConfig.DEFAULT_SERVER_HOST = getLocalIpAddress();
			if (AppConfig.DEFAULT_SERVER_HOST != null)
				AppConfig.DEFAULT_SERVER_HOST = AppConfig.DEFAULT_SERVER_HOST.substring(0, AppConfig.DEFAULT_SERVER_HOST.lastIndexOf(".")) + ".1";

			AppConfig.DEFAULT_HTTPPATH = "http://" + AppConfig.DEFAULT_SERVER_HOST;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			CommonResource.setServerManager(new FTPServer());
			startMainPage();
		}
	}

	private void local_found(String s) {
		byte dst_msg_buf[] = New_Net.get_bufr();
		int weblocalport;
		String weblocal_name;
		String weblocalport_name;
		String weblocalip_name;
		// Reply layout read here: bytes 0 and 2 must both be 1, bytes 4 to 7 hold an IPv4 address,
		// bytes 8 to 23 a name, and bytes 72 and 73 a port, so the buffer needs at least 74 bytes.
		if (dst_msg_buf[0] == 0x1) {

			if (dst_msg_buf[2] == 0x1) {
				short a1;
				short a2;
				short a3;
				short a4;
				a1 = dst_msg_buf[4];
				a2 = dst_msg_buf[5];
				a3 = dst_msg_buf[6];
				a4 = dst_msg_buf[7];

				// Java bytes are signed, so 256 is added to negative values, e.g. byte -64 becomes
				// octet 192.
				if (a1 < 0)
					a1 += 256;
				if (a2 < 0)
					a2 += 256;
				if (a3 < 0)
					a3 += 256;
				if (a4 < 0)
					a4 += 256;

				if (a1 == 0 && a2 == 0 && a3 == 0 && a4 == 0) {
				} else {
					weblocalport = dst_msg_buf[72];
					int port_high = dst_msg_buf[73];

					if (weblocalport < 0)
						weblocalport += 256;
					if (port_high < 0)
						port_high += 256;
					// Low byte first: bytes 0x91 and 0x1F give 0x91 | 0x1F << 8 = 8081. This value
					// is only printed; the connection uses the port set below.
					weblocalport |= port_high << 8;

					// Sixteen name bytes are decoded with the platform charset, and trim drops
					// padding at both ends.
					weblocal_name = new String (dst_msg_buf, 8, 16);
					weblocal_name = weblocal_name.trim();
					weblocalip_name = a1 + "." + a2 + "." + a3 + "." + a4;
					weblocalport_name = String.valueOf(weblocalport);
					System.out.println("Address:" + weblocal_name + " " + weblocalip_name + " " + weblocalport_name);
					
					// The found device sets WebDAV mode, a fixed port, fixed credentials and the
					// URL built from them.
					AppConfig.DEFAULT_SERVER_HOST = weblocalip_name;
					AppConfig.DEFAULT_PORT = 8081;
					AppConfig.isWebdav = true;
					AppConfig.DEFAULT_USERNAME = "admin";
					AppConfig.DEFAULT_PASSWORD = "admin";
					AppConfig.DEFAULT_HTTPPATH = "http://" + AppConfig.DEFAULT_SERVER_HOST + ":" + AppConfig.DEFAULT_PORT + "/" + AppConfig.DEFAULT_WEBDAVPATH;
				}

			}
		}
	}

	/**
	 * Closes any socket still open from an earlier run before making a fresh network object.
	 */
	private void new_ds() {
		if (New_Net != null) {
			if (!New_Net.ds.isClosed()) {
				New_Net.ds.close();
			}
		}

		New_Net = new network();
	}
	
	/**
	 * Walks the interfaces in the order the platform lists them and returns the first non-loopback
	 * IPv4 address that starts with STR_COMPARE_IP_PREFIX. If none matches, or listing fails, the
	 * current DEFAULT_SERVER_HOST is returned unchanged.
	 */
	public String getLocalIpAddress() {
        try {
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                    	String strIP = inetAddress.getHostAddress();
                    	if (strIP.startsWith(AppConfig.STR_COMPARE_IP_PREFIX)) {
                    		return inetAddress.getHostAddress();
                    	}
                    }
                }
            }
        }
        catch (SocketException ex) {
            Log.e("Wi", ex.toString());
        }
        
        return AppConfig.DEFAULT_SERVER_HOST;
    }
}
