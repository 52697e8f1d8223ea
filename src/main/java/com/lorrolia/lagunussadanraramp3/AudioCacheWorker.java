/*
 * Runs each request on IntentService's worker thread, optionally in the foreground, and lets work
 * end early through the cancelled flag that onDestroy raises. Subclasses check cancelled between
 * steps and report every outcome through broadcast, which copies the request's extras so receivers
 * can tell which file or URI a result belongs to.
 */
package com.lorrolia.lagunussadanraramp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that do AudioCacheService's work off the main thread. Each tells its
 * results as local broadcasts named "<its class name>.broadcast.<result>", which carry back the
 * request's extras.
 */
abstract class AudioCacheWorker extends IntentService {

    private static final int FOREGROUND_NOTIFICATION = 1;

    /**
     * Fixed per subclass: the saver and updater pass true, the loader and downloader false.
     */
    private final boolean foreground;

    /**
     * Set once the service is stopped: work still running then ends as CANCELLED.
     */
    volatile boolean cancelled;

    AudioCacheWorker(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must go to the foreground at once.
        if (foreground)
            startForeground(FOREGROUND_NOTIFICATION, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Raised before super.onDestroy so a thread still inside onHandleIntent sees it at its
        // next check; volatile makes the write visible across threads.
        cancelled = true;
        super.onDestroy();
    }

    final void broadcast(String result, Intent extras) {
        // getClass gives the subclass, so a FileDownloader error is sent as
        // com.lorrolia.lagunussadanraramp3.FileDownloader.broadcast.ERROR.
        Intent intent = new Intent(getClass().getName() + ".broadcast." + result);
        // Every category of an intent must appear in a filter for it to match, so receivers have
        // to add CATEGORY_DEFAULT to their filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
