package com.obnonor.lib.cache;

import java.util.ArrayList;

/**
 * Size-limited list of ids, the keys-only sibling of SixCachePool. Once it grows beyond its size
 * the oldest ids are dropped.
 */
public class SixCacheList {
    final int listSize;

    volatile ArrayList<String> ageList = new ArrayList<String>();

    public SixCacheList(int size) {
        listSize = size;
    }

    public synchronized boolean contains(String id) {
        return ageList.contains(id);
    }

    /**
     * Adding an id already listed makes it the youngest again.
     */
    public synchronized void add(String id) {
        ageList.remove(id);
        ageList.add(id);
        while (ageList.size() > listSize) {
            ageList.remove(0);
        }
    }
}
