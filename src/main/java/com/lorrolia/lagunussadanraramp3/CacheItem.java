/*
 * Holds one cache item's plain mutable fields; AudioCacheMap reads and writes them under its own
 * lock.
 */
package com.lorrolia.lagunussadanraramp3;

/**
 * What the cache knows of one URI: its local file name, whether it is downloaded, its progress
 * and its status.
 */
public class CacheItem {

    /**
     * AudioCacheMap.write stores these by name, so renaming a constant breaks reading older files.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public boolean downloaded;
    public int progress;
    public Status status = Status.READY;

    /**
     * Each call makes a new instance, so changing the result never reaches a map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
