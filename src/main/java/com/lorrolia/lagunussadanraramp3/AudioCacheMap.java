/*
 * Keeps one CacheItem per URI in an access-ordered LinkedHashMap whose removeEldestEntry evicts
 * past the size limit given at construction and tells the delete listener. Setters go through
 * item(), which creates a missing entry, while getters hand back a fresh default item without
 * adding one. setStatus also reports to the status listener. write and read move the whole map to
 * and from a private app file in one fixed binary layout, and merge folds another map in.
 */
package com.lorrolia.lagunussadanraramp3;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's items keyed by URI, least recently used first. Past maxSize the eldest item is
 * dropped, and its downloaded file is deleted with it. Saver, loader and updater use it from
 * their own threads, so every access holds its lock.
 */
public class AudioCacheMap {

    /**
     * Told after a delete was tried for an evicted downloaded item; toPath is the full path and
     * deleted is what File.delete returned.
     */
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * A map of size zero: any item put into it is evicted at once, since size 1 already exceeds 0,
     * so it always stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Set by callers after construction; setStatus calls it on the calling thread while this map's
     * lock is held.
     */
    public AudioCacheProvider.StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * Access-ordered through the third constructor argument: get and put both move a key to the
     * end, so iteration starts with the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener listener) {
        deleteListener = listener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after every insertion; with maxSize 2, putting a third
                // key makes size 3, so the eldest is removed.
                if (size() <= maxSize)
                    return false;
                // Only downloaded items own a file, so an item never downloaded is dropped without
                // touching the disk.
                if (eldest.getValue().downloaded) {
                    File file = new File(getDirectory(), eldest.getValue().fileName);
                    boolean deleted = file.delete();
                    if (deleteListener != null)
                        deleteListener.onDeleted(eldest.getKey(), file.getPath(), deleted);
                }
                return true;
            }
        };
    }

    /**
     * The item of that key, created when there is none.
     */
    private CacheItem item(String key) {
        // Only synchronized methods call this, so it runs under the lock; the get marks an
        // existing key as used, and the put of a new key may evict the eldest.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Never returns null and never adds an item: a missing key yields a fresh default whose
     * changes are kept nowhere. An existing key's lookup still counts as a use in the LRU order.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /**
     * The item is updated before the listener runs, so a listener that reads the map back sees the
     * new status.
     */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        // Progress is set first, so by the time setStatus tells the listener the item already
        // holds the new progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * Not synchronized itself; the lock is taken only inside getFileName, and the directory comes
     * from getDirectory.
     */
    public String getPath(String key) {
        return new File(getDirectory(), getFileName(key)).getPath();
    }

    /**
     * Downloaded audio goes to the public music folder of external storage.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * The same URI always gets the same name, and distinct URIs distinct ones.
     */
    public String createFileName(String uri) {
        // A name-based (version 3, MD5) UUID of the URI's bytes in the platform's default charset,
        // so the name does not change between runs.
        return UUID.nameUUIDFromBytes(uri.getBytes()).toString();
    }

    /**
     * Takes in the other map's items; on a key both hold, the other's item wins.
     */
    public synchronized void merge(AudioCacheMap other) {
        // putAll goes through put, so each merged key becomes most recently used in other's
        // iteration order, and passing maxSize evicts and deletes files as usual. Only this map's
        // lock is held, not other's.
        items.putAll(other.items);
    }

    /**
     * Writes the app's private file of that name: the count of items, then each key and item,
     * least recently used first.
     */
    public synchronized void write(Context context, String filename) throws IOException {
        // try-with-resources closes the stream, flushing the buffer, even when a write throws;
        // MODE_PRIVATE replaces any earlier content of the file.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            // Iterating the entry set does not count as access, so writing leaves the LRU order
            // unchanged.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Per item: key, file name, downloaded flag, progress, status name; read must take
                // them in exactly this order.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.downloaded);
                out.writeInt(item.progress);
                // Statuses are stored by enum name, so renaming a Status constant makes read's
                // valueOf fail on older files.
                out.writeUTF(item.status.name());
            }
        }
    }

    /**
     * Adds the items that write wrote to the app's private file of that name.
     */
    public synchronized void read(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)))) {
            // The count written first drives the loop; zero or a negative count reads no items. A
            // truncated file throws EOFException, and items read before it stay in the map.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
                // valueOf throws IllegalArgumentException, not IOException, for a name that is no
                // longer a Status constant.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                // Put in file order, so the restored access order matches the written one; an
                // existing key is replaced, and past maxSize the eldest are evicted as anywhere
                // else.
                items.put(key, item);
            }
        }
    }
}
