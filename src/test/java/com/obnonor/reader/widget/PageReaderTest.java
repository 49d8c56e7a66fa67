/*
 * Runs PageReader under Robolectric on real PNG files whose widths stand for their page numbers,
 * so the width of the shown drawable tells which page is on screen. One test pages through local
 * files by setPage and by simulated drags, covering the lock on the last page, a second finger
 * during a drag and the reversed reading direction. The other fetches pages over HTTP from a local
 * Device and reads them again after the device stops. Loading and scrolling run in the background
 * and on the looper, so every check goes through await.
 */
package com.obnonor.reader.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.obnonor.reader.widget.adapter.ImageFileAdapter;
import com.obnonor.reader.widget.adapter.ImageUrlAdapter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PageReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PageReader reader;

	/** A local-files adapter as PhotoViewerActivity makes it; page n is 10*n pixels wide. */
	static class Adapter extends ImageFileAdapter<Void> {
		final File[] files;

		Adapter(Context context, File[] files) {
			super(context);
			this.files = files;
			// The adapter is started in its constructor, with null as the argument its Void type
			// parameter allows.
			execute(null);
		}

		@Override
		public int getPageCount() {
			return files.length;
		}

		@Override
		protected File getDataInBackground(int page) {
			// Pages count from 1, so page 2 reads files[1], the 20-pixel-wide image.
			return files[page - 1];
		}
	}

	@Test
	public void pagesThroughImageFilesBySetPageAndBySwipe() throws Exception {
		File[] files = new File[3];
		for (int i = 0; i < 3; i++) {
			files[i] = tmp.newFile((i + 1) + ".png");
			// Page n gets an image 10*n pixels wide and 40 high: widths 10, 20 and 30 for pages 1
			// to 3.
			ImageIO.write(new BufferedImage(10 * (i + 1), 40, BufferedImage.TYPE_INT_RGB), "png", files[i]);
		}
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		reader = new PageReader(activity);
		activity.setContentView(reader);
		final List<Integer> pages = new ArrayList<Integer>();
		reader.setEventListener(new PageReader.PageReaderEventListener() {
			public void onPageChanged(int pageNum) { pages.add(pageNum); }
			public void onPageChanging() { }
			public void onReadingDirectionChanged(int direction) { }
			public void onPageError(int pageNum, int errorCode) { }
		});
		reader.setAdapter(new Adapter(activity, files));
		reader.setPage(2);
		await(() -> shownWidth() == 20);
		assertEquals(2, reader.getCurrentPage());
		assertEquals(Integer.valueOf(2), pages.get(pages.size() - 1));

		swipeLeft(reader);
		await(() -> reader.getCurrentPage() == 3 && shownWidth() == 30);
		assertEquals(Integer.valueOf(3), pages.get(pages.size() - 1));

		// on the last page the workspace is locked against paging on
		swipeLeft(reader);
		// Twenty frames of 50 ms give any scroll a full second. The page and the workspace
		// fraction must both be unchanged afterwards.
		for (int i = 0; i < 20; i++)
			frame();
		assertEquals(3, reader.getCurrentPage());
		assertEquals(1.0f, reader.getWorkspace().getCurrentScreenFraction(), 0.0f);

		// past the middle a second finger comes and goes; its lift ends the drag as an UP does
		reader.setPage(2);
		await(() -> shownWidth() == 20);
		long t = SystemClock.uptimeMillis();
		float w = reader.getWidth(), y = reader.getHeight() / 2;
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		// Six moves of 0.1 width each take the finger from 0.9 to 0.3 of the width, 100 ms apart,
		// before the second finger arrives.
		for (int i = 1; i <= 6; i++)
			reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, w * (0.9f - 0.1f * i), y, 0));
		reader.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN, w * 0.3f, y));
		reader.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP, w * 0.3f, y));
		await(() -> reader.getCurrentPage() == 3 && shownWidth() == 30);

		// reading the other way round, page 2 lies left of page 1
		reader.setPage(1);
		await(() -> shownWidth() == 10);
		// After the switch, a drag from 0.1 to 0.9, rightwards, must bring page 2.
		reader.changeReadingDirection();
		swipe(reader, 0.1f, 0.9f);
		await(() -> reader.getCurrentPage() == 2 && shownWidth() == 20);
	}

	/** The second finger (pointer index 1) goes down or up beside the first one. */
	private static MotionEvent twoFingers(long t, int action, float x, float y) {
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// Pointer 0 sits at x and pointer 1 ten pixels to its left, each with an id equal to its
		// index.
		for (int i = 0; i < 2; i++) {
			ids[i].id = i;
			at[i].x = x - 10 * i;
			at[i].y = y;
		}
		// Shifting 1 into the pointer-index bits marks pointer 1 as the finger going down or up.
		// The 700 ms event time comes after the last move, which lands at 600 ms.
		return MotionEvent.obtain(t, t + 700, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pagesThroughImagesFetchedOverHttpAndCachesThem() throws Exception {
		File folder = tmp.newFolder("storage", "sda1", "My Photos");
		for (int i = 1; i <= 2; i++)
			ImageIO.write(new BufferedImage(10 * i, 40, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "pic " + i + ".png"));
		Device device = new Device(new File(tmp.getRoot(), "storage"));
		// Port 0 for every service. The base URL reads httpPort only after start(), so it uses
		// whatever port start() leaves in the field.
		device.udpPort = device.ftpPort = device.httpPort = device.davPort = device.lookupPort = 0;
		device.start();
		// raw URLs, as NewFileItem.getImageHTTPPath gives them
		final String base = "http://127.0.0.1:" + device.httpPort + "/sda1/My Photos/pic ";
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			reader = new PageReader(activity);
			activity.setContentView(reader);
			reader.setAdapter(new ImageUrlAdapter(activity) {
				@Override
				protected String getUrl(int page) {
					return base + page + ".png";
				}

				@Override
				public int getPageCount() {
					return 2;
				}
			});
			// Page 1 shows without any setPage, and width 10 proves it was loaded over HTTP.
			await(() -> shownWidth() == 10);
			reader.setPage(2);
			await(() -> shownWidth() == 20);
		} finally {
			// In finally, so the server stops even when an await fails.
			device.stop();
		}
		// with the device gone, the pages come from the cache
		reader.setPage(1);
		await(() -> shownWidth() == 10);
	}

	private int shownWidth() {
		// Assumes the page content is an ImageView. A page with no drawable yet reads as width 0,
		// which matches no page.
		Drawable d = ((ImageView) reader.getCurrentPageContent()).getDrawable();
		return d == null ? 0 : d.getIntrinsicWidth();
	}

	/** Drags a finger from the right edge to the left across the reader. */
	public static void swipeLeft(PageReader reader) {
		swipe(reader, 0.9f, 0.1f);
	}

	/** Drags a finger across the reader from one fraction of its width to another. */
	static void swipe(PageReader reader, float from, float to) {
		long t = SystemClock.uptimeMillis();
		float w = reader.getWidth(), y = reader.getHeight() / 2;
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * from, y, 0));
		for (int i = 1; i <= 8; i++)
			reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, w * (from + (to - from) * i / 8), y, 0));
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * to, y, 0));
	}

	/** Lets 50 ms pass and draws, which runs the workspace's scroll animation. */
	private void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// A fresh ARGB_8888 bitmap of the reader's size is used for each frame, and its pixels are
		// never read back.
		reader.draw(new Canvas(Bitmap.createBitmap(reader.getWidth(), reader.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private void await(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds, each sleeping 10 ms of real time and advancing the looper 50 ms. The
		// final assertion then reports a condition that never held.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			frame();
		}
		assertTrue(condition.getAsBoolean());
	}
}
