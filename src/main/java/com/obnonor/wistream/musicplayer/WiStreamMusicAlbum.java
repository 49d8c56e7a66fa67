/*
 * Holds a named list of music items, kept in the order they were added, so the music player
 * library can read a track by position and ask for the count. The list can be emptied and filled
 * again under the same name.
 */
package com.obnonor.wistream.musicplayer;

import com.obnonor.lib.MusicPlayer.MusicAlbum;
import com.obnonor.lib.MusicPlayer.MusicItem;

import java.util.ArrayList;

public class WiStreamMusicAlbum implements MusicAlbum {
    private String mName;
    private ArrayList<WiStream_MusicItem> mList;

    public WiStreamMusicAlbum(String name) {
        mName = name;
        mList = new ArrayList<WiStream_MusicItem>();
    }

    @Override
    public String getName(){
        return mName;
    }

    public void addItem(WiStream_MusicItem item) {
        mList.add(item);
    }

    @Override
    public MusicItem getMusicItem(int songSn) {
        // Positions start at 0 in the order items were added. An index outside 0..count-1 makes
        // ArrayList throw IndexOutOfBoundsException.
        return mList.get(songSn);
    }

    @Override
    public int getMusicItemCount() {
        return mList.size();
    }

    public void clearMusicItem(){
        mList.clear();
    }
}
