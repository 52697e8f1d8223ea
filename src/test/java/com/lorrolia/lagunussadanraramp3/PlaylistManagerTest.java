/*
 * Drives the playlist manager service by passing intents straight to onHandleIntent, then idling
 * the main looper. A local broadcast receiver logs what the manager announces, so each test
 * asserts both the order of outcomes and the shared static current playlist. That playlist is
 * static state, so it is reset before every test. Files are written through Playlist.PlaylistFile
 * or by save intents, then read back with load intents.
 */
package com.lorrolia.lagunussadanraramp3;

import static com.lorrolia.lagunussadanraramp3.Audioplayer_1599033770_f2df31e794_PlaylistManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /** Broadcasts by their last word, with the status they carry, if any. */
    private final List<String> received = new ArrayList<>();
    /**
     * Holds one entry per broadcast, null when none is carried, so its indexes line up with
     * received.
     */
    private final List<String> playlistIds = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA_STATUS);
            // Keeps only what follows the last '.' of the action. A not-loaded broadcast with
            // status STALE is logged as "PLAYLIST_NOT_LOADED STALE".
            received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                    + (status != null ? " " + status : ""));
            playlistIds.add(intent.getStringExtra(EXTRA_PLAYLIST_ID));
        }
    };
    private Audioplayer_1599033770_f2df31e794_PlaylistManager manager;

    @Before
    public void setUp() {
        // Clears the static current playlist, which would otherwise carry over from an earlier
        // test.
        setCurrentPlaylist(null);
        // Only created, never started, so work reaches it solely through handle.
        manager = Robolectric.buildService(Audioplayer_1599033770_f2df31e794_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter(BROADCAST_ACTION_PLAYLIST_LOADED);
        for (String action : asList(BROADCAST_ACTION_PLAYLIST_SAVED, BROADCAST_ACTION_PLAYLIST_NOT_LOADED,
                BROADCAST_ACTION_PLAYLIST_EXPANDED, BROADCAST_ACTION_ERROR))
            filter.addAction(action);
        // An IntentFilter rejects any intent carrying a category the filter lacks, so broadcasts
        // tagged with the default category need it listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(manager).unregisterReceiver(receiver);
    }

    /** Hands each intent to the manager as its worker thread would. */
    private void handle(Intent... intents) {
        for (Intent intent : intents)
            manager.onHandleIntent(intent);
        // Delivers broadcasts queued on the main looper, so received is complete before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent load(String filename, long maxAge) {
        // maxAge is in milliseconds.
        return new Intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    private static Intent save(String filename) {
        return new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, filename);
    }

    @Test
    public void loadMakesAFreshFileTheCurrentPlaylist() throws Exception {
        new Playlist.PlaylistFile(new Playlist("p1", "Morning")).save(manager, "morning");
        handle(load("morning", 60000));
        assertEquals(asList("PLAYLIST_LOADED"), received);
        assertEquals(asList("p1"), playlistIds);
        assertEquals("Morning", getCurrentPlaylist().title);
        // A load also hands the very same instance to AudioService.
        assertSame(getCurrentPlaylist(), AudioService.loadedPlaylist);
    }

    @Test
    public void staleMissingOrUnnamedFilesAreNotLoaded() throws Exception {
        new Playlist.PlaylistFile(new Playlist("p1", "Morning")).save(manager, "morning");
        // The pause makes the file older than the 1 ms limit. Broadcasts come back in the order
        // the three loads were handled.
        Thread.sleep(5);
        handle(load("morning", 1), load("missing", 0), load("", 0));
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING"), received);
        // None of the failed loads touched the null set in setUp.
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandBuildsTheEntriesFromTheArraysThenSavesThem() throws Exception {
        // each status stored, as the static readers tell it: expanding, loading or expanding, saving or expanding
        List<String> statuses = new ArrayList<>();
        // Fires on each change to the manager's preferences, recording the status and the three
        // flags as they stand at that moment.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (preferences, key) -> statuses.add(
                readStatus(manager) + " " + isExpanding(manager) + " " + isLoadingOrExpanding(manager) + " " + isSavingOrExpanding(manager));
        // Must name the same preferences file the manager writes, or the listener sees nothing.
        manager.getSharedPreferences("com.lorrolia.lagunussadanraramp3.Audioplayer_1599033770_f2df31e794.PlaylistManager",
                Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener);
        // Expansion needs a current playlist, whose id the expanded and saved playlist keeps.
        setCurrentPlaylist(new Playlist("p1", "Morning"));
        // Builds entries from the four resource arrays, and the save flag chains a save under
        // "expanded".
        handle(new Intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILENAME, "expanded"));
        handle(createLoadIntent(manager, "expanded"));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), received);
        Playlist loaded = getCurrentPlaylist();
        assertEquals("p1", loaded.playlistId);
        // One entry per row of the test resource arrays.
        assertEquals(3, loaded.entries.size());
        assertEquals("Track 2", loaded.entries.get(1).title);
        assertEquals("audio/mpeg", loaded.entries.get(2).trackType);
        assertEquals(3, AudioService.expandedPlaylist.entries.size());
        // While expanding, all three checks are true. Saving counts only toward
        // saving-or-expanding, and loading only toward loading-or-expanding. Settled states read
        // all false.
        assertEquals(asList("EXPANDING true true true", "EXPANDED false false false", "SAVING false false true",
                "SAVED false false false", "LOADING false true false", "FRESH false false false"), statuses);
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylistAndSaveAName() throws Exception {
        // Both fail because no current playlist is set yet.
        handle(new Intent(ACTION_EXPAND), save("evening"));
        setCurrentPlaylist(new Playlist("p2", "Evening"));
        // A blank name fails to save even with a playlist. The named save then round-trips through
        // the load.
        handle(save(""), save("evening"), createLoadIntent(manager, "evening"));
        assertEquals(asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING", "ERROR ERROR_SAVING", "PLAYLIST_SAVED",
                "PLAYLIST_LOADED"), received);
        assertEquals("Evening", getCurrentPlaylist().title);
    }

    @Test
    public void cancelStopsALoadAndAnExpansion() throws Exception {
        Playlist current = new Playlist("p1", "Morning");
        setCurrentPlaylist(current);
        new Playlist.PlaylistFile(new Playlist("p2", "Evening")).save(manager, "evening");
        // Sent through onStartCommand rather than handle, so it takes effect before the queued
        // load and expansion run.
        manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
        handle(createLoadIntent(manager, "evening"), new Intent(ACTION_EXPAND));
        assertEquals(asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), received);
        // The cancelled load left the earlier playlist in place.
        assertSame(current, getCurrentPlaylist());
    }
}
