/*
 * Drives the MusicPlayer service under Robolectric, with ShadowMediaPlayer standing in for
 * playback, and advances the main looper's clock to move through preparation, delays and song
 * ends. bindPlayer registers each path's media info, fills the album and returns the bound player
 * with a listener that records event names in order. The first test plays a local and a streamed
 * song through pause, seek, next, previous and the album's end. The second turns on album loop
 * mode and schedules a playback error.
 */
package com.obnonor.lib.MusicPlayer.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.obnonor.wistream.musicplayer.WiStreamMusicAlbum;
import com.obnonor.wistream.musicplayer.WiStream_MusicItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MusicPlayerTest {
	private final List<String> events = new ArrayList<String>();

	/**
	 * Each callback appends a fixed name, so assertions can check which events came and in what
	 * order.
	 */
	private final MusicPlayerEventListener listener = new MusicPlayerEventListener() {
		public void onMusicPlayerStatusChanged() { events.add("status"); }
		public void onMusicPlayerStartPrepare() { events.add("prepare"); }
		public void onMusicPlayerStopPrepare() { events.add("prepared"); }
		public void onMusicPlayerError() { events.add("error"); }
	};

	/**
	 * idleFor advances the simulated clock by ms and runs everything due on the main looper in
	 * that span, which is what moves prepares, delays and completions along.
	 */
	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private MusicPlayer bindPlayer(WiStreamMusicAlbum album, String... paths) {
		for (String path : paths) {
			// Every song is 60000 ms long and takes 100 ms to prepare.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 100));
			// The item's name is the text after the last '/', for example "b.mp3".
			album.addItem(new WiStream_MusicItem(path.substring(path.lastIndexOf('/') + 1), path));
		}
		MusicPlayer service = Robolectric.buildService(MusicPlayer.class).create().get();
		MusicPlayer player = ((MusicPlayer.MusicPlayerBinder) service.onBind(null)).getService();
		player.setMusicPlayerEventListener(listener);
		return player;
	}

	@Test
	public void playsAnAlbumOfLocalAndStreamedSongs() {
		WiStreamMusicAlbum album = new WiStreamMusicAlbum("Song Album");
		MusicPlayer player = bindPlayer(album, "/sdcard/Music/a.mp3", "http://127.0.0.1/sda1/b.mp3");
		assertEquals(null, player.getAlbum());

		player.setAlbumAndSong(album, 0);
		assertEquals("prepare", events.get(0));
		assertFalse(player.isPlaying());
		// No duration is known before preparation ends, so the value is negative.
		assertTrue(player.getDuration() < 0);
		// 200 ms covers the 100 ms preparation, after which playback has started.
		idle(200);
		assertTrue(player.isPlaying());
		assertTrue(events.contains("prepared"));
		assertEquals(60000, player.getDuration());

		player.pause();
		assertTrue(player.isPaused());
		int at = player.getProgress();
		// A second passing while paused must not move the position.
		idle(1000);
		assertEquals(at, player.getProgress());
		player.resume();
		player.seekTo(30000);
		idle(100);
		assertTrue(player.isPlaying());
		// 100 ms after seeking to 30000, playback continues from there.
		assertTrue(player.getProgress() >= 30000);

		// the switch waits out the delay, then the stream plays
		events.clear();
		// The index moves to 1 at once, but the new song is only prepared after the 1000 ms delay:
		// nothing has happened after 500 ms, and it is playing by 1300 ms, which covers the delay
		// plus the 100 ms preparation.
		player.playNextSong(1000);
		assertEquals(1, player.getCurrentSongItemSn());
		assertFalse(player.isPlaying());
		idle(500);
		assertFalse(events.contains("prepare"));
		idle(800);
		assertTrue(player.isPlaying());
		assertEquals("b.mp3", player.getCurrentSongItem().getName());
		// Without loop mode, the last song has no next one.
		assertFalse(player.hasNextSong());

		player.playPreviousSong(1000);
		idle(1300);
		assertEquals(0, player.getCurrentSongItemSn());
		assertTrue(player.isPlaying());

		// the first song runs out, the second follows, and the album ends
		idle(61000);
		assertEquals(1, player.getCurrentSongItemSn());
		assertTrue(player.isPlaying());
		idle(61000);
		assertTrue(player.isComplete());
		assertTrue(events.contains("status"));
	}

	@Test
	public void loopsTheAlbumAndReportsErrors() {
		WiStreamMusicAlbum album = new WiStreamMusicAlbum("Song Album");
		MusicPlayer player = bindPlayer(album, "/sdcard/Music/a.mp3", "/sdcard/Music/b.mp3");
		// Registered after bindPlayer, so it replaces the plain info for a.mp3: same length and
		// preparation, but with an error 1000 ms into playback.
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(60000, 100);
		broken.scheduleErrorAtOffset(1000, 1, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/a.mp3"), broken);

		// One toggle from the default is expected to reach album loop mode.
		player.toggleLoopMode();
		assertTrue(player.isInAlbumLoopMode());
		player.setAlbumAndSong(album, 1);
		// In album loop mode the last song still has a next one.
		assertTrue(player.hasNextSong());
		// Song 1 runs out and the album wraps to song 0.
		idle(61000);
		// past the last song the album starts over, and the first song fails while playing
		assertEquals(0, player.getCurrentSongItemSn());
		// 2000 ms covers song 0's preparation and the 1000 ms error offset.
		idle(2000);
		assertTrue(events.contains("error"));
		assertFalse(player.isPlaying());
	}
}
