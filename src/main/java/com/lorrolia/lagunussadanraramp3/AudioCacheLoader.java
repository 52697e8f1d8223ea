/*
 * Loads a saved cache map from the app's private file named in the request, on the worker thread,
 * and registers it with AudioCacheService under that file name. Each outcome goes out as a
 * broadcast: LOADED, CANCELLED when the service was stopped during the read, FILE_NOT_FOUND, or
 * ERROR for any other read failure.
 */
package com.lorrolia.lagunussadanraramp3;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file EXTRA_FILENAME and registers its map under that name.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    public AudioCacheLoader() {
        // Passes false, so the base never calls startForeground for this worker.
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // A new map sized like the service's default, with no delete listener, so nothing hears of
        // items evicted while reading.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            map.read(this, filename);
            // Checked only after the whole read, so a stop during it still costs the full read but
            // registers nothing.
            if (cancelled)
                broadcast("CANCELLED", intent);
            else {
                AudioCacheService.registerMap(filename, map);
                broadcast("LOADED", intent);
            }
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            broadcast("ERROR", intent);
        }
    }
}
