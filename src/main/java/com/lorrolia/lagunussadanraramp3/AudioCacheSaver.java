/*
 * Saves the map AudioCacheService has registered under the requested file name, running in the
 * foreground while it writes. It broadcasts ERROR when no map is registered or the write fails,
 * CANCELLED when the service was stopped before writing began, and SAVED otherwise.
 */
package com.lorrolia.lagunussadanraramp3;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // No map is read from disk here, so only a registered map can be saved.
        if (map == null)
            broadcast("ERROR", intent);
        else if (cancelled)
            broadcast("CANCELLED", intent);
        else try {
            map.write(this, filename);
            broadcast("SAVED", intent);
        } catch (IOException e) {
            broadcast("ERROR", intent);
        }
    }
}
