/*
 * Tests the local and remote photo viewers and the grid they open. Every photo is a PNG 40 pixels
 * high whose width identifies it, so a test knows which photo is shown from the drawable's
 * intrinsic width. Remote photos come from a Device serving sda1/Photos, listed over FTP and made
 * the remote album; each viewer is opened with AppConfig.imgIndex one more than the ordinal, as
 * the app sets it. pageSwipeAndPick runs the walk both viewers share, and await polls while
 * drawing the PageReader so that its page animation moves on.
 */
package com.obnonor.wistream.photoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mileren.data_reader.R;
import com.obnonor.reader.widget.PageReader;
import com.obnonor.reader.widget.PageReaderTest;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.StartApp;
import com.obnonor.wistream.commonresource.CommonResource;
import com.obnonor.wistream.file.NewFileItem;
import com.obnonor.wistream.gridview.GridViewActivity;
import com.obnonor.wistream.remote.ftp.FTPServer;
import com.obnonor.wistream.remote.ftp.ThumbnailThread;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Device device;
	private PageReader reader;

	@After
	public void stopDevice() {
		StartApp.stop(device);
	}

	/** A picture 40 pixels high. */
	private static File png(File folder, String name, int width) throws Exception {
		File file = new File(folder, name);
		// A black RGB image written as PNG.
		ImageIO.write(new BufferedImage(width, 40, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	/** The device stand-in's /sda1/Photos, listed over FTP as the Remote tab lists a folder. */
	private ArrayList<NewFileItem> devicePhotos(int... widths) throws Exception {
		File photos = tmp.newFolder("sda1", "Photos");
		for (int i = 0; i < widths.length; i++)
			png(photos, (i + 1) + ".png", widths[i]);
		device = StartApp.startDevice(tmp.getRoot());
		ArrayList<NewFileItem> list = new FTPServer().getCurrentFileList("/sda1/Photos");
		Collections.sort(list, CommonResource.fileItemComparatorName);
		CommonResource.generateRemoteAlbum(list);
		return list;
	}

	/** Starts the remote viewer as WiStreamActivity.startFilePlayer does for the photo of that ordinal. */
	private ActivityController<PhotoURLViewActivity> openRemote(int ordinal) {
		// imgIndex is one-based, while the index extra holds the zero-based ordinal.
		AppConfig.imgIndex = ordinal + 1;
		Intent intent = new Intent().putExtra("index", ordinal).putExtra("remote", true);
		ActivityController<PhotoURLViewActivity> viewer = Robolectric.buildActivity(PhotoURLViewActivity.class, intent).setup();
		reader = (PageReader) viewer.get().findViewById(R.id.pageReader1);
		return viewer;
	}

	@Test
	public void collectionPhotosPageBySwipeAndThroughTheGrid() throws Exception {
		ArrayList<NewFileItem> files = new ArrayList<NewFileItem>();
		for (int i = 1; i <= 3; i++)
			files.add(new NewFileItem(png(tmp.getRoot(), i + ".png", 10 * i)));
		CommonResource.generateLocalAlbum(files);
		// CollectionActivity opens the tapped photo so
		AppConfig.imgIndex = files.get(1).getOrdinal() + 1;
		ActivityController<PhotoViewerActivity> viewer = Robolectric.buildActivity(PhotoViewerActivity.class, new Intent()).setup();
		reader = (PageReader) viewer.get().findViewById(R.id.pageReader1);
		pageSwipeAndPick(viewer, false, new int[] { 10, 20, 30 }, new int[] { 10, 20, 30 });

		// A grid opened again finds the thumbnails loaded; closed, its thumbnail thread ends.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		imageGrid(viewer.get()).performClick();
		ActivityController<GridViewActivity> grid = Robolectric.buildActivity(GridViewActivity.class,
				shadowOf(viewer.get()).getNextStartedActivityForResult().intent).setup();
		Thread thumbnails = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t instanceof ThumbnailThread && !before.contains(t)).findFirst().get();
		grid.get().findViewById(R.id.imgClose).performClick();
		assertTrue(grid.get().isFinishing());
		grid.pause().stop().destroy();
		// Waits at most 5 seconds; a thread still alive then fails the test.
		thumbnails.join(5000);
		assertFalse(thumbnails.isAlive());
	}

	@Test
	public void devicePhotosComeOverHttpWithThumbnailsInTheGrid() throws Exception {
		devicePhotos(200, 240, 280);
		// the .thu thumbnails are at most 160 pixels wide; the grid halves them to fit its 100
		pageSwipeAndPick(openRemote(1), true, new int[] { 200, 240, 280 }, new int[] { 80, 80, 80 });
	}

	@Test
	public void aPhotoTheDeviceCannotGiveOffersRetry() throws Exception {
		devicePhotos(200, 240);
		File photo = new File(tmp.getRoot(), "sda1/Photos/2.png");
		// With 2.png gone the device cannot serve the photo the viewer opens on.
		assertTrue(photo.delete());
		openRemote(1);
		// Retry is found by type, searching the reader's view tree.
		Button retry = find(reader, Button.class);
		await(retry::isShown);
		// No picture is shown, which width reads as 0.
		assertEquals(0, shownWidth());

		// Recreated at the same width, so a successful retry shows 240.
		png(photo.getParentFile(), "2.png", 240);
		retry.performClick();
		await(() -> shownWidth() == 240);
		assertFalse(retry.isShown());
	}

	/**
	 * The viewer opens at page 2 of 3 photos; a swipe brings page 3; the grid shows the tiles, and
	 * the first tile brings the viewer back to page 1.
	 */
	private void pageSwipeAndPick(ActivityController<? extends Activity> viewer, boolean remote, int[] widths, int[] tiles) throws Exception {
		Activity activity = viewer.get();
		TextView name = (TextView) activity.findViewById(R.id.txtPageCount);
		// Both callers open at ordinal 1, which is page 2.
		await(() -> shows(2, widths[1], name));

		PageReaderTest.swipeLeft(reader);
		await(() -> shows(3, widths[2], name));
		// imgIndex follows the page, one-based.
		assertEquals(3, AppConfig.imgIndex);

		imageGrid(activity).performClick();
		// The viewer is paused as if the grid now covered it.
		viewer.pause();
		Intent gridIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(remote, gridIntent.getBooleanExtra("isRemote", false));
		ActivityController<GridViewActivity> grid = Robolectric.buildActivity(GridViewActivity.class, gridIntent).setup();
		GridView gridView = (GridView) grid.get().findViewById(R.id.gridView1);
		for (int i = 0; i < tiles.length; i++) {
			int tile = i;
			// tile is a final copy of i for the lambda; tiles load their thumbnails
			// asynchronously, so each is polled until its drawable reaches the expected width.
			StartApp.idleUntil(() -> width(((ImageView) gridView.getChildAt(tile)).getDrawable()) == tiles[tile]);
		}
		// Picking the first tile finishes the grid with its result.
		gridView.performItemClick(gridView.getChildAt(0), 0, 0);
		assertTrue(grid.get().isFinishing());
		// The grid's result is delivered by hand before the viewer resumes, as when the grid
		// closes over it.
		shadowOf(activity).receiveResult(gridIntent, shadowOf(grid.get()).getResultCode(), shadowOf(grid.get()).getResultIntent());
		grid.pause().stop().destroy();
		viewer.resume();
		await(() -> shows(1, widths[0], name));
	}

	/** The reader is at that page with its photo, and the bar names the photo. */
	private boolean shows(int page, int width, TextView name) {
		return reader.getCurrentPage() == page && shownWidth() == width && name.getText().toString().equals(page + ".png");
	}

	private static View imageGrid(Activity viewer) {
		return viewer.findViewById(R.id.imgGridView);
	}

	private static int width(Drawable d) {
		// A missing drawable reads as width 0, so an empty page never matches a real photo.
		return d == null ? 0 : d.getIntrinsicWidth();
	}

	private int shownWidth() {
		return width(((ImageView) reader.getCurrentPageContent()).getDrawable());
	}

	/**
	 * Depth-first in child order, returning the first view of the type, or null when there is
	 * none.
	 */
	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Runs the app and draws the reader, which moves its page animation, until done. */
	private void await(BooleanSupplier done) throws InterruptedException {
		StartApp.idleUntil(() -> {
			// Drawing into an offscreen bitmap the reader's size lets the page animation advance
			// between polls.
			reader.draw(new Canvas(Bitmap.createBitmap(reader.getWidth(), reader.getHeight(), Bitmap.Config.ARGB_8888)));
			return done.getAsBoolean();
		});
	}
}
