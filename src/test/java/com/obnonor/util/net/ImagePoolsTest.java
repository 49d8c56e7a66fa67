/*
 * Loads a PNG over HTTP from a local Device through SixImagePool and ImageConcentrationCamp,
 * checking the decoded size, the caching and how failures are reported. Both callbacks append to
 * one shared list, success with the drawable and failure with the string "fail", so the order of
 * entries shows which callback ran. The list is guarded by synchronized blocks because callbacks
 * may arrive from other threads. awaitResult waits for the list to reach a given length while
 * running the main looper, and returns that entry.
 */
package com.obnonor.util.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.obnonor.util.net.callback.FailCallback;
import com.obnonor.util.net.callback.ImageLoadSuccessCallback;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImagePoolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Device device;
	private String url, missingUrl;
	/** What the callbacks got: drawables, or "fail". */
	private final List<Object> results = new ArrayList<Object>();

	private final ImageLoadSuccessCallback onSuccess = new ImageLoadSuccessCallback() {
		public void onSuccess(Drawable drawable) {
			synchronized (results) { results.add(drawable); }
		}
	};
	private final FailCallback onFail = new FailCallback() {
		public void onFail() {
			synchronized (results) { results.add("fail"); }
		}
	};

	@Before
	public void startDevice() throws Exception {
		// an HTTP body that is no image decodes to nothing, as on a device
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File folder = tmp.newFolder("storage", "sda1", "photos");
		// A 64x48 source, larger than every size the tests ask for, so subsampling shows in the
		// result width.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "a.png"));
		device = new Device(tmp.getRoot().toPath().resolve("storage").toFile());
		device.udpPort = device.ftpPort = device.httpPort = device.davPort = device.lookupPort = 0;
		device.start();
		url = "http://127.0.0.1:" + device.httpPort + "/sda1/photos/a.png";
		// missingUrl names a file that is never written.
		missingUrl = "http://127.0.0.1:" + device.httpPort + "/sda1/photos/gone.png";
	}

	@After
	public void stopDevice() {
		device.stop();
	}

	private Object awaitResult(int count) throws InterruptedException {
		for (int i = 0; i < 500 && results.size() < count; i++) {
			Thread.sleep(10);
			// Advancing the main looper delivers callbacks that the loaders post to the main
			// thread.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertEquals(count, results.size());
		// count is 1-based: awaitResult(2) returns the second result.
		return results.get(count - 1);
	}

	@Test
	public void sixImagePoolLoadsCachesAndRemembersFailures() throws Exception {
		SixImagePool pool = new SixImagePool();
		pool.getDrawable(url, 32, 32, onSuccess, onFail);
		Drawable loaded = (Drawable) awaitResult(1);
		// Asked for 32x32 from a 64x48 image, the drawable comes back 32 wide, half the original.
		assertEquals(32, loaded.getIntrinsicWidth());
		assertTrue(pool.contains(url));
		// The one-argument getDrawable returns the very instance the callback got, not a new
		// decode.
		assertSame(loaded, pool.getDrawable(url));

		pool.getDrawable(missingUrl, 32, 32, onSuccess, onFail);
		assertEquals("fail", awaitResult(2));
		// a failed URL fails at once the next time
		pool.getDrawable(missingUrl, 32, 32, onSuccess, onFail);
		// There is no waiting here: the third result must already be in the list when getDrawable
		// returns.
		assertEquals(3, results.size());
		assertEquals("fail", results.get(2));
	}

	@Test
	public void imageConcentrationCampLoadsAndCachesByPicture() throws Exception {
		ImageConcentrationCamp camp = new ImageConcentrationCamp(15, 50);
		camp.getDrawable(1, "a", url, 16, 16, onSuccess, onFail);
		Drawable loaded = (Drawable) awaitResult(1);
		// subsampled by 2, the largest power of two within 64x48 to 16x16
		assertEquals(32, loaded.getIntrinsicWidth());
		// The camp keeps the drawable under the picture key "a", not under the URL.
		assertSame(loaded, camp.getDownloadedDrawable("a"));

		camp.getDrawable(2, "gone", missingUrl, 32, 32, onSuccess, onFail);
		assertEquals("fail", awaitResult(2));
		// A failed load leaves nothing stored under its key.
		assertNull(camp.getDownloadedDrawable("gone"));
	}
}
