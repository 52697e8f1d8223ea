/*
 * Marks one key as downloaded in a cache file, using the map already registered for that file or
 * else reading the file into a new map, then writes the whole map back. It runs in the foreground
 * and broadcasts SAVED, CANCELLED when stopped before the change, or ERROR when reading or writing
 * fails.
 */
package com.lorrolia.lagunussadanraramp3;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records in the cache file EXTRA_AUDIO_CACHE_FILENAME, which is not the selected one, that
 * EXTRA_KEY is downloaded to EXTRA_PATH.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        try {
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // A map read here is never registered, so it lives only for this update; a missing
                // file throws FileNotFoundException and ends as ERROR.
                map.read(this, filename);
            }
            // Checked only after the load, so a stop during the read still skips both the change
            // and the write.
            if (cancelled)
                broadcast("CANCELLED", intent);
            else {
                // Only the last part of EXTRA_PATH is kept, because the map rebuilds full paths
                // from its own directory; a path ending in /Music/abc stores abc.
                map.setFileName(key, new File(intent.getStringExtra(AudioCacheService.EXTRA_PATH)).getName());
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(this, filename);
                broadcast("SAVED", intent);
            }
        } catch (IOException e) {
            broadcast("ERROR", intent);
        }
    }
}
