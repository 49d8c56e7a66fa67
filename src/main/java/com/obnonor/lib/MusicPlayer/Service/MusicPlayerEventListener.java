package com.obnonor.lib.MusicPlayer.Service;

/**
 * Events of the MusicPlayer service, all called on the main thread.
 */
public interface MusicPlayerEventListener {
	public void onMusicPlayerStatusChanged();

	public void onMusicPlayerStartPrepare();

	public void onMusicPlayerStopPrepare();

	public void onMusicPlayerError();
}
