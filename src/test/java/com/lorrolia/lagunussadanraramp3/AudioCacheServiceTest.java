/*
 * Drives AudioCacheService under Robolectric against a local HTTP server on a free loopback port,
 * recording every local broadcast from the service and its workers. Robolectric does not run
 * started worker services, so run calls each one's onHandleIntent directly and then idles the main
 * looper to deliver what it sent. The tests cover binding, deleting, LRU eviction, downloading,
 * cancelling, refused content types, saving, loading, merging, and recording a download in a cache
 * file after the selection changed.
 */
package com.lorrolia.lagunussadanraramp3;

import static com.lorrolia.lagunussadanraramp3.AudioCacheService.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Used only as keys; the tests that use them never contact the server.
     */
    private static final String TRACK = "http://music.test/track.mp3";
    private static final String OTHER = "http://music.test/other.mp3";

    /** Actions broadcast, by their last word; the status changes go to statuses. */
    private final List<String> actions = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps the text after the last dot: an action ending in .broadcast.SAVED is recorded
            // as SAVED.
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            if (action.equals("STATUS_CHANGE"))
                statuses.add(intent.getStringExtra(EXTRA_STATUS));
            else
                actions.add(action);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // A mounted state makes Storage.isAvailable report true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on the thread that starts them, so their background work is already done
        // when the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // startId 1 is the ACTION_START command; later commands in these tests use 2 and up.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION_START)).create().startCommand(0, 1);
        service = controller.get();
        IntentFilter filter = new IntentFilter(AUDIO_CACHE_STATUS_CHANGE);
        for (String action : asList(BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE, BROADCAST_LOADED,
                BROADCAST_DOWNLOADING, BROADCAST_SAVED, BROADCAST_CANCELLED, BROADCAST_DELETED, BROADCAST_ERROR))
            filter.addAction(action);
        // Needed because AudioCacheWorker.broadcast adds CATEGORY_DEFAULT, and a filter without it
        // matches none of those broadcasts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(receiver, filter);
        // serves its own path as audio, or an HTML page for a path ending in .html
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is the request path itself, /a.mp3 say, so a test can check the bytes of
            // the stored file.
            byte[] body = path.getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The exact body length is sent, so the downloader's getContentLength reports a real
            // total.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        LocalBroadcastManager.getInstance(service).unregisterReceiver(receiver);
        controller.destroy();
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private static Intent download(String uri) {
        return new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri);
    }

    /** Runs a started service on its intent as Android would, then delivers what it broadcast. */
    private static void run(Intent started) throws Exception {
        // onHandleIntent is protected in IntentService, so reflection reaches it; calling it
        // directly runs the work on the test thread, not on a worker thread.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // The started intent names its service class, so one helper runs the loader, saver,
        // updater or downloader alike.
        Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
        onHandleIntent.invoke(Robolectric.buildService(type, started).create().get(), started);
        // Delivers what the worker posted to the main looper, its broadcasts included.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void runStartedServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Repeats until no started service is left, so a worker whose result makes the service
        // start another, such as a save after a download, also runs.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            run(started);
    }

    private void start(Intent intent) throws Exception {
        service.onStartCommand(intent, 0, 2);
        runStartedServices();
    }

    /** Selects a cache file that is already in memory, so that no load starts. */
    private void select(String filename) {
        // Size 8 leaves room for every key these tests use, so nothing is evicted behind their
        // back.
        AudioCacheService.registerMap(filename, new AudioCacheMap(8, null));
        service.selectCache(filename, false);
    }

    private File storedFile(String key) throws IOException {
        // Gives the item its file name and downloaded flag, then creates an empty file at its
        // path, as a finished download would leave it.
        service.cache.setFileName(key, service.cache.createFileName(key));
        service.setFlag(key, true);
        File file = new File(service.getPath(key));
        // The music folder may not exist yet in the test's storage.
        file.getParentFile().mkdirs();
        // createNewFile returns false when the file already exists, so each key is stored only
        // once per test.
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void boundCallerSetsAndReadsItems() {
        // Reaches the service through its binder, as a bound client would.
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        List<String> heard = new ArrayList<>();
        bound.setStatusListener((key, status) -> heard.add(status.name()));
        bound.setProgressStatus(TRACK, 40, CacheItem.Status.DOWNLOADING);
        bound.setFlag(TRACK, true);
        bound.setStatus(TRACK, CacheItem.Status.DOWNLOADED);
        // Status broadcasts reach the receiver only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bound.contains(TRACK));
        assertFalse(bound.isStored(OTHER));
        assertEquals(40, bound.getItem(TRACK).progress);
        // setFlag changes no status, so just the two setStatus-type calls are heard, in order, by
        // the broadcast receiver and the listener alike.
        assertEquals(asList("DOWNLOADING", "DOWNLOADED"), statuses);
        assertEquals(statuses, heard);
    }

    @Test
    public void deleteRemovesTheFileOfADownloadedItemOnly() throws Exception {
        File file = storedFile(TRACK);
        service.setStatus(OTHER, CacheItem.Status.READY);
        // OTHER has an item but no file, so its delete is expected to broadcast nothing; only
        // TRACK's delete sends DELETED.
        start(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, OTHER));
        start(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, TRACK));
        assertFalse(file.exists());
        assertFalse(service.contains(TRACK));
        assertEquals(asList("DELETED"), actions);
        // a deletion that ends after the service is destroyed is still recorded in its map
        File other = storedFile(OTHER);
        // Kept so the map can be checked after the service is destroyed.
        AudioCacheMap map = service.cache;
        service.deleteCache(OTHER);
        // Destroyed before the deletion's result is delivered; the idle that follows delivers it.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(other.exists());
        assertFalse(map.isDownloaded(OTHER));
        assertEquals(asList("DELETED", "DELETED"), actions);
    }

    @Test
    public void leastRecentlyUsedItemPastTheMaximumLosesItsFile() throws Exception {
        // Size 2 with the service's own delete listener, so evictions still reach the service.
        service.cache = new AudioCacheMap(2, service.cache.deleteListener);
        File file = storedFile(TRACK);
        service.setStatus(OTHER, CacheItem.Status.READY);
        // Reading TRACK makes it most recently used, so OTHER becomes the eldest.
        service.getItem(TRACK);
        // A third key makes size 3, past 2, so OTHER is evicted, and having no download it has no
        // file to delete.
        service.setStatus("third", CacheItem.Status.READY);
        assertFalse(service.isStored(OTHER));
        assertTrue(file.exists());
        // A fourth key evicts TRACK, now the eldest; it was downloaded, so its file goes and
        // DELETED is sent.
        service.setStatus("fourth", CacheItem.Status.READY);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isStored(TRACK));
        assertFalse(file.exists());
        assertEquals(asList("DELETED"), actions);
    }

    @Test
    public void downloadStoresTheServersBytesThenSavesTheCache() throws Exception {
        select("downloads");
        start(download(url("/a.mp3")));
        assertEquals(asList("DOWNLOADING", "DOWNLOADED", "SAVED"), actions);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url("/a.mp3")).status);
        // The server's body is the request path, so the stored file must hold exactly /a.mp3.
        assertEquals("/a.mp3", new String(Files.readAllBytes(new File(service.getPath(url("/a.mp3"))).toPath())));
        // a request for what is in the cache counts no download: the next one to end leaves the foreground
        start(download(url("/a.mp3")));
        start(download(url("/b.mp3")));
        assertEquals(asList("DOWNLOADING", "DOWNLOADED", "SAVED", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED"),
                actions.subList(0, 6));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The started worker's intent must carry EXTRA_OVERWRITE true here, although /a.mp3 is
        // already downloaded.
        service.startDownload(url("/a.mp3"), true, false, null);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getBooleanExtra(EXTRA_OVERWRITE, false));
    }

    @Test
    public void downloaderStoppedBeforeItsWorkEndsCancelsAndLeavesNoFile() throws Exception {
        // Starts the download command but leaves the downloader unrun, so it can be destroyed
        // before its work begins.
        service.onStartCommand(download(url("/a.mp3")), 0, 2);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // destroy sets cancelled before onHandleIntent runs, so the loop never reads and the
        // download ends as CANCELLED.
        Robolectric.buildService(FileDownloader.class, started).create().destroy().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
        // The downloader's own CANCELLED does not appear among the actions; the test sees it as
        // the item's status instead.
        assertEquals(asList("DOWNLOADING"), actions);
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url("/a.mp3")).status);
        assertFalse(new File(service.getPath(url("/a.mp3"))).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlReplyIsAnErrorAndLeavesNoFile() throws Exception {
        // The server answers .html paths as text/html; this download is expected to end in ERROR
        // and leave no file behind.
        start(download(url("/page.html")));
        assertEquals(asList("DOWNLOADING", "ERROR"), actions);
        assertEquals(CacheItem.Status.ERROR, service.getItem(url("/page.html")).status);
        assertFalse(new File(service.getPath(url("/page.html"))).exists());
    }

    @Test
    public void saveOnlyIfChangedAndALoadWaitsForTheSaveOfItsFile() throws Exception {
        select("saved");
        service.setStatus(TRACK, CacheItem.Status.READY);
        // With TRACK's change pending this save starts a saver, which is held back to run later.
        service.onStartCommand(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true), 0, 2);
        Intent firstSaver = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // a change made while that save runs stays pending
        Thread.sleep(5);
        service.setStatus(OTHER, CacheItem.Status.READY);
        run(firstSaver);
        // The change to OTHER made while the first save ran makes this save run; the next finds
        // nothing changed, giving two SAVED in all.
        start(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true));
        start(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true));
        assertEquals(asList("SAVED", "SAVED"), actions);
        service.onStartCommand(new Intent(ACTION_SAVE_CACHE), 0, 3);
        // A load of the same file asked while its save is pending starts nothing yet: only the
        // saver is queued.
        service.onStartCommand(new Intent(ACTION_LOAD_CACHE), 0, 4);
        Intent saver = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Once the saver has run, the waiting load starts and runStartedServices runs it, so SAVED
        // comes before LOADED.
        run(saver);
        runStartedServices();
        assertEquals(asList("SAVED", "SAVED", "SAVED", "LOADED"), actions);
    }

    @Test
    public void selectingACacheFileLoadsItsEntries() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setDownloaded(TRACK, true);
        // Written straight to the private file, so selecting it must start a loader.
        saved.write(service, "library");
        service.selectCache("library", false);
        runStartedServices();
        // A missing file is expected to show up as ERROR among the actions.
        start(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "missing"));
        assertEquals(asList("LOADED", "ERROR"), actions);
        assertTrue(service.contains(TRACK));
        // a file that is not the selected one loads again when asked again
        saved.write(service, "library2");
        // The first request loads library2; the second must still start another loader.
        start(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "library2"));
        service.onStartCommand(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "library2"), 0, 3);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void mergeJoinsAnotherCacheFileToTheSelectedOneAndDeletesIt() throws Exception {
        select("selected");
        service.setFlag(TRACK, true);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setDownloaded(OTHER, true);
        other.write(service, "other");
        // The loader is run directly, with the merge extra spelled out in full.
        run(new Intent(service, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, "other")
                .putExtra("com.lorrolia.lagunussadanraramp3.extra.MERGE_AND_DELETE", true));
        assertEquals(asList("LOADED"), actions);
        assertTrue(service.contains(TRACK));
        assertTrue(service.contains(OTHER));
        // The selected map stays the same object, with the other file's items folded into it.
        assertSame(service.cache, AudioCacheService.getMap("selected"));
        assertFalse(service.getFileStreamPath("other").exists());
    }

    @Test
    public void downloadEndingAfterAnotherSelectionIsRecordedInTheFileItStartedFor() throws Exception {
        select("first");
        // The download command comes while first is selected; second is selected before the worker
        // runs.
        service.onStartCommand(download(url("/a.mp3")), 0, 2);
        select("second");
        runStartedServices();
        assertEquals(asList("DOWNLOADED", "SAVED"), actions);
        // Registers null for first, so the check below reads the file written to disk, not a map
        // held in memory.
        AudioCacheService.registerMap("first", null);
        AudioCacheMap first = new AudioCacheMap(8, null);
        first.read(service, "first");
        assertTrue(first.isDownloaded(url("/a.mp3")));
        // The cache selected when the download ended gets no entry for it.
        assertFalse(service.isStored(url("/a.mp3")));
    }
}
