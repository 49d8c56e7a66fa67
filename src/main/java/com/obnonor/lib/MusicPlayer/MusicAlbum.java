package com.obnonor.lib.MusicPlayer;

/**
 * A named list of songs, numbered from 0.
 */
public interface MusicAlbum {
	public String getName();

	public MusicItem getMusicItem(int songSn);

	public int getMusicItemCount();
}
