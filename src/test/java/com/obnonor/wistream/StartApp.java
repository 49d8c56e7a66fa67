/*
 * Boots the app in Robolectric against a local Device. pointAt rewrites AppConfig's static
 * settings and the network.* system properties so the app's discovery and file access go to the
 * device. launch drives the splash screen until it starts its next activity, then builds that
 * activity with the transfer service bound. The device must be started before pointAt, because
 * pointAt copies the address and ports it holds at that moment. stop undoes only the system
 * properties, not the AppConfig fields.
 */
package com.obnonor.wistream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.obnonor.lib.transmission.service.SixTransService;
import com.obnonor.wistream.commonresource.CommonResource;
import com.obnonor.wistream.gui.MainTabActivity;
import com.obnonor.wistream.splashscreen.SplashscreenActivity;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import standin.Device;

/**
 * Starts the app in Robolectric against the device stand-in (stubs/java/standin) on 127.0.0.1:
 * SplashscreenActivity runs the discovery, which the stand-in answers, then MainTabActivity opens
 * with its tabs and the transfer service. Run with  mvn -B test -Dtest=StartApp  ; the stand-in
 * serves the folder named by -Dstart.storage (default target/storage, with a partition sda1/).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/**
	 * Points AppConfig's device settings and drarolin.network's discovery target at the stand-in.
	 * AppConfig outlives one test in Robolectric's sandbox: what other tests change starts as in a
	 * new process.
	 */
	public static void pointAt(Device device, int discoveryPort) {
		// FTP rather than WebDAV, and no running service at start, whatever earlier tests left in
		// these statics.
		AppConfig.isServiceStart = false;
		AppConfig.isWebdav = false;
		AppConfig.DEFAULT_USERNAME = "anonymous";
		AppConfig.DEFAULT_PASSWORD = "";
		AppConfig.DEFAULT_SERVER_HOST = device.address;
		AppConfig.DEFAULT_HTTPPATH = "http://" + device.address + ":" + device.httpPort;
		// The compare prefix is set to loopback's 127.0.0., which fits a device on 127.0.0.1.
		AppConfig.STR_COMPARE_IP_PREFIX = "127.0.0.";
		AppConfig.DEFAULT_PORT = device.ftpPort;
		// Discovery's target comes from these properties, which stop() clears again.
		System.setProperty("network.address", device.address);
		System.setProperty("network.port", String.valueOf(discoveryPort));
	}

	/** Stops the device, if one was started, and takes back what pointAt set for discovery. */
	public static void stop(Device device) {
		if (device != null)
			device.stop();
		// Cleared even when device is null, so the properties never outlive a test.
		System.clearProperty("network.address");
		System.clearProperty("network.port");
	}

	/** Starts the stand-in over storage on free ports and points the app at it. */
	public static Device startDevice(File storage) throws Exception {
		Device device = new Device(storage);
		// Port 0 for all five services. pointAt reads the ports afterwards, so it sees what
		// start() stored.
		device.udpPort = device.ftpPort = device.httpPort = device.davPort = device.lookupPort = 0;
		device.start();
		pointAt(device, device.udpPort);
		return device;
	}

	/**
	 * Runs SplashscreenActivity until it opens the next screen, then opens that screen, with the
	 * transfer service to bind, and waits for its tabs.
	 */
	@SuppressWarnings("unchecked")
	public static Activity launch() throws Exception {
		ActivityController<SplashscreenActivity> splash = Robolectric.buildActivity(SplashscreenActivity.class).setup();
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent it found. The loop ends at the
		// first activity the splash screen starts.
		idleUntil(() -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);
		// The splash screen is taken down before the next screen is built, so the two never run at
		// once.
		splash.pause().stop().destroy();

		// Robolectric binds no service by itself: it is handed the real SixTransService's binder.
		Application app = RuntimeEnvironment.getApplication();
		Intent service = new Intent(app, SixTransService.class);
		// Any bindService with this intent now receives the binder of a SixTransService that
		// Robolectric created and set up.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service,
				new ComponentName(app, SixTransService.class), Robolectric.setupService(SixTransService.class).onBind(service));

		// The class comes from the recorded intent, so launch opens whichever screen the splash
		// screen chose.
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
		Activity main = Robolectric.buildActivity(screen, next[0]).setup().get();
		// Any screen other than MainTabActivity returns at once. MainTabActivity counts as ready
		// once its tab host reports a current tab.
		idleUntil(() -> !(main instanceof MainTabActivity) || ((MainTabActivity) main).getTabHost().getCurrentTabTag() != null);
		return main;
	}

	/**
	 * Runs tests with the HttpClient 4.5 that sardine needs: android-all holds older classes of
	 * org.apache.http (NoSuchFieldError INSTANCE), so the sandbox leaves that package to the class
	 * path, where the pom puts httpclient first. The class named as well gives these tests a
	 * sandbox of their own (a package alone does not count when sandboxes are shared).
	 */
	public static class WithHttpClient extends RobolectricTestRunner {
		public WithHttpClient(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// Starts from the default configuration and adds the package exclusion plus, by name,
			// AllowAllHostnameVerifier.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.")
					.doNotAcquireClass("org.apache.http.conn.ssl.AllowAllHostnameVerifier").build();
		}
	}

	/** Lets the app's threads and main looper run until done, for at most 20 s. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// A wall-clock deadline of 20000 ms from the first call.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the app did not get there in 20 s");
			// Each round moves the looper clock 50 ms and also sleeps 50 ms of real time, so
			// background threads progress too. The condition is checked first, so one that already
			// holds costs nothing.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	@Test
	public void start() throws Exception {
		File storage = new File(System.getProperty("start.storage", "target/storage"));
		// The partition folder must exist before the device starts.
		new File(storage, "sda1").mkdirs();
		Device device = new Device(storage);
		// The app builds the device's HTTP (port 80) and WebDAV (8081) addresses itself;
		// discovery and FTP take free ports.
		device.udpPort = device.ftpPort = device.lookupPort = 0;
		device.start();
		try {
			pointAt(device, device.udpPort);
			Activity main = launch();
			// The cast assumes launch ended on MainTabActivity; any other screen throws
			// ClassCastException here.
			System.out.println("Open: " + main.getClass().getSimpleName() + ", tab " + ((MainTabActivity) main).getTabHost().getCurrentTabTag()
					+ "; device " + AppConfig.DEFAULT_SERVER_HOST + (AppConfig.isWebdav ? " over WebDAV" : " over FTP")
					+ "; transfer service " + (CommonResource.transManager != null ? "bound" : "not bound"));
		} finally {
			device.stop();
		}
	}
}
