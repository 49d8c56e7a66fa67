/*
 * Reads the Device's HTTP listing through WiReaderHTTPXMLAgent, one category at a time. Setup
 * fills sda1 with 31 empty .mp4 files under movies and one a.pdf, then starts the Device on free
 * ports. DEFAULT_HTTPPATH is set only after start, since the HTTP port is known only then. The
 * test walks the video category over two pages, then checks a category with one file and one with
 * none, reading the agent's page flags after each call.
 */
package com.obraro.wireader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.file.NewFileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class WiReaderHTTPXMLAgentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Device device;

	@Before
	public void startDevice() throws Exception {
		File movies = new File(tmp.getRoot(), "sda1/movies");
		movies.mkdirs();
		for (int i = 0; i < 31; i++)
			new File(movies, "clip" + i + ".mp4").createNewFile();
		new File(tmp.getRoot(), "sda1/a.pdf").createNewFile();
		device = new Device(tmp.getRoot());
		device.udpPort = device.ftpPort = device.httpPort = device.davPort = device.lookupPort = 0;
		device.start();
		AppConfig.DEFAULT_HTTPPATH = "http://127.0.0.1:" + device.httpPort;
	}

	@After
	public void stopDevice() {
		device.stop();
	}

	/**
	 * Skips the up and pager rows, asserts each file's folder and collects names in a set; a name
	 * listed on both pages would shrink the total below 31.
	 */
	private Set<String> files(ArrayList<NewFileItem> list, String path) {
		Set<String> names = new HashSet<String>();
		for (NewFileItem item : list.subList(2, list.size())) {
			assertEquals(path, item.getPath());
			names.add(item.getName());
		}
		return names;
	}

	// Rows: up (back to the root menu), pager (only with several pages), then the files with their
	// FTP folder; the pager's Prev/Next follow hasPreviousPage/hasNextPage.
	@Test
	public void categoryPagesAndEmptyCategory() {
		WiReaderHTTPXMLAgent agent = new WiReaderHTTPXMLAgent();

		ArrayList<NewFileItem> page1 = agent.getCurrentFileList("Videos", "sda1");
		assertTrue(page1.get(0).isBack());
		assertEquals(1, page1.get(1).getItemType());
		assertFalse(agent.hasPreviousPage());
		assertTrue(agent.hasNextPage());
		Set<String> names = files(page1, "/sda1/movies");

		ArrayList<NewFileItem> page2 = agent.getCurrentFileList("Videos", "sda1", 1);
		assertTrue(agent.hasPreviousPage());
		assertFalse(agent.hasNextPage());
		names.addAll(files(page2, "/sda1/movies"));
		// Two pages together must hold all 31 clips, page one having a next page and page two a
		// previous one.
		assertEquals(31, names.size());
		// Page -1 gives a list the size of page one with no previous page, as the first page does.
		assertEquals(page1.size(), agent.getCurrentFileList("Videos", "sda1", -1).size());
		assertFalse(agent.hasPreviousPage());

		ArrayList<NewFileItem> docs = agent.getCurrentFileList("Documents", "sda1");
		// One file makes a single page: the up row and a.pdf, with no pager row.
		assertEquals(2, docs.size());
		assertEquals("a.pdf", docs.get(1).getName());
		assertEquals("/sda1", docs.get(1).getPath());

		ArrayList<NewFileItem> photos = agent.getCurrentFileList("Photos", "sda1");
		assertEquals(2, photos.size());
		// An empty category gives the up row and one item of type 99 that asks to show a message.
		assertEquals(99, photos.get(1).getItemType());
		assertTrue(photos.get(1).getIsShowMessage());
	}
}
