/*
 * Tests the music player screen against the real MusicPlayer service bound through Robolectric.
 * open registers the service's binder for bindService, builds the screen with the index and remote
 * extras, and lets 300 ms pass. Each song is registered with ShadowMediaPlayer as lasting a
 * minute, so moving the main looper's clock moves playback. One test plays a local album and works
 * each control; the other lists a device folder over FTP and streams its songs over HTTP from a
 * Device started by StartApp.startDevice.
 */
package com.obnonor.wistream.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mileren.data_reader.R;
import com.obnonor.lib.MusicPlayer.Service.MusicPlayer;
import com.obnonor.wistream.StartApp;
import com.obnonor.wistream.commonresource.CommonResource;
import com.obnonor.wistream.file.NewFileItem;
import com.obnonor.wistream.remote.ftp.FTPServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class WiStreamMusicPlayerViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Device device;
	private MusicPlayer player;
	private WiStreamMusicPlayerView view;

	@After
	public void stopDevice() {
		StartApp.stop(device);
	}

	private static void idle(int ms) {
		// Moves the paused main looper's clock forward by ms and runs whatever falls due, which is
		// how playback time passes here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Each song lasts a minute. */
	private static void playable(ArrayList<NewFileItem> songs) {
		// Each path becomes a DataSource with a 60000 ms duration and a 100 ms preparation delay.
		for (NewFileItem song : songs)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getMusicItem().getPath()), new ShadowMediaPlayer.MediaInfo(60000, 100));
	}

	/** Opens the player with the extras CollectionActivity and WiStreamActivity give it, and the real service to bind. */
	private void open(boolean remote, int index) {
		Application app = RuntimeEnvironment.getApplication();
		Intent service = new Intent(app, MusicPlayer.class);
		player = Robolectric.setupService(MusicPlayer.class);
		// Makes bindService with this intent reach the service built above through its onBind
		// binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, new ComponentName(app, MusicPlayer.class), player.onBind(service));
		Bundle bundle = new Bundle();
		bundle.putInt("index", index);
		bundle.putBoolean("remote", remote);
		ActivityController<WiStreamMusicPlayerView> screen = Robolectric.buildActivity(WiStreamMusicPlayerView.class, new Intent().putExtras(bundle));
		// The lifecycle stops after resume, with the looper not yet idled, so the three taps below
		// come before the bind completes.
		view = screen.create().start().postCreate(null).resume().get();
		// taps that come before the service is bound do nothing
		click(R.id.obnonor_music_player_play_or_pause);
		click(R.id.obnonor_music_player_next_song);
		click(R.id.obnonor_music_player_previous_song);
		screen.postResume().visible();
		// 300 ms covers the bind and the 100 ms preparation delay.
		idle(300);
	}

	private String text(int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		view.findViewById(id).performClick();
	}

	@Test
	public void aCollectionAlbumPlaysWithItsControls() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// the times must not move with a half-hour time zone, as India's
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			ArrayList<NewFileItem> songs = new ArrayList<NewFileItem>();
			songs.add(new NewFileItem(tmp.newFile("a.mp3")));
			songs.add(new NewFileItem(tmp.newFile("b.mp3")));
			CommonResource.generateLocalAlbum(songs);
			playable(songs);
			// b.mp3 is the last song of the album, so the player opens with Next disabled.
			open(false, songs.get(1).getOrdinal());
		} finally {
			// Restored in finally, so a failing open does not leave the zone changed for later
			// tests.
			TimeZone.setDefault(zone);
		}
		assertTrue(player.isPlaying());
		assertEquals("b.mp3", text(R.id.obnonor_music_player_song_name));
		// The 60000 ms duration reads as 01:00.
		assertEquals("01:00", text(R.id.obnonor_music_player_song_duration));
		assertEquals("00:00", text(R.id.obnonor_music_player_song_progress));
		assertFalse(view.findViewById(R.id.obnonor_music_player_next_song).isEnabled());

		SeekBar bar = (SeekBar) view.findViewById(R.id.obnonor_music_player_song_progress_bar);
		assertEquals(60000, bar.getMax());
		bar.setProgress(30000);
		// setProgress alone does not end a touch, so the listener's onStopTrackingTouch is called
		// to make the seek to 30000 ms.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle(1000);
		// One more second after seeking to 00:30 gives 00:30 or 00:31, hence only the prefix is
		// checked.
		assertTrue(text(R.id.obnonor_music_player_song_progress).startsWith("00:3"));

		click(R.id.obnonor_music_player_play_or_pause);
		assertTrue(player.isPaused());
		idle(1000);
		String at = text(R.id.obnonor_music_player_song_progress);
		idle(3000);
		// While paused, three seconds leave the progress unchanged.
		assertEquals(at, text(R.id.obnonor_music_player_song_progress));
		click(R.id.obnonor_music_player_play_or_pause);
		assertTrue(player.isPlaying());

		click(R.id.obnonor_music_player_previous_song);
		assertEquals("a.mp3", text(R.id.obnonor_music_player_song_name));
		// 1300 ms lets the new song's 100 ms preparation pass and the screen update.
		idle(1300);
		assertTrue(player.isPlaying());
		assertFalse(view.findViewById(R.id.obnonor_music_player_previous_song).isEnabled());
		click(R.id.obnonor_music_player_next_song);
		idle(1300);
		assertEquals("b.mp3", text(R.id.obnonor_music_player_song_name));
		assertTrue(player.isPlaying());

		// the last song ends, and the screen with it
		idle(61000);
		assertTrue(view.isFinishing());
	}

	@Test
	public void aDeviceAlbumStreamsOverHttp() throws Exception {
		File music = tmp.newFolder("sda1", "Music");
		Files.write(new File(music, "a.mp3").toPath(), new byte[1234]);
		Files.write(new File(music, "b.mp3").toPath(), new byte[10]);
		// The device serves the temporary root, which holds sda1/Music.
		device = StartApp.startDevice(tmp.getRoot());
		// the Remote tab lists the folder and builds the remote album from it
		ArrayList<NewFileItem> songs = new FTPServer().getCurrentFileList("/sda1/Music");
		// Sorting by name puts a.mp3 at index 0, the index opened below.
		Collections.sort(songs, CommonResource.fileItemComparatorName);
		CommonResource.generateRemoteAlbum(songs);
		playable(songs);

		open(true, 0);
		assertTrue(player.isPlaying());
		assertEquals("a.mp3", text(R.id.obnonor_music_player_song_name));
		// The current song's path is an HTTP URL on the device; a 200 answer with 1234 bytes shows
		// it serves a.mp3's file.
		HttpURLConnection stream = (HttpURLConnection) new URL(player.getCurrentSongItem().getPath()).openConnection();
		assertEquals(200, stream.getResponseCode());
		assertEquals(1234, stream.getContentLength());

		click(R.id.obnonor_music_player_next_song);
		idle(1300);
		assertTrue(player.isPlaying());
		assertEquals("b.mp3", text(R.id.obnonor_music_player_song_name));
	}
}
