package com.obnonor.lib.MusicPlayer.Service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.obnonor.lib.MusicPlayer.MusicAlbum;
import com.obnonor.lib.MusicPlayer.MusicItem;

import java.util.Random;

/**
 * Plays the songs of an album, one MediaPlayer per song, prepared asynchronously so local files
 * and http:// streams are handled alike. When a song completes, the next one is chosen by the
 * loop and random modes. All listener calls run on the main thread.
 */
public class MusicPlayer extends Service {
	private static final String TAG = "MusicPlayer";

	private static final int STATUS_IDLE = 0;
	private static final int STATUS_PREPARING = 1;
	private static final int STATUS_PLAYING = 2;
	private static final int STATUS_PAUSED = 3;
	private static final int STATUS_COMPLETE = 4;
	private static final int STATUS_ERROR = 5;

	private static final int LOOP_NO = 0;
	private static final int LOOP_ALBUM = 1;
	private static final int LOOP_SONG = 2;

	private final IBinder mBinder = new MusicPlayerBinder();
	private final Handler mHandler = new Handler();
	private final Random mRandom = new Random();

	private MediaPlayer mMediaPlayer;
	private MusicAlbum mAlbum;
	private int mSongSn;
	private int mStatus = STATUS_IDLE;
	private int mLoopMode = LOOP_NO;
	private boolean mRandomMode = false;
	private MusicPlayerEventListener mListener;

	public class MusicPlayerBinder extends Binder {
		public MusicPlayer getService() {
			return MusicPlayer.this;
		}
	}// end of MusicPlayerBinder

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(mPlaySwitchedSong);
		releasePlayer();
		super.onDestroy();
	}

	public void setMusicPlayerEventListener(MusicPlayerEventListener listener) {
		mListener = listener;
	}

	public MusicAlbum getAlbum() {
		return mAlbum;
	}

	/**
	 * Starts playing the given song of the album.
	 */
	public void setAlbumAndSong(MusicAlbum album, int songSn) {
		mHandler.removeCallbacks(mPlaySwitchedSong);
		mAlbum = album;
		playSong(songSn);
	}

	public MusicItem getCurrentSongItem() {
		if (mAlbum == null || mSongSn < 0 || mSongSn >= mAlbum.getMusicItemCount()) {
			return null;
		}
		return mAlbum.getMusicItem(mSongSn);
	}

	public int getCurrentSongItemSn() {
		return mSongSn;
	}

	public boolean isPlaying() {
		return mStatus == STATUS_PLAYING;
	}

	public boolean isPaused() {
		return mStatus == STATUS_PAUSED;
	}

	public boolean isComplete() {
		return mStatus == STATUS_COMPLETE;
	}

	public void pause() {
		if (mStatus == STATUS_PLAYING) {
			mMediaPlayer.pause();
			setStatus(STATUS_PAUSED);
		}
	}

	public void resume() {
		if (mStatus == STATUS_PAUSED) {
			mMediaPlayer.start();
			setStatus(STATUS_PLAYING);
		}
	}

	/**
	 * Plays the current song again from its start, also after an error.
	 */
	public void restart() {
		if (mAlbum != null) {
			mHandler.removeCallbacks(mPlaySwitchedSong);
			playSong(mSongSn);
		}
	}

	/**
	 * Stops the current song and shows the previous one at once; it is played only when no other
	 * switch follows within delayMs, so quick repeated clicks skip songs without loading each.
	 */
	public void playPreviousSong(int delayMs) {
		if (hasPreviousSong()) {
			switchSong(previousSongSn(), delayMs);
		}
	}

	public void playNextSong(int delayMs) {
		if (hasNextSong()) {
			switchSong(nextSongSn(), delayMs);
		}
	}

	/**
	 * Cycles no loop, album loop, song loop.
	 */
	public void toggleLoopMode() {
		mLoopMode = (mLoopMode + 1) % 3;
		notifyStatusChanged();
	}

	public boolean isInNoLoopMode() {
		return mLoopMode == LOOP_NO;
	}

	public boolean isInAlbumLoopMode() {
		return mLoopMode == LOOP_ALBUM;
	}

	public boolean isInSongLoopMode() {
		return mLoopMode == LOOP_SONG;
	}

	public void toggleRandomMode() {
		mRandomMode = !mRandomMode;
		notifyStatusChanged();
	}

	public boolean isInRandomMode() {
		return mRandomMode;
	}

	public void seekTo(int ms) {
		if (mStatus == STATUS_PLAYING || mStatus == STATUS_PAUSED) {
			mMediaPlayer.seekTo(ms);
		}
	}

	/**
	 * In ms, or -1 while it is not known.
	 */
	public int getDuration() {
		if (mStatus == STATUS_PLAYING || mStatus == STATUS_PAUSED) {
			return mMediaPlayer.getDuration();
		}
		return -1;
	}

	/**
	 * In ms, or -1 while it is not known.
	 */
	public int getProgress() {
		if (mStatus == STATUS_PLAYING || mStatus == STATUS_PAUSED) {
			return mMediaPlayer.getCurrentPosition();
		}
		return -1;
	}

	public boolean hasPreviousSong() {
		if (mAlbum == null) {
			return false;
		}
		int count = mAlbum.getMusicItemCount();
		if (mRandomMode) {
			return count > 1;
		}
		return mSongSn > 0 || (mLoopMode == LOOP_ALBUM && count > 1);
	}

	public boolean hasNextSong() {
		if (mAlbum == null) {
			return false;
		}
		int count = mAlbum.getMusicItemCount();
		if (mRandomMode) {
			return count > 1;
		}
		return mSongSn < count - 1 || (mLoopMode == LOOP_ALBUM && count > 1);
	}

	private int previousSongSn() {
		if (mRandomMode) {
			return randomSongSn();
		}
		return mSongSn > 0 ? mSongSn - 1 : mAlbum.getMusicItemCount() - 1;
	}

	private int nextSongSn() {
		if (mRandomMode) {
			return randomSongSn();
		}
		return mSongSn < mAlbum.getMusicItemCount() - 1 ? mSongSn + 1 : 0;
	}

	/**
	 * Any song but the current one.
	 */
	private int randomSongSn() {
		int sn = mRandom.nextInt(mAlbum.getMusicItemCount() - 1);
		return sn < mSongSn ? sn : sn + 1;
	}

	private void switchSong(int songSn, int delayMs) {
		mHandler.removeCallbacks(mPlaySwitchedSong);
		releasePlayer();
		mSongSn = songSn;
		setStatus(STATUS_IDLE);
		mHandler.postDelayed(mPlaySwitchedSong, delayMs);
	}

	private Runnable mPlaySwitchedSong = new Runnable() {
		@Override
		public void run() {
			playSong(mSongSn);
		}
	};// end of mPlaySwitchedSong

	private void playSong(int songSn) {
		releasePlayer();
		mSongSn = songSn;
		MusicItem item = getCurrentSongItem();
		if (item == null) {
			setStatus(STATUS_IDLE);
			return;
		}

		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(mOnPrepared);
		mMediaPlayer.setOnCompletionListener(mOnCompletion);
		mMediaPlayer.setOnErrorListener(mOnError);
		mStatus = STATUS_PREPARING;
		if (mListener != null) {
			mListener.onMusicPlayerStartPrepare();
		}
		notifyStatusChanged();
		try {
			mMediaPlayer.setDataSource(item.getPath());
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "Cannot play " + item.getPath() + ": " + e);
			onPlayError();
		}
	}// end of playSong()

	private MediaPlayer.OnPreparedListener mOnPrepared = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			mp.start();
			mStatus = STATUS_PLAYING;
			if (mListener != null) {
				mListener.onMusicPlayerStopPrepare();
			}
			notifyStatusChanged();
		}
	};// end of mOnPrepared

	private MediaPlayer.OnCompletionListener mOnCompletion = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			int count = mAlbum.getMusicItemCount();
			if (mLoopMode == LOOP_SONG) {
				playSong(mSongSn);
			} else if (mRandomMode && count > 1) {
				playSong(randomSongSn());
			} else if (mSongSn < count - 1) {
				playSong(mSongSn + 1);
			} else if (mLoopMode == LOOP_ALBUM) {
				playSong(0);
			} else {
				releasePlayer();
				setStatus(STATUS_COMPLETE);
			}
		}
	};// end of mOnCompletion

	private MediaPlayer.OnErrorListener mOnError = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.e(TAG, "MediaPlayer error " + what + ", " + extra);
			onPlayError();
			// handled here, so no completion follows
			return true;
		}
	};// end of mOnError

	private void onPlayError() {
		mStatus = STATUS_ERROR;
		if (mListener != null) {
			mListener.onMusicPlayerError();
		}
		notifyStatusChanged();
	}

	private void releasePlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private void setStatus(int status) {
		mStatus = status;
		notifyStatusChanged();
	}

	private void notifyStatusChanged() {
		if (mListener != null) {
			mListener.onMusicPlayerStatusChanged();
		}
	}
}// end of class
