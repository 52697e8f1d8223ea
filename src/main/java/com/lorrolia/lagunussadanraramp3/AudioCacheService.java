/*
 * Runs an Android service that keeps a map of cached audio for the selected cache file and
 * coordinates separate downloader, saver, loader and updater services through local broadcasts.
 * Requests arrive as onStartCommand actions or as direct calls through the binder. Each download
 * started here moves the service to the foreground and raises a counter. When finish events bring
 * the counter back to zero, the current map is saved if it changed and the foreground notification
 * is removed. Saves and loads are tracked by the name of the file in progress, and a load of a
 * file that is still being saved waits in pendingFile. Maps are also kept in a static table by
 * file name, and status changes are timestamped and rebroadcast.
 */
package com.lorrolia.lagunussadanraramp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LocalBroadcastManager delivers to registered receivers on the main thread, the same thread
 * onStartCommand runs on, so the receivers and request methods below all read and write these
 * plain fields from that one thread.
 */
public class AudioCacheService extends Service implements AudioCacheProvider {

    /**
     * Name of the private SharedPreferences file that markNotFound writes to.
     */
    private static final String PREFS_KEY = "AudioCacheService" ;
    /**
     * Prefix joined to a cache file name to form the boolean preference key set by markNotFound.
     */
    private static final String NOT_FOUND_KEY = "notfound_" ;
    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Static, so it is shared by every instance in the process and outlives onDestroy. It is
     * created lazily by registerMap, and an entry is dropped when its file is merged into another
     * one and deleted.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    private NotificationManager notificationManager;

    /**
     * Each of the four receivers is registered once in onCreate and unregistered in onDestroy. A
     * null value means it is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager broadcaster;


    /**
     * Created on first use and then reused, so text and progress set on it carry over into the
     * next build unless they are set again.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the file whose save is running, or "" when there is none. startSaver drops a second
     * save of the same name, and saver results for any other name are ignored.
     */
    private String savingFile;
    /**
     * Name of the file whose load is running, or "" when there is none. Loader cancel and error
     * results only count when they match it.
     */
    private String loadingFile;

    /**
     * Name of the selected cache file. Downloads are tagged with it, and the downloader receiver
     * compares incoming tags with it to decide whether an event belongs to the selected cache.
     */
    String currentFile = "";

    /**
     * A load that was requested while the same file was being saved. It is started as soon as the
     * saver reports any outcome for that file.
     */
    private String pendingFile = "";

    /**
     * URIs this service has started or has seen reported as downloading. The set is put back to
     * null whenever it becomes empty, so null and empty mean the same thing.
     */
    private Set<String> downloadingFiles;
    /**
     * Number of showForeground calls not yet matched by a finish event. It is clamped at zero, so
     * an extra finish event cannot push it negative.
     */
    private int activeDownloads = 0;

    /**
     * Times in milliseconds. lastChangeTime is stamped on each status change or merge.
     * lastSaveTime takes the value of saveStartTime only after a successful save, and
     * saveStartTime is stamped when a save starts.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Optional second listener, set by setStatusListener. It is told about each status change
     * after the local broadcast has been sent.
     */
    private AudioCacheProvider.StatusListener externalListener;

    /**
     * Given to every map this service creates or adopts. Each deletion reported by a map becomes a
     * DELETED broadcast, or an ERROR broadcast carrying a text built from the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean deleted) {
            if (!deleted)
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file,toPath));
            else
                broadcastDeleted(fromUri, toPath);
        }
    };
    /**
     * Set up when the instance is constructed. onCreate rebuilds it if it is null or the shared
     * EMPTY map.
     */
    AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    final static int getDefaultCacheSize() { return DEFAULT_CACHE_SIZE; }

    /**
     * Attached to the selected map. Stamping lastChangeTime makes hasPendingChanges true until a
     * save that started after this change succeeds.
     */
    private AudioCacheProvider.StatusListener statusListener = new AudioCacheProvider.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key,status);
            if (externalListener != null)
                externalListener.onStatusChanged(key,status);
        }
    };

    /**
     * The status is sent as its enum name, so receivers get a String under EXTRA_STATUS and the
     * item key under EXTRA_FILE.
     */
    void broadcastStatus(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(AUDIO_CACHE_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,status.name());
        intent.putExtra(EXTRA_FILE,key);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        // Notifications on Android O and later need a channel. Creating a channel with an id that
        // already exists does not reset the user's settings for it, so running this on every
        // create is harmless. The channel is low importance, hidden on the lock screen, with no
        // badge, lights or vibration.
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Attaches the status listener so that changes to the selected map are timestamped and
        // broadcast.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        cache.statusListener = statusListener;
        // Each receiver is built and registered only when its field is null, so the same receiver
        // is never registered twice.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter(DOWNLOADER_DOWNLOADED);
            downloaderFilter.addAction(DOWNLOADER_DOWNLOADING);
            downloaderFilter.addAction(DOWNLOADER_PROGRESS);
            downloaderFilter.addAction(DOWNLOADER_CANCELLED);
            downloaderFilter.addAction(DOWNLOADER_ERROR);
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver==null) {
            IntentFilter saverFilter = new IntentFilter(SAVER_SAVED);
            saverFilter.addAction(SAVER_CANCELLED);
            saverFilter.addAction(SAVER_ERROR);
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, saverFilter);
                // No save is considered running once the saver receiver is in place.
                savingFile = "";
            }
        }
        if (loaderReceiver==null) {
            IntentFilter loaderFilter = new IntentFilter(LOADER_LOADED);
            loaderFilter.addAction(LOADER_FILE_NOT_FOUND);
            loaderFilter.addAction(LOADER_CANCELLED);
            loaderFilter.addAction(LOADER_ERROR);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver==null) {
            IntentFilter updaterFilter = new IntentFilter(UPDATER_SAVED);
            updaterFilter.addAction(UPDATER_CANCELLED);
            updaterFilter.addAction(UPDATER_ERROR);
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcaster.registerReceiver(updaterReceiver, updaterFilter);
        }
    }
    /*
    Broadcast receiver for AudioCacheUpdater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles results from the updater, which FileDownloaderReceiver starts for downloads
            // tagged with a cache file other than the selected one.
            String action = intent.getAction();
            if (UPDATER_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key!=null && key.length()>0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
                    // Autoplay is fired before the bookkeeping. A PendingIntent that was cancelled
                    // by its creator is skipped without notice.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent!=null)
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                    }
                    // Only a key in downloadingFiles counts as one of this service's own
                    // downloads, so only then is the counter lowered. Any other key is only
                    // rebroadcast.
                    if (isDownloading(key)) {
                        if (downloadingFiles!=null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty())
                                downloadingFiles = null;
                        }
                        broadcastDownloaded(key,path);
                        // Example: with two downloads running the counter is 2. The first finish
                        // takes it to 1 and does nothing more. The second takes it to 0, which
                        // saves the current map if it changed and removes the foreground
                        // notification.
                        if (--activeDownloads<=0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key,path);
                    }
                }
            } else if (UPDATER_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                // Cancel and error results send no broadcast here. They only release this
                // service's own downloads and lower the counter in the same way.
                if (key!=null && key.length()>0 && isDownloading(key)) {
                    if (downloadingFiles!=null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty())
                            downloadingFiles = null;
                    }
                    if (--activeDownloads<=0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            } else if (UPDATER_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key!=null && key.length()>0 && isDownloading(key)) {
                    if (downloadingFiles!=null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty())
                            downloadingFiles = null;
                    }
                    if (--activeDownloads<=0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /*
    Broadcast receiver for AudioCacheSaver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every result is matched against savingFile, so results for other names, or results
            // arriving after onDestroy cleared it, change nothing.
            String action = intent.getAction();
            if (SAVER_SAVED .equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename!=null && filename.equals(savingFile)) {
                    // Only a successful save moves lastSaveTime forward, to the time the save
                    // started, so a change made while it ran stays pending. After a cancel or error
                    // the changes stay pending and will be written again by the next saveCurrent.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    // The save for this name has ended, so a load deferred by startLoader can run
                    // now.
                    if (pendingFile!=null && pendingFile.length()>0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if (SAVER_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename!=null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    // A cancelled save does not move lastSaveTime, so the changes stay pending.
                    savingFile = "";
                    if (pendingFile!=null && pendingFile.length()>0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if (SAVER_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename!=null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile!=null && pendingFile.length()>0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }
    /*
    Broadcast receiver for AudioCacheLoader
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded file is handled in one of three ways. It is merged into the selected cache
            // and then deleted, or it is selected because it is the current file, or it only
            // clears loadingFile.
            String action = intent.getAction();
            if (LOADER_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename!=null && filename.length()>0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false);
                    // Merging absorbs another cache file into the current one. A file equal to
                    // currentFile is excluded, because its own file would be deleted after the
                    // merge.
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            // load cache from this file
                            AudioCacheMap map = getMap(filename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                if (map != cache && cache != null)
                                    map.merge(cache);
                                cache = map;
                                registerMap(currentFile, cache);
                                // remove that file
                                File fileToDelete = getFileStreamPath(filename);
                                String path = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists())
                                    new FileDeleteTask(new FileDeleteTask.Listener() {
                                        @Override
                                        public void onFinished(boolean result) {
                                            // result is ignored
                                        }
                                    }).execute(path);
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);
                                merged = true;
                            }
                        }
                        // Stamping lastChangeTime makes the merged result count as pending, so the
                        // next saveCurrent writes it.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename != null && filename.equals(currentFile)) {
                        // select it, if newly loaded file is also the selected one
                        selectCache(filename, true);
                        if (filename.equals(pendingFile))
                            pendingFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            } else if (LOADER_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename!=null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if (LOADER_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge load a missing file is only recorded in preferences. For a normal
                // load it is an error, but only when it matches the file being loaded.
                // markNotFound ignores a null or empty name.
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false);
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, filename);
                else
                    if (filename!=null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
            } else if (LOADER_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false);
                // Errors during merge loads are ignored.
                if (!mergeAndDelete && filename!=null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }
    /*
    Broadcast receiver for FileDownloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An event counts as the selected cache's when it carries the current file name as its
            // tag, or when its URI is already in the current map.
            boolean autocache = false;
            String autocacheFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            if (autocacheFile!=null && autocacheFile.equals(currentFile))
                autocache = true;
            if (DOWNLOADER_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri!=null && fromUri.length()>0 && ( autocache || cache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // markDownloading lets the later finish event for this URI lower the counter.
                    cache.setStatus(fromUri,CacheItem.Status.DOWNLOADING);
                    markDownloading(fromUri);
                    broadcastDownloading(fromUri,toPath);
                }
            } else if (DOWNLOADER_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri!=null && fromUri.length()>0) {
                    if (autocache || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setDownloaded(fromUri,true);
                        cache.setStatus(fromUri,CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent!=null)
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                        }
                        // This is worked out before the URI is removed from downloadingFiles,
                        // because isDownloading would be false after the removal.
                        boolean update = autocache || isDownloading(fromUri);
                        // remove from downloading list
                        if (downloadingFiles!=null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty())
                                downloadingFiles = null;
                        }
                        broadcastDownloaded(fromUri,toPath);
                        if (update)
                            if (--activeDownloads<=0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                    }
                    // downloaded for another cache file: let the updater store it there
                    if (!autocache) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (autocacheFile!=null && !autocacheFile.isEmpty() && fromUri!=null &&
                                !fromUri.isEmpty() && toPath!=null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                    UPDATER_SET_DOWNLOADED,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            // All original extras are copied, so autoplay settings reach the
                            // updater. The three puts after the copy override any extras of the
                            // same name.
                            if (intent!=null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, autocacheFile);
                            updaterIntent.putExtra(EXTRA_KEY, fromUri);
                            updaterIntent.putExtra(EXTRA_PATH, toPath);
                            // On Android O and later a background service has to be started as a
                            // foreground service. ContextCompat uses a plain startService on older
                            // versions.
                            ContextCompat.startForegroundService(AudioCacheService.this,updaterIntent);
                        }
                    }
                }
            } else if (DOWNLOADER_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri!=null && fromUri.length()>0 && ( autocache || cache.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES,0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES,0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String filename;
                    // The file name is the text after the last '/', or failing that the last '\\'.
                    // Example: "/music/a/song.mp3" gives "song.mp3", and a path with neither gives
                    // the whole path.
                    if (toPath!=null) {
                        int i = toPath.lastIndexOf('/');
                        if (i<0)
                            i = toPath.lastIndexOf('\\');
                        if (i<0)
                            filename = toPath;
                        else
                            filename = toPath.substring(i+1);
                    } else
                        filename = "";
                    // The byte counts are cast to int for setProgress. Using the foreground
                    // notification id updates that notification in place.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes,(int)progressBytes,false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification,notification);
                }
            } else if (DOWNLOADER_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri!=null && fromUri.length()>0 && ( autocache || cache.hasItem(fromUri))) {
                    // A cancel sends no broadcast of its own. The status change reaches listeners
                    // through the map.
                    cache.setStatus(fromUri,CacheItem.Status.CANCELLED);
                    if (autocache || isDownloading(fromUri)) {
                        // remove from downloading list
                        if (downloadingFiles!=null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty())
                                downloadingFiles = null;
                        }
                        if (--activeDownloads<=0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if (DOWNLOADER_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri!=null && fromUri.length()>0 && ( autocache || cache.hasItem(fromUri))) {
                    cache.setStatus(fromUri,CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A message from the downloader is sent together with the URI. Without one, a
                    // generic error with an empty file is sent.
                    if (errorMessage!=null && errorMessage.length()>0)
                        broadcastErrorMessage(fromUri, errorMessage);
                    else
                        broadcastError();
                    if (autocache  ||isDownloading(fromUri)) {
                        // remove from downloading list
                        if (downloadingFiles!=null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty())
                                downloadingFiles = null;
                        }
                        if (--activeDownloads<=0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Actions sent to this service and broadcasts it sends share this prefix. onStartCommand
     * matches the action names with equals.
     */
    private static final String PKG = "com.lorrolia.lagunussadanraramp3.AudioCache.";
    private static final String EXTRA_PKG = "com.lorrolia.lagunussadanraramp3.";

    public static final String ACTION_START         = PKG + "action." + "START";
    public static final String ACTION_DOWNLOAD      = PKG + "action." + "DOWNLOAD";
    public static final String ACTION_SAVE_CACHE    = PKG + "action." + "SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE    = PKG + "action." + "LOAD_CACHE";
    public static final String ACTION_SET_ITEM      = PKG + "action." + "SET_ITEM";
    public static final String ACTION_DELETE        = PKG + "action." + "DELETE";

    public static final String BROADCAST_DOWNLOADED         = PKG + "broadcast." + "DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE   = PKG + "broadcast." + "ALREADY_IN_CACHE";
    public static final String BROADCAST_LOADED             = PKG + "broadcast." + "LOADED";
    public static final String BROADCAST_DOWNLOADING        = PKG + "broadcast." + "DOWNLOADING";
    public static final String BROADCAST_SAVED              = PKG + "broadcast." + "SAVED";
    public static final String BROADCAST_CANCELLED          = PKG + "broadcast." + "CANCELLED";
    public static final String BROADCAST_DELETED            = PKG + "broadcast." + "DELETED";
    public static final String BROADCAST_ERROR              = PKG + "broadcast." + "ERROR";
    public static final String AUDIO_CACHE_STATUS_CHANGE    = PKG + "broadcast." + "STATUS_CHANGE";

    public static final String EXTRA_FILENAME               = EXTRA_PKG + "extra." + "FILENAME";
    public static final String EXTRA_FILE                   = EXTRA_PKG + "extra." + "FILE";
    public static final String EXTRA_AUTOPLAY               = EXTRA_PKG + "extra." + "AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT        = EXTRA_PKG + "extra." + "AUTOPLAY_INTENT";
    public static final String EXTRA_FROM_URI               = EXTRA_PKG + "extra." + "FROM_URI";
    public static final String EXTRA_TO_PATH                = EXTRA_PKG + "extra." + "TO_PATH";
    public static final String EXTRA_OVERWRITE              = EXTRA_PKG + "extra." + "OVERWRITE";
    public static final String EXTRA_ONLY_IF_CHANGED        = EXTRA_PKG + "extra." + "ONLY_IF_CHANGED";
    public static final String EXTRA_STATUS                 = EXTRA_PKG + "extra." + "STATUS";
    public static final String EXTRA_ERROR_MESSAGE          = EXTRA_PKG + "extra." + "ERROR_MESSAGE";

    public static final String EXTRA_AUDIO_CACHE_FILENAME   = EXTRA_PKG + "extra." + "AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY                    = EXTRA_PKG + "extra." + "KEY";
    public static final String EXTRA_PATH                   = EXTRA_PKG + "extra." + "PATH";

    public static final String EXTRA_ACCEPT_HEADER          = EXTRA_PKG + "extra." + "ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PKG + "extra." + "UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_TIMESTAMP              = EXTRA_PKG + "extra." + "TIMESTAMP";

    private static final String EXTRA_MERGE_AND_DELETE      = "com.lorrolia.lagunussadanraramp3.extra.MERGE_AND_DELETE";
    private static final String EXTRA_PROGRESS_BYTES        = "com.lorrolia.lagunussadanraramp3.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES           = "com.lorrolia.lagunussadanraramp3.extra.TOTAL_BYTES";

    /**
     * The receivers match only broadcasts whose action string is exactly one of these.
     */
    private static final String DOWNLOADER_DOWNLOADED   = "com.lorrolia.lagunussadanraramp3.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING  = "com.lorrolia.lagunussadanraramp3.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS     = "com.lorrolia.lagunussadanraramp3.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_CANCELLED    = "com.lorrolia.lagunussadanraramp3.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR        = "com.lorrolia.lagunussadanraramp3.FileDownloader.broadcast.ERROR";

    private static final String SAVER_SAVED             = "com.lorrolia.lagunussadanraramp3.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED         = "com.lorrolia.lagunussadanraramp3.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR             = "com.lorrolia.lagunussadanraramp3.AudioCacheSaver.broadcast.ERROR";

    private static final String LOADER_LOADED           = "com.lorrolia.lagunussadanraramp3.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND   = "com.lorrolia.lagunussadanraramp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED        = "com.lorrolia.lagunussadanraramp3.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR            = "com.lorrolia.lagunussadanraramp3.AudioCacheLoader.broadcast.ERROR";

    private static final String UPDATER_SAVED           = "com.lorrolia.lagunussadanraramp3.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED       = "com.lorrolia.lagunussadanraramp3.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR           = "com.lorrolia.lagunussadanraramp3.AudioCacheUpdater.broadcast.ERROR";
    private static final String UPDATER_SET_DOWNLOADED  = "com.lorrolia.lagunussadanraramp3.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Used both when the channel is created and when the notification builder is created, so the
     * two must stay the same.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_cache";

    /**
     * Each call must be matched by one finish event that lowers the counter. startForeground with
     * the same id replaces the notification already shown.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification,notification);
    }

    /**
     * Writes the selected map to currentFile only when a change is newer than the last successful
     * save. startSaver skips it when currentFile is empty.
     */
    private void saveCurrent() {
        if (hasPendingChanges())
        {
            startSaver(currentFile,cache);
        }
    }

    /**
     * Saves without checking for changes, so ACTION_SAVE_CACHE with onlyIfChanged false always
     * writes.
     */
    final void save(String filename) {
        startSaver(filename,cache);
    }

    /**
     * Refuses an empty name, a save of the same name that is already running, or a null map. The
     * intent carries only the name, so the map is first registered under it, which makes it
     * reachable through getMap.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length()==0)
            return;
        if (filename.equals(savingFile))
            return;
        if (map == null)
            return;
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        registerMap(filename,map);
        saverIntent.putExtra(EXTRA_FILENAME,filename);
        savingFile = filename;
        // Stamped before the saver starts, so a change made while the save runs is newer than
        // lastSaveTime after success and stays pending.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this,saverIntent);
    }

    /**
     * Example: while "a" is being saved, a request to load "a" only sets pendingFile to "a". The
     * SAVER_SAVED for "a" then calls this again and the load starts.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length()==0 )
            return;
        if (filename.equals(loadingFile))
            return;
        // A load of the file that is being saved waits for that save to end.
        if (filename.equals(savingFile)) {
            pendingFile = filename;
            return;
        }
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra(EXTRA_FILENAME,filename);
        loadingFile = filename;
        startService(loaderIntent);
        // A direct start also satisfies an earlier deferred request for the same file.
        if (filename.equals(pendingFile))
            pendingFile = "";
    }

    /**
     * A null map removes the entry, and an empty name is ignored. A later put for the same name
     * replaces the earlier map.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length()==0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null)
            if (map!=null)
                cacheMaps.put(filename,map);
            else
                cacheMaps.remove(filename);
    }

    /**
     * Returns null for an empty name, before any map is registered, or when no map is registered
     * under the name.
     */
    public static AudioCacheMap getMap(String filename) {
        AudioCacheMap result = null;
        if (filename == null || filename.length()==0)
            return result;
        if (cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * With no map registered under the name, a fresh empty map is selected, registered and loaded.
     * The LOADER_LOADED for that name calls this again with merge true and picks up whatever map
     * is then registered under it. The previous selection is not saved here.
     */
    final void selectCache(String filename, boolean merge) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cache.statusListener = statusListener;
            registerMap(filename,cache);
            startLoader(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (merge && cache != null && map != cache)
                map.merge(cache);
            cache = map;
        }
        currentFile = filename;
    }

    /**
     * A change counts as pending while the last status change is newer than the start of the last
     * successful save. For example, a change at 1000 ms and a save at 900 ms means true.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime>lastSaveTime;
    }

    /**
     * The set is created lazily. Adding a URI that is already there has no effect.
     */
    private void markDownloading(String fromUri) {
        if (downloadingFiles==null)
            downloadingFiles = new ArraySet<>();
        downloadingFiles.add(fromUri);
    }

    /**
     * False for a null URI or when no download is tracked.
     */
    final boolean isDownloading(String fromUri) {
        return downloadingFiles!=null && fromUri!=null && downloadingFiles.contains(fromUri);
    }

    /**
     * Starts a download without overwrite and without autoplay.
     */
    final public boolean download(String fromUri) {
        return startDownload(fromUri,false,false,null);
    }

    /**
     * The builder is ongoing and alerts only once, so repeated progress updates do not sound
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already downloading or already cached, or when a download has
     * been started. It returns false for a null cache, an empty URI or unavailable storage. A
     * repeated request for a URI in progress starts nothing and does not raise the counter.
     */
    final public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(fromUri))
            return true;
        if (cache==null || fromUri==null || fromUri.length()==0) {
            return false;
        }
        // if not ovrwritable, check if already exists
        if (!overwrite && cache.isDownloaded(fromUri)) {
            // check if file exists
            String pathInCache = cache.getPath(fromUri);
            boolean exists = new File(pathInCache).exists();
            if (exists) {
                cache.setStatus(fromUri,CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri,pathInCache);
                return true;
            }
        }
        if (!Storage.isAvailable())
            return false;
        // The status is set to QUEUED only after the storage check, so a refused request leaves
        // the status unchanged.
        cache.setStatus(fromUri,CacheItem.Status.QUEUED);
        File directory = new File(cache.getDirectory());
        directory.mkdirs();
        String filename = cache.createFileName(fromUri);
        cache.setFileName(fromUri,filename);
        String localPath = cache.getPath(fromUri);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI,fromUri);
        intent.putExtra(EXTRA_TO_PATH,localPath);
        intent.putExtra(EXTRA_ACCEPT_HEADER,"audio/*");
        intent.putExtra(EXTRA_AUTOPLAY,autoplay);
        // Tagging the request with currentFile lets the receivers attribute its events even if
        // another cache is selected by the time they arrive.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,currentFile);
        intent.putExtra(EXTRA_TIMESTAMP,System.currentTimeMillis());
        if (autoplayIntent!=null)
            intent.putExtra(EXTRA_AUTOPLAY_INTENT,autoplayIntent);
        intent.putExtra(EXTRA_OVERWRITE,overwrite);
        // Responses of type text/html are listed as unacceptable.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,unacceptableMimeTypes);
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // put service in foreground
        showForeground(notification);
        startService(intent);
        markDownloading(fromUri);
        return true;
    }

    /**
     * Returns false when there is nothing recorded as downloaded or storage is unavailable. An
     * empty path leaves the record unchanged and still returns true.
     */
    final public boolean deleteCache(final String key) {
        if (cache==null || key==null || key.length()==0)
            return false;
        if (!Storage.isAvailable())
            return false;
        if (!cache.isDownloaded(key))
            return false;
        // remove corresponding file (async)
        final String path = cache.getPath(key);
        // The callback may run after onDestroy has set cache to null, so it keeps this map.
        final AudioCacheMap map = cache;
        if (path!=null && path.length()>0) {
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.Listener() {
                    @Override
                    public void onFinished(boolean result) {
                        if (result) {
                            map.setDownloaded(key, false);
                            map.setStatus(key, CacheItem.Status.READY);
                            broadcastDeleted(key,path);
                        } else
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,path));
                    }
                }).execute(path);
            } else {
                // A file that is already gone is cleared at once, with no broadcast.
                cache.setDownloaded(key, false);
                cache.setStatus(key, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * Each accessor below checks for a null cache, so after onDestroy reads give defaults and
     * writes are skipped.
     */
    public final String getCacheDirectory() {
        return cache!=null ? cache.getDirectory() : "";
    }

    public final CacheItem getItem(String key) {
        return cache!=null ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean isStored(String key) { return cache!=null ? cache.hasItem(key) : false; }
    public final boolean contains(String key) { return cache!=null ? cache.isDownloaded(key) : false; }
    public final void setFlag(String key, boolean value) { if (cache!=null) cache.setDownloaded(key, value); }
    public final void setProgress2(String key, int value) {
        if (cache!=null)
            cache.setProgress(key, value);
    }
    public final void setStatus(String key, CacheItem.Status status) { if (cache!=null) cache.setStatus(key, status); }
    public final void setProgressStatus(String key, int value, CacheItem.Status status) {
        if (cache!=null) cache.setProgressAndStatus(key, value, status);
    }
    public final String getPath(String key) { return cache!=null ? cache.getPath(key) : ""; }
    public final String getFileName(String key) { return cache!=null ? cache.getFileName(key) : ""; }
    /**
     * Only one external listener is kept. A new one replaces the old one, and null removes it.
     */
    public final void setStatusListener(AudioCacheProvider.StatusListener listener) { externalListener = listener; }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results from work started from here on, including
        // the final save, are not received by this instance.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile lets the final saveCurrent start even if an earlier save of the
            // same file was still running.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        // Detaching the listeners stops maps that stay in the static table from calling back into
        // this destroyed service.
        if (cache!=null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM only make sure the service is created.
        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name falls back to the selected file. If no file is selected either,
            // startSaver ignores the request.
            if ((filename==null || filename.length()==0) && currentFile!=null && currentFile.length()>0)
                filename = currentFile;
            // When onlyIfChanged is set, the save is skipped unless a change is newer than the
            // last successful save.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED,false);
            if (!onlyIfChanged || hasPendingChanges())
                save(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename==null || filename.length()==0) && currentFile!=null && currentFile.length()>0)
                filename = currentFile;
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(uri,overwrite,autoplay,autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(uri);
        }
        // A service killed by the system is not restarted until the next start request.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned on each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    /**
     * Carries the source URI and the local path of a finished download.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,fromUri);
        intent.putExtra(EXTRA_TO_PATH,toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload in place of a download when the file is already in the cache.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,fromUri);
        intent.putExtra(EXTRA_TO_PATH,toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,fromUri);
        intent.putExtra(EXTRA_TO_PATH,toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,fromUri);
        intent.putExtra(EXTRA_TO_PATH,toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Shares its action with broadcastErrorMessage. An empty EXTRA_FILE and no message mark the
     * error as not tied to an item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE,"");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE,errorMessage);
        intent.putExtra(EXTRA_FILE,fromUri);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Static and given a context so it can run for any file name. apply writes the preference in
     * the background without blocking the caller.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename==null || filename.length()==0)
            return;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (preferences==null)
            return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor!=null) {
            editor.putBoolean(NOT_FOUND_KEY + filename, true);
            editor.apply();
        }
    }
}
