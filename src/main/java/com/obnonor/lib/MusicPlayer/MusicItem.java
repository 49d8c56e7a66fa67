package com.obnonor.lib.MusicPlayer;

public interface MusicItem {
	public String getName();

	/**
	 * A local absolute path or an http:// URL.
	 */
	public String getPath();
}
