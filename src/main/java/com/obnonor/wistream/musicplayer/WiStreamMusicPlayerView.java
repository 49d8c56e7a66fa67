/*
 * Music screen that drives the shared player service for one album chosen by the launching intent.
 * onCreate reads a song position and a remote flag from the extras, then restarts the service.
 * When the parent binds to the service, additionalOnMusicPlayerBind takes the remote or local
 * album from CommonResource and passes it to the player with that position, but only in the cases
 * it checks. The service is stopped again in onDestroy. The screen closes itself once the last
 * song has completed.
 */
package com.obnonor.wistream.musicplayer;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mileren.data_reader.R;
import com.obnonor.lib.MusicPlayer.MusicAlbum;
import com.obnonor.lib.MusicPlayer.Service.MusicPlayer;
import com.obnonor.lib.MusicPlayer.UI.MusicPlayerView;
import com.obnonor.wistream.commonresource.CommonResource;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class WiStreamMusicPlayerView extends MusicPlayerView {
    public static final String DEBUG_LOG_TAG = "MusicPlayer";

    /**
     * onCreate sets the zone to UTC, so a millisecond count is shown as elapsed minutes and
     * seconds rather than local clock time. An hour or more wraps around: 3,725,000 ms is 62 min 5
     * s and shows as "02:05".
     */
    private final SimpleDateFormat mTimeFormatter = new SimpleDateFormat("mm:ss");
    /**
     * Zero-based song position within the album, taken from the "index" extra and passed to
     * setAlbumAndSong.
     */
    int index;
    /**
     * Chooses between the remote and the local album in prepareAlbum.
     */
    boolean boolRemote = false;
    /**
     * Records whether the player was paused when the screen last left the foreground. When it is
     * true, a rebind does not set the album and song again.
     */
    boolean isPause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and the formatter's zone are set before super.onCreate, so the views and the
        // formatter are ready if the parent uses them during its own onCreate.
        setContentView(R.layout.music_player);
        mTimeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        // 透過父類別的 OnCreate
        super.onCreate(savedInstanceState);

        // The intent must carry extras. When a key is missing, "index" reads as 0 and "remote" as
        // false.
        Bundle bundle = this.getIntent().getExtras();
        Intent intentStartMusicPlayerService = new Intent(mContext, MusicPlayer.class);

        // Stopping the service before starting it again ends a player left running from an earlier
        // visit, provided nothing still binds it.
        mContext.stopService(intentStartMusicPlayerService);

        index = bundle.getInt("index");
        boolRemote = bundle.getBoolean("remote", false);

        mContext.startService(intentStartMusicPlayerService);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(DEBUG_LOG_TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(DEBUG_LOG_TAG, "onPause");
        // Read here so the next additionalOnMusicPlayerBind can tell returning from a pause apart
        // from a first entry.
        isPause = mMusicPlayer.isPaused();
    }

    @Override
    protected void onDestroy() {
        Intent intentStartMusicPlayerService = new Intent(mContext, MusicPlayer.class);
        // Stops the player along with the screen so playback does not outlive it, unless another
        // client still binds the service.
        mContext.stopService(intentStartMusicPlayerService);
        super.onDestroy();
        Log.d(DEBUG_LOG_TAG, "onDestroy");
    }

    /**
     * Returns the shared album from CommonResource, which may be null. Its callers check for null
     * before passing it to the player.
     */
    private WiStreamMusicAlbum prepareAlbum() {
        WiStreamMusicAlbum album;
        if (boolRemote) {
            album = CommonResource.getRemoteMusicAlbum();
        } else {
            album = CommonResource.getLocalMusicAlbum();
        }
        return album;
    }

    @Override
    public void assignUiComponents() {
        mSongProgressTextView = (TextView) findViewById(R.id.obnonor_music_player_song_progress);
        mSongDurationTextView = (TextView) findViewById(R.id.obnonor_music_player_song_duration);
        mSongProgressSeekBar = (SeekBar) findViewById(R.id.obnonor_music_player_song_progress_bar);
        mSongNameTextView = (TextView) findViewById(R.id.obnonor_music_player_song_name);
        mPlayOrPauseButton = (Button) findViewById(R.id.obnonor_music_player_play_or_pause);
        mPreviousSongButton = (Button) findViewById(R.id.obnonor_music_player_previous_song);
        mNextSongButton = (Button) findViewById(R.id.obnonor_music_player_next_song);

        // This layout has no views for the album number, loop mode, random mode, album name or
        // volume, so these fields are left null.
        mSongSnOfAlbumTextView = null;
        mLoopModeImageButton = null;
        mRandomModeImageButton = null;
        mAlbumNameTextView = null;
        mVolumeSeekBar = null;

        // The player_stop drawable serves as the icon for the pause state.
        mIconPlay = R.drawable.player_play;
        mIconPause = R.drawable.player_stop;

        mSetLoopAlbumMessage = "Loop Album";
        mSetLoopSongMessage = "Loop Single Song";
        mSetLoopNoMessage = "Loop Once";
        mSetRandomMessage = "Random On";
        mSetRandomNoMessage = "Random Off";
    }

    @Override
    public void additionalOnMusicPlayerStartPrepare() {
    }

    @Override
    public void additionalOnMusicPlayerStopPrepare() {
    }

    /*
     * 当音乐状态改变时调用的函数, 用于添加自定的行为
     */
    @Override
    public void additionalOnMusicPlayerStatusChanged() {
        // 如果播放器已经停止, 那么关闭视图
        if (!mMusicPlayer.hasNextSong() && mMusicPlayer.isComplete()) {
            this.finish();
        }
    }

    @Override
    public String formatPlayTime(int time) {
        // format(Object) treats a Number as milliseconds. For example, 65000 gives "01:05".
        return mTimeFormatter.format(time);
    }

    @Override
    public void additionalOnMusicPlayerBind() {
        // Example: the user pauses, leaves, then returns. onPause set isPause to true, and the
        // player is not playing, so only mAlbum is updated and the paused song is left in place.
        MusicAlbum currentAlbum = prepareAlbum();
        if (mMusicPlayer != null) {
            // While the player is playing, it is switched to this album only when it has no album
            // or when the two album names compare unequal with !=.
            if (mMusicPlayer.isPlaying()) {
                if (currentAlbum != null) {
                    if (mMusicPlayer.getAlbum() == null || mMusicPlayer.getAlbum().getName() != mAlbum.getName()) {
                        mMusicPlayer.setAlbumAndSong(currentAlbum, index);
                    }
                }
            } else {
                // Not playing: mAlbum always follows the chosen album, but the player receives it
                // only on a first entry, when isPause is false.
                mAlbum = currentAlbum;
                if (!isPause) { // 首次進入
                    if (currentAlbum != null) {
                        mMusicPlayer.setAlbumAndSong(currentAlbum, index);
                    }
                }
            }
        }
    }

    @Override
    public void additionalOnMusicPlayerUnbind() {
    }

    @Override
    public void additionalOnMusicPlayerError() {
        // Reports a player failure with a long toast and leaves the screen open.
        Toast.makeText(mContext, R.string._music_player_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
