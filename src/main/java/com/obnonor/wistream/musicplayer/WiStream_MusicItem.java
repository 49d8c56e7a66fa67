/*
 * Pairs a track's display name with its path, both set once in the constructor and returned
 * unchanged to the music player library.
 */
package com.obnonor.wistream.musicplayer;

import com.obnonor.lib.MusicPlayer.MusicItem;

public class WiStream_MusicItem implements MusicItem {

    private String mName;
    private String mPath;

    public WiStream_MusicItem(String name, String path) {
        mName = name;
        mPath = path;
    }

    @Override
    public String getName(){
        return mName;
    }

    @Override
    public String getPath() {
        return mPath;
    }
}
