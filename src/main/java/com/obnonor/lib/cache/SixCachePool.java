package com.obnonor.lib.cache;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Size-limited cache that evicts its least recently used entries once the
 * pool grows beyond its size.
 */
public class SixCachePool<T> {
    /**
     * Upper limit on entries dropped in one clean-up once the pool exceeds its size.
     */
    private static final int PREDEFINED_KILL_UNIT = 10;

    final int poolSize;

    volatile HashMap<String, T> mPool = new HashMap<String, T>();
    volatile ArrayList<String> ageList = new ArrayList<String>();

    public SixCachePool(int maxSize) {
        poolSize = maxSize;
    }

    public synchronized boolean contains(String id) {
        return mPool.get(id) != null;
    }

    /**
     * Marks the id youngest even when it has no entry, so the age list can hold ids that map to
     * nothing.
     */
    public synchronized T get(String id) {
        setYoungest(id);
        return mPool.get(id);
    }

    public synchronized void add(String id, T data) {
        mPool.put(id, data);
        setYoungest(id);
        if (mPool.size() > poolSize) {
            // drop the oldest ids, skipping those that no longer map to an entry
            for (int i = 0; i < PREDEFINED_KILL_UNIT && !ageList.isEmpty(); i++) {
                // Keeps popping the oldest ids until one really removes an entry, so stale ids do
                // not count. For example, with poolSize 100, the 101st add drops up to 10 entries,
                // leaving 91.
                for (T removedItem = null; removedItem == null && !ageList.isEmpty();) {
                    removedItem = mPool.remove(ageList.remove(0));
                }
            }
            Log.d("Pool Clean", Integer.toString(mPool.size()) + ", " + Integer.toString(ageList.size()));
            System.gc();
        }
    }

    private synchronized void setYoungest(String id) {
        ageList.remove(id);
        ageList.add(id);
    }
}
