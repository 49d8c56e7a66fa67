package com.obnonor.lib.MusicPlayer.UI;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnonor.lib.MusicPlayer.MusicAlbum;
import com.obnonor.lib.MusicPlayer.Service.MusicPlayer;
import com.obnonor.lib.MusicPlayer.Service.MusicPlayerEventListener;

/**
 * Base screen for the music service: subclasses fill in the views, icons and messages they want,
 * and every unassigned (null) view is skipped. The service is bound in onResume and unbound in
 * onPause, and the screen is redrawn from the player state on every status change.
 */
public abstract class MusicPlayerView extends Activity {
	private static final int SONG_SWITCH_DELAY_TIME = 1000;
	/**
	 * Consecutive errors before giving up on a song. With 3, the first two errors restart the
	 * player and the third skips to the next song.
	 */
	private static final int ERROR_RETRY_TIME = 3;
	private AudioManager mAudioManager;

	// UI components
	protected TextView mAlbumNameTextView;
	protected TextView mSongNameTextView;
	protected TextView mSongSnOfAlbumTextView;
	protected TextView mSongProgressTextView;
	protected TextView mSongDurationTextView;
	protected SeekBar mSongProgressSeekBar;

	protected ImageView mLoopModeImageButton;
	protected ImageView mRandomModeImageButton;

	protected Button mPreviousSongButton;
	protected Button mPlayOrPauseButton;
	protected Button mNextSongButton;
	protected SeekBar mVolumeSeekBar;

	// Resources
	protected int mIconLoopNo;
	protected int mIconLoopAlbum;
	protected int mIconLoopSong;
	protected int mIconRandom;
	protected int mIconRandomNo;
	protected int mIconPlay;
	protected int mIconPause;

	protected String mSetLoopNoMessage;
	protected String mSetLoopAlbumMessage;
	protected String mSetLoopSongMessage;
	protected String mSetRandomMessage;
	protected String mSetRandomNoMessage;

	// internal members
	int mErrorCount;
	private Handler mHandler = new Handler();
	protected MusicPlayer mMusicPlayer;
	/**
	 * The order matters here: the listener is set before the first refresh so no status change is
	 * missed, and mAlbum is read before refreshMusicPlayerParameters(), which does nothing while
	 * mAlbum is null.
	 */
	protected ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mMusicPlayer = ((MusicPlayer.MusicPlayerBinder) service).getService();
			mMusicPlayer.setMusicPlayerEventListener(mMusicPlayerEventListener);
			mAlbum = mMusicPlayer.getAlbum();
			refreshMusicPlayerParameters();
			additionalOnMusicPlayerBind();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mMusicPlayer.setMusicPlayerEventListener(null);
			additionalOnMusicPlayerUnbind();
		}
	};

	// abstract methods
	public abstract String formatPlayTime(int playTime);

	/**
	 * Called before any listener is attached. Subclasses assign the views they use here; views
	 * left null get no listener and are never updated.
	 */
	public abstract void assignUiComponents();

	// onCreate the Activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		assignUiComponents();

		if (mSongProgressSeekBar != null) {
			mSongProgressSeekBar.setOnSeekBarChangeListener(mSeekToPosition);
		}
		if (mLoopModeImageButton != null) {
			mLoopModeImageButton.setOnClickListener(toggleLoopMode);
		}
		if (mRandomModeImageButton != null) {
			mRandomModeImageButton.setOnClickListener(toggleRandomMode);
		}
		if (mPlayOrPauseButton != null) {
			mPlayOrPauseButton.setOnClickListener(mPlayOrPauseSong);
		}
		if (mPreviousSongButton != null) {
			mPreviousSongButton.setOnClickListener(mPlayPreviousSong);
		}
		if (mNextSongButton != null) {
			mNextSongButton.setOnClickListener(mPlayNextSong);
		}
		if (mVolumeSeekBar != null) {
			// mAudioManager is only obtained when a volume bar exists, so every volume path below
			// must stay behind the same mVolumeSeekBar null check.
			mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			int audioMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			mVolumeSeekBar.setMax(audioMaxVolume);
			mVolumeSeekBar.setOnSeekBarChangeListener(adjustVolume);
		}
		// mContext is first set here, and onResume, onPause and the toasts rely on it.
		mContext = this;
	};// end of onCreate()

	protected Context mContext;

	// onResume the Activity
	@Override
	protected void onResume() {
		super.onResume();
		Intent intentStartMusicService = new Intent(mContext, MusicPlayer.class);
		// Bound on every resume and released in onPause, so each bind has a matching unbind.
		bindService(intentStartMusicService, mServiceConnection, Context.BIND_AUTO_CREATE);

		if (mVolumeSeekBar != null) {
			// show the current STREAM_MUSIC volume
			int currentAudioVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			mVolumeSeekBar.setProgress(currentAudioVolume);
		}
	}// end of onResume()

	// onPause the Activity
	@Override
	protected void onPause() {
		// unbind the MusicPlayer service
		mContext.unbindService(mServiceConnection);

		// stop music updater
		mHandler.removeCallbacks(updateMusicPosition);

		super.onPause();
	}// end of onPause()

	// mPlayOrPause switch
	private View.OnClickListener mPlayOrPauseSong = new View.OnClickListener() {
		@Override
		public void onClick(View b) {
			// Taps before the service is bound do nothing.
			if (mMusicPlayer == null)
				return;
			if (mMusicPlayer.isPlaying()) {
				mMusicPlayer.pause();
			} else if (mMusicPlayer.isPaused()) {
				mMusicPlayer.resume();
			} else {
				// Neither playing nor paused, for example stopped or complete, so playback starts
				// again instead of resuming.
				mMusicPlayer.restart();
			}// end of if
		}// end of onClick()
	};// end of mPlayOrPauseSong

	// mPlayPrevious switch
	private View.OnClickListener mPlayPreviousSong = new View.OnClickListener() {
		@Override
		public void onClick(View b) {
			if (mMusicPlayer == null)
				return;
			mMusicPlayer.playPreviousSong(SONG_SWITCH_DELAY_TIME);
		}// end of onClick()
	};// end of mPlayPreviousSong

	// mPlayNext switch
	private View.OnClickListener mPlayNextSong = new View.OnClickListener() {
		@Override
		public void onClick(View b) {
			if (mMusicPlayer == null)
				return;
			mMusicPlayer.playNextSong(SONG_SWITCH_DELAY_TIME);
		}// end of onClick()
	};// end of mPlayNextSong

	// To switch the loop mode
	private View.OnClickListener toggleLoopMode = new View.OnClickListener() {
		@Override
		public void onClick(View b) {
			if (mMusicPlayer == null)
				return;
			mMusicPlayer.toggleLoopMode();
			// Each message is optional. A null message shows no toast for that mode.
			if (mMusicPlayer.isInNoLoopMode() && mSetLoopNoMessage != null) {
				Toast.makeText(mContext, mSetLoopNoMessage, Toast.LENGTH_SHORT).show();
			}// end of if
			if (mMusicPlayer.isInAlbumLoopMode() && mSetLoopAlbumMessage != null) {
				Toast.makeText(mContext, mSetLoopAlbumMessage, Toast.LENGTH_SHORT).show();
			}// end of if
			if (mMusicPlayer.isInSongLoopMode() && mSetLoopSongMessage != null) {
				Toast.makeText(mContext, mSetLoopSongMessage, Toast.LENGTH_SHORT).show();
			}// end of if
		}// end of onClick()
	};// end of toggleLoopMode

	// To toggle the random mode
	private View.OnClickListener toggleRandomMode = new View.OnClickListener() {
		@Override
		public void onClick(View b) {
			if (mMusicPlayer == null)
				return;
			mMusicPlayer.toggleRandomMode();
			if (mMusicPlayer.isInRandomMode() && mSetRandomMessage != null) {
				Toast.makeText(mContext, mSetRandomMessage, Toast.LENGTH_SHORT).show();
			}// end of if
			else if (!mMusicPlayer.isInRandomMode() && mSetRandomNoMessage != null) {
				Toast.makeText(mContext, mSetRandomNoMessage, Toast.LENGTH_SHORT).show();
			}
		}// end of onClick()
	};// end of toggleRandomMode

	// To play music at the specific point by user seek bar
	private SeekBar.OnSeekBarChangeListener mSeekToPosition = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Seeks once, when the thumb is released, rather than on every progress change while
			// dragging.
			if (mMusicPlayer != null) {
				int progress = seekBar.getProgress();
				mMusicPlayer.seekTo(progress);
			}
		}// end of onStopTrackingTouch

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}// end of onStartTrackinig

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}// end of onProgressChanged
	};// end of mSeekToPosition

	/**
	 * Does nothing until both the service and its album are known.
	 */
	protected void refreshMusicPlayerParameters() {
		if (mAlbum != null && mMusicPlayer != null) {
			// set the song information
			// if music is playing, update music play position.
			if (mMusicPlayer.isPlaying()) {
				mHandler.post(updateMusicPosition);
			} else if (!mMusicPlayer.isPaused()) {
				// clear music play position
				mHandler.removeCallbacks(updateMusicPosition);
				if (mSongProgressSeekBar != null) {
					mSongProgressSeekBar.setProgress(0);
				}
			}// end of if

			if (mAlbumNameTextView != null) {
				mAlbumNameTextView.setText(mAlbum.getName());
			}
			if (mSongNameTextView != null) {
				mSongNameTextView.setText(mMusicPlayer.getCurrentSongItem().getName());
			}
			if (mSongSnOfAlbumTextView != null) {
				// The serial number starts at zero. Serial 0 of 12 songs shows "1/12".
				String currentOrdinal = Integer.toString(mMusicPlayer.getCurrentSongItemSn() + 1);
				String totalCount = Integer.toString(mAlbum.getMusicItemCount());
				mSongSnOfAlbumTextView.setText(currentOrdinal + "/" + totalCount);
			}
			if (mSongDurationTextView != null) {
				int fullDuration = mMusicPlayer.getDuration();
				// A negative duration means it is not known.
				if (fullDuration >= 0) {
					mSongDurationTextView.setText(formatPlayTime(fullDuration));
				} else {
					// We don't know the full time yet.
					mSongDurationTextView.setText("--:--");
				}
			}
			if (mSongProgressTextView != null) {
				if (!mMusicPlayer.isPlaying() && !mMusicPlayer.isPaused()) {
					// We don't know the current time yet.
					mSongProgressTextView.setText("--:--");
				}
			}
			if (mSongProgressSeekBar != null) {
				int fullDuration = mMusicPlayer.getDuration();
				// Seeking is only possible once the duration is known.
				if (fullDuration >= 0) {
					// The bar's max is the duration, so a bar position can be passed straight to
					// seekTo().
					mSongProgressSeekBar.setMax(fullDuration);
					mSongProgressSeekBar.setEnabled(true);
				} else {
					// We don't know the full time yet.
					mSongProgressSeekBar.setEnabled(false);
				}
			}

			// set the button appearance
			if (mLoopModeImageButton != null) {
				if (mMusicPlayer.isInNoLoopMode()) {
					mLoopModeImageButton.setImageResource(mIconLoopNo);
				} else if (mMusicPlayer.isInAlbumLoopMode()) {
					mLoopModeImageButton.setImageResource(mIconLoopAlbum);
				} else if (mMusicPlayer.isInSongLoopMode()) {
					mLoopModeImageButton.setImageResource(mIconLoopSong);
				}// end of if
			}
			if (mRandomModeImageButton != null) {
				if (mMusicPlayer.isInRandomMode()) {
					mRandomModeImageButton.setImageResource(mIconRandom);
				} else {
					mRandomModeImageButton.setImageResource(mIconRandomNo);
				}// end of if
			}
			if (mPlayOrPauseButton != null) {
				if (mMusicPlayer.isPlaying()) {
					mPlayOrPauseButton.setBackgroundResource(mIconPause);
					mPlayOrPauseButton.setEnabled(true);
				} else if (mMusicPlayer.isPaused() || mMusicPlayer.isComplete()) {
					mPlayOrPauseButton.setBackgroundResource(mIconPlay);
					mPlayOrPauseButton.setEnabled(true);
				} else {
					// Neither playing, paused nor complete means the player is still busy, for
					// example preparing. The button stays disabled until a status change enables
					// it.
					mPlayOrPauseButton.setEnabled(false);
				}// end of if
			}
			if (mPreviousSongButton != null) {
				mPreviousSongButton.setEnabled(mMusicPlayer.hasPreviousSong());
			}
			if (mNextSongButton != null) {
				mNextSongButton.setEnabled(mMusicPlayer.hasNextSong());
			}
		}
	}// end of refreshMusicPlayerParameters()

	public abstract void additionalOnMusicPlayerBind();

	public abstract void additionalOnMusicPlayerUnbind();

	protected MusicAlbum mAlbum;

	protected MusicPlayerEventListener mMusicPlayerEventListener = new MusicPlayerEventListener() {
		// 0 means play from beginning, while a positive value of progress to
		// remember the last playing position.
		int progress = -1;

		@Override
		public void onMusicPlayerStatusChanged() {
			refreshMusicPlayerParameters();
			additionalOnMusicPlayerStatusChanged();
		}// end of onMusicPlayerStatusChanged()

		@Override
		public void onMusicPlayerStartPrepare() {
			additionalOnMusicPlayerStartPrepare();
		}// end of onMusicPlayerStartPrepare()

		@Override
		public void onMusicPlayerStopPrepare() {
			additionalOnMusicPlayerStopPrepare();
			// A successful prepare ends the error streak, so the retry count starts over.
			mErrorCount = 0;
			// restart from last playing position
			if (progress >= 0) {
				mMusicPlayer.seekTo(progress);
				// used once, so a later song starts from its beginning
				progress = -1;
			}
		}// end of onMusicPlayerStopPrepare()

		@Override
		public void onMusicPlayerError() {
			mErrorCount++;
			if (mErrorCount < ERROR_RETRY_TIME) {
				// restart the music player
				if (mMusicPlayer != null) {
					// Remembers the position before restarting, so onMusicPlayerStopPrepare() can
					// seek back to it.
					progress = mMusicPlayer.getProgress();
					mMusicPlayer.restart();
				}// end of if
			} else {
				additionalOnMusicPlayerError();
				mErrorCount = 0;
				progress = -1;
				// play the next song
				if (mNextSongButton != null) {
					// Skipping goes through the button's click listener. With no next button, no
					// skip happens after the last retry.
					mNextSongButton.performClick();
				}// end of if
			}// end of if
		}// end of onMusicPlayerError()

	};// end of mMusicPlayerEventListener

	public abstract void additionalOnMusicPlayerStatusChanged();

	public abstract void additionalOnMusicPlayerStartPrepare();

	public abstract void additionalOnMusicPlayerStopPrepare();

	public abstract void additionalOnMusicPlayerError();

	// To schedule the music progress bar
	private Runnable updateMusicPosition = new Runnable() {
		@Override
		public void run() {
			if (mMusicPlayer != null) {
				int progress = mMusicPlayer.getProgress();
				if (mSongProgressTextView != null) {
					if (progress >= 0) {
						mSongProgressTextView.setText(formatPlayTime(progress));
					} else {
						// We don't know the current time yet.
						mSongProgressTextView.setText("--:--");
					}
				}
				if (mSongProgressSeekBar != null && progress >= 0) {
					mSongProgressSeekBar.setProgress(progress);
				}
				if (mMusicPlayer.isPlaying()) {
					// Removing first keeps at most one update pending, even when refresh posts
					// this runnable while it is already scheduled. Updates continue every 1000 ms
					// only while playing.
					mHandler.removeCallbacks(updateMusicPosition);
					mHandler.postDelayed(updateMusicPosition, 1000);
				}// end of if
			}// end of if
		}// end of run()
	};// end of updateMusicPosition

	private void audioVolumeUp() {
		int audioCurrentVolOfClass = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int audioMaxVolOfClass = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// A step is a tenth of the stream range, using integer division: a max of 15 gives a step
		// of 1, and a max below 10 gives 0, so the key changes nothing.
		int audioVolStep = audioMaxVolOfClass / 10;

		// Clamped to the maximum. With a max of 15 and current volume 15, the step of 1 gives 15.
		audioCurrentVolOfClass = (audioCurrentVolOfClass + audioVolStep > audioMaxVolOfClass) ? audioMaxVolOfClass
				: audioCurrentVolOfClass + audioVolStep;

		if (mVolumeSeekBar != null) {
			mVolumeSeekBar.setProgress(audioCurrentVolOfClass);
		}
		setAudioVolume(audioCurrentVolOfClass);
	}// end of audioVolumeUp()

	private void audioVolumeDown() {
		int audioCurrentVolOfClass = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int audioMaxVolOfClass = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int audioVolStep = audioMaxVolOfClass / 10;

		// Clamped at zero so the volume never goes negative.
		audioCurrentVolOfClass = (audioCurrentVolOfClass - audioVolStep < 0) ? 0 : audioCurrentVolOfClass
				- audioVolStep;

		if (mVolumeSeekBar != null) {
			mVolumeSeekBar.setProgress(audioCurrentVolOfClass);
		}
		setAudioVolume(audioCurrentVolOfClass);
	}// end of audioVolumeDown()

	private void setAudioVolume(int volume) {
		// Flag 0 sets the volume without showing the system volume UI, since the seek bar shows
		// it.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}// end of setAudioVolume()

	private SeekBar.OnSeekBarChangeListener adjustVolume = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int volume = seekBar.getProgress();
			// Applied only on release. The bar's max was set to the stream maximum in onCreate, so
			// the value is already in range.
			setAudioVolume(volume);
		}// end of onStopTrackingTouch

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}// end of onStartTrackinig

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}// end of onProgressChanged
	};// end of adjustVolume

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Volume keys are consumed here only when a volume bar exists. Otherwise they get the
		// platform's default handling.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && mVolumeSeekBar != null) {
			audioVolumeUp();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && mVolumeSeekBar != null) {
			audioVolumeDown();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}// end of class
