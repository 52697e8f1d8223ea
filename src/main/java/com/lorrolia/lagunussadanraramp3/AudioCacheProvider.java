/*
 * Declares the callback through which a cache reports each item's status change;
 * AudioCacheMap.setStatus is where it is called.
 */
package com.lorrolia.lagunussadanraramp3;

/**
 * What an audio cache offers to the rest of the app: its status changes, item by item.
 */
public interface AudioCacheProvider {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
