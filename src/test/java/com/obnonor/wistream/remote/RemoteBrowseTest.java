/*
 * Tests browsing in the Remote tab through RemoteTab's helpers. Each test makes files under the
 * device's storage with file, opens the tab, and waits with await for a row's text before reading
 * rows or clicking. The cases are a single partition with category links and folder navigation,
 * several partitions, the states that the status poll reports, and paging through a category's
 * files.
 */
package com.obnonor.wistream.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.mileren.data_reader.R;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.StartApp;
import com.obnonor.wistream.commonresource.CommonResource;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteBrowseTest extends RemoteTab {

	private String title() {
		// The tab's title bar names the current folder, or the app at the root.
		return ((TextView) wi.findViewById(R.id.txtTitle)).getText().toString();
	}

	// One partition: the root menu has the category links and Folder View, which opens /sda1;
	// folders open, the up row and Back go up again, and Back at /sda1 gives the root menu.
	@Test
	public void onePartitionBrowsesIntoUpAndBack() throws Exception {
		file("sda1/docs/old/note.txt", "note");
		file("sda1/song.mp3", "mp3");
		open();
		await(AppConfig.STR_FOLDER_VIEW);
		assertEquals(Arrays.asList(AppConfig.STR_VIDEOS, AppConfig.STR_PHOTOS, AppConfig.STR_MUSIC, AppConfig.STR_DOCUMENTS,
				AppConfig.STR_FOLDER_VIEW), rows());
		click(AppConfig.STR_FOLDER_VIEW);
		await("docs");
		// The first row is the up row naming the level above; at /sda1 that is the app's root.
		assertEquals(Arrays.asList(AppConfig.STR_UPTO + AppConfig.APP_NAME, "docs", "song.mp3"), rows());
		click("docs");
		await("old");
		assertEquals(AppConfig.STR_UPTO + AppConfig.STR_FOLDER_VIEW, rows().get(0));
		click("old");
		await("note.txt");
		assertEquals("old", title());
		// The up row takes the listing from old back to docs.
		click(rows().get(0));
		await("old");
		assertEquals("docs", title());
		back();
		await("song.mp3");
		back();
		await(AppConfig.STR_VIDEOS);
		assertEquals(AppConfig.APP_NAME, title());
	}

	// Several partitions: the root lists each, and each opens to its own files.
	@Test
	public void severalPartitionsShowEach() throws Exception {
		file("sda1/a.txt", "a");
		file("sdb1/b.txt", "b");
		open();
		await("sdb1");
		assertEquals(Arrays.asList("sda1", "sdb1"), rows());
		click("sdb1");
		await("b.txt");
		back();
		await("sda1");
		click("sda1");
		await("a.txt");
	}

	// The poll follows the device: no storage, a partition appearing (the transfer service not
	// bound), the storage growing past the size the category links allow (the same mount list),
	// and the device going away.
	@Test
	public void theStatusPollShowsEachState() throws Exception {
		open();
		CommonResource.transManager = null;
		await(AppConfig.STR_UNMOUNTED);
		// A partition folder appearing makes the poll show the root menu.
		new File(storage(), "sda1").mkdir();
		await(AppConfig.STR_VIDEOS);
		device.partitionSize = 200000000;
		// With the larger size only Folder View remains of the root menu.
		StartApp.idleUntil(() -> rows().equals(Arrays.asList(AppConfig.STR_FOLDER_VIEW)));
		click(AppConfig.STR_FOLDER_VIEW);
		await(AppConfig.STR_UPTO + AppConfig.APP_NAME);
		device.stop();
		await(AppConfig.STR_NOT_CONNECTED);
	}

	// A category lists its files a page at a time; the pager's Prev and Next move between pages.
	@Test
	public void aCategoryPagesThroughItsFiles() throws Exception {
		// Numbers are padded to two digits so the names sort in number order; 31 files fill two
		// pages, as the 1/2 and 2/2 labels show.
		for (int i = 0; i < 31; i++)
			file("sda1/movies/clip" + (i < 10 ? "0" : "") + i + ".mp4", "v");
		open();
		await(AppConfig.STR_VIDEOS);
		click(AppConfig.STR_VIDEOS);
		await("1/2");
		// Row 1 is the pager row; getView builds a fresh view from the adapter so its button
		// states can be read.
		View pager = list.getAdapter().getView(1, null, list);
		assertFalse(pager.findViewById(R.id.btnPrevBatch).isEnabled());
		assertTrue(pager.findViewById(R.id.btnNextBatch).isEnabled());
		pager.findViewById(R.id.btnNextBatch).performClick();
		await("2/2");
		pager = list.getAdapter().getView(1, null, list);
		assertTrue(pager.findViewById(R.id.btnPrevBatch).isEnabled());
		assertFalse(pager.findViewById(R.id.btnNextBatch).isEnabled());
		pager.findViewById(R.id.btnPrevBatch).performClick();
		await("1/2");
		// Back from a category returns to the root menu.
		back();
		await(AppConfig.STR_VIDEOS);
	}
}
