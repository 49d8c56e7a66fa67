/*
 * Launches the app under Robolectric against a Device serving a temporary folder and checks which
 * transfer protocol the launch settles on. Each test starts a fresh Device before it runs, and
 * StartApp.stop ends it afterwards. StartApp.pointAt aims discovery at a UDP port before
 * StartApp.launch runs. When that port belongs to a socket that never replies, FTP serves both the
 * server manager and the transfers. When it is the Device's own discovery port, WebDav carries the
 * transfers.
 */
package com.obnonor.wistream.splashscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;

import com.mileren.data_reader.R;
import com.obnonor.lib.transmission.service.SixTransService;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.StartApp;
import com.obnonor.wistream.commonresource.CommonResource;
import com.obnonor.wistream.gui.MainTabActivity;
import com.obnonor.wistream.local.CollectionActivity;
import com.obnonor.wistream.remote.WiStreamActivity;
import com.obnonor.wistream.remote.ftp.FTPServer;
import com.obnonor.wistream.remote.webdav.WebDavServer;
import com.obnonor.wistream.setting.SettingActivity;
import com.obnonor.wistream.transferstatus.TransferStatusActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class SplashscreenActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Device device;

	@Before
	public void startDevice() throws Exception {
		new File(tmp.getRoot(), "sda1").mkdirs();
		device = new Device(tmp.getRoot());
		// Port 0 asks the system for a free port, so runs don't clash on fixed ports; the tests
		// read these fields after start to reach the Device.
		device.udpPort = device.ftpPort = device.httpPort = device.davPort = device.lookupPort = 0;
		device.start();
	}

	@After
	public void stopDevice() {
		StartApp.stop(device);
	}

	/**
	 * Reads the private mServer field of the shared transfer manager by reflection; Field.get
	 * throws IllegalArgumentException if CommonResource.transManager is not a SixTransService.
	 */
	private static Object transferServer() throws Exception {
		Field server = SixTransService.class.getDeclaredField("mServer");
		server.setAccessible(true);
		return server.get(CommonResource.transManager);
	}

	@Test
	public void withNoAnswerTheFourTabsOpenOverFtp() throws Exception {
		// Bound to loopback on a free port and never read, so discovery sent there gets no answer.
		DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		MainTabActivity main;
		try {
			StartApp.pointAt(device, silent.getLocalPort());
			main = (MainTabActivity) StartApp.launch();
		} finally {
			silent.close();
		}
		TabHost tabs = main.getTabHost();
		// The remote tab's tag comes from a string resource while the other three are literals;
		// tags[i] pairs with screens[i].
		String[] tags = { main.getString(R.string.remote), "Collection", "Status", "Settings" };
		Class<?>[] screens = { WiStreamActivity.class, CollectionActivity.class, TransferStatusActivity.class, SettingActivity.class };
		// Looks up each tab spec by tag and compares the class named in its content intent with
		// the expected screen.
		for (int i = 0; i < tags.length; i++)
			assertEquals(screens[i].getName(), shadowOf(shadowOf(tabs).getSpecByTag(tags[i])).getContentAsIntent().getComponent().getClassName());
		assertFalse(AppConfig.isWebdav);
		assertEquals("127.0.0.1", AppConfig.DEFAULT_SERVER_HOST);
		assertTrue(CommonResource.getServerManager() instanceof FTPServer);
		assertTrue(transferServer() instanceof FTPServer);
	}

	@Test
	public void theDeviceAnsweringDiscoveryGivesTheTransfersWebDav() throws Exception {
		// Aiming discovery at the Device's own UDP port lets it answer, which switches the
		// transfers to WebDav.
		StartApp.pointAt(device, device.udpPort);
		StartApp.launch();
		assertTrue(AppConfig.isWebdav);
		assertTrue(transferServer() instanceof WebDavServer);
	}
}
