/*
 * Checks the Remote tab's two download menu items over FTP, end to end, down to the bytes on disk.
 * One test takes a file into the Collection through the LocalPathActivity picker, then downloads
 * it again. The other takes a folder tree to a picked SD card folder. Both make the device files
 * through RemoteTab helpers and fake the phone's free space with ShadowStatFs. They poll with
 * StartApp.idleUntil until the bytes arrive.
 */
package com.obnonor.wistream.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.mileren.data_reader.R;
import com.obnonor.wistream.AppConfig;
import com.obnonor.wistream.StartApp;
import com.obnonor.wistream.file.NewFileItem;
import com.obnonor.wistream.local.LocalPathActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class RemoteDownloadTest extends RemoteTab {

	/**
	 * Polls until the file holds exactly the given bytes. The length check comes first, so a file
	 * still being written is not read in full on every pass; a read that fails, for example before
	 * the file exists, counts as not there yet.
	 */
	private static void arrives(File file, byte[] content) throws InterruptedException {
		StartApp.idleUntil(() -> {
			try {
				return file.length() == content.length && Arrays.equals(content, Files.readAllBytes(file.toPath()));
			} catch (IOException e) {
				return false;
			}
		});
	}

	/**
	 * Registers the same count as total, free and available blocks for external storage, so the
	 * app's free space check sees exactly this much.
	 */
	private void space(int blocks) {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
	}

	// A file goes to the Collection (LocalPathActivity picks its folder) through the transfer
	// service, whole, and the record marks it in the list; a second download of that name replaces it.
	@Test
	public void aFileDownloadsToTheCollectionAndAgain() throws Exception {
		// Seeding Random with 1 makes the 300000 bytes the same on every run.
		byte[] song = new byte[300000];
		new Random(1).nextBytes(song);
		// file() first makes the parent folders and an empty file; the random bytes then replace
		// that text.
		Files.write(file("sda1/song.mp3", "").toPath(), song);
		space(100000);
		openFolderView("song.mp3");
		popup("song.mp3", R.id.download);
		// The download item starts a picker for a result, and its intent carries boolDownload set
		// to true.
		Intent started = shadowOf(wi).getNextStartedActivityForResult().intent;
		assertTrue(started.getBooleanExtra("boolDownload", false));
		// The real picker is built with the tab's intent; btnUpload accepts its folder, and that
		// result is fed back to the tab by hand.
		Activity picker = Robolectric.buildActivity(LocalPathActivity.class, started).setup().get();
		picker.findViewById(R.id.btnUpload).performClick();
		shadowOf(wi).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		File local = new File(Environment.getExternalStorageDirectory(), "WiFiDataReader/song.mp3");
		arrives(local, song);

		// The tab is left and Folder View opened again, so the list is rebuilt and the row's
		// downloaded mark has to come from the record.
		back();
		await(AppConfig.STR_FOLDER_VIEW);
		click(AppConfig.STR_FOLDER_VIEW);
		await("song.mp3");
		assertTrue(((NewFileItem) list.getAdapter().getItem(rows().indexOf("song.mp3"))).getIsAlreadyDownload());

		// The device copy now holds the three bytes "new", so the final check can only pass if the
		// local file was replaced.
		Files.write(new File(storage(), "sda1/song.mp3").toPath(), "new".getBytes());
		popup("song.mp3", R.id.download);
		// This time the picker is not run: the tab gets its result straight away, with the local
		// file's own folder as the path.
		answer(AppConfig.INT_CODE_MOVEPATH_LOCAL, local.getParent());
		confirm();
		arrives(local, "new".getBytes());
	}

	// A folder (its name not Latin-1) goes to the SD card with its subfolder, once the free space
	// check has counted its size.
	@Test
	public void aFolderDownloadsToTheSdCard() throws Exception {
		byte[] big = new byte[100000];
		new Random(2).nextBytes(big);
		Files.write(file("sda1/音樂/big.bin", "").toPath(), big);
		file("sda1/音樂/old/note.txt", "note");
		// Four empty folders sit in the queue beside the ones with files; the check on empty3
		// below shows the queue ran past all of them.
		for (int i = 0; i < 4; i++) // empty folders end at once; the queue goes on
			new File(storage(), "sda1/音樂/empty" + i).mkdir();
		// With only 10 blocks, the folder's counted size does not fit, and the tab shows the
		// no-space message instead of a picker.
		space(10);
		openFolderView("音樂");
		popup("音樂", R.id.downloadSdCard);
		assertEquals(wi.getString(R.string._msg_sd_no_space), shadowOf(dialog()).getMessage().toString());
		space(100000);
		popup("音樂", R.id.downloadSdCard);
		File sd = tmp.newFolder("sd");
		// The returned intent is the one the tab started, and it carries boolDownloadSdCard,
		// unlike the plain download.
		assertTrue(answer(AppConfig.INT_CODE_MOVEPATH_LOCAL, sd.getPath()).getBooleanExtra("boolDownloadSdCard", false));
		arrives(new File(sd, "音樂/big.bin"), big);
		arrives(new File(sd, "音樂/old/note.txt"), "note".getBytes());
		assertTrue(new File(sd, "音樂/empty3").isDirectory());
	}
}
