/*
 * Loads, expands and saves playlists on the service's single worker thread, reporting each outcome
 * as a local broadcast. onHandleIntent dispatches on the intent action: a load goes through
 * loadPlaylist, an expand builds a new playlist from four string-array resources on top of the
 * static current playlist, and a save goes through savePlaylist. Each status change passes through
 * setStatus, which also writes the status name to private shared preferences so the static helpers
 * such as readStatus can query it without a service instance. A cancel request is caught in
 * onStartCommand on the calling thread, where it marks the running loader or expander as
 * cancelled; the worker checks those marks once loading or expanding returns.
 */
package com.lorrolia.lagunussadanraramp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, queued intents run one at a time on a worker thread, so load, expand and
 * save never overlap within one instance, while onStartCommand and onDestroy run on the main
 * thread.
 */
public class Audioplayer_1599033770_f2df31e794_PlaylistManager extends IntentService {

	// local broadcast manager used for the result broadcasts
	private LocalBroadcastManager broadcaster;

	// current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// could be either a loader or an expander
	private volatile Playlist.PlaylistFile loader;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread; loader holds whichever PlaylistFile was created
	 * last, for a load or for a save.
	 */
	private volatile Playlist.PlaylistExpander expander;

	// current playlist: static so that it is shared by the next service
	// instances (the service instance may be destroyed between calls)
	private static Playlist currentPlaylist;

	// quit and return
	private volatile boolean cancelled;

	/**
	 * Starts the preference file name and every action and extra key below.
	 */
	private static final String USE_PREFIX          = "com.lorrolia.lagunussadanraramp3.";
	public Audioplayer_1599033770_f2df31e794_PlaylistManager() {
		// The name given to super names the worker thread.
		super("Audioplayer_1599033770_f2df31e794_PlaylistManager");
	}

	/**
	 * Set only after a successful load or expand, and read by the expand and save paths, so those
	 * need an earlier successful load in the same process.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Taken in onCreate, which runs before any onHandleIntent call, so every broadcast below
		// finds it set.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// cancel any expanders or loaders that may be running

		if (status != PlaylistStatus.SAVING) {
			// don't cancel saves: file corruption could occur
			if (loader != null) {
				// Only pending or running loaders are marked, so a finished state such as ERROR
				// stays readable; a loader used for a save is left alone while the status is
				// SAVING.
				if (loader.state == Playlist.PlaylistFile.TaskState.PENDING || loader.state == Playlist.PlaylistFile.TaskState.RUNNING) {
					loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			// The expander is cancelled whatever the status is.
			if (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent,
	                          int flags,
	                          int startId) {
		// Cancel is handled here, before queuing, so it takes effect while earlier work is still
		// running; the cancelled flag is never reset, so later loads and expands in this same
		// instance report as cancelled.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			this.stopSelf();
		}

		// The cancel intent is still queued and reaches the empty ACTION_CANCEL branch of
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	// defaults to a cache time of 24 hours
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = (long) 24 * 60 * 60 * 1000;

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// The default applies only when the extra is absent; createLoadIntent passes 0L,
				// which turns the age check off.
				final long cacheTime = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

				// A missing or empty name fails without touching any file; broadcastError then
				// leaves out the null filename extra.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, cacheTime);
					// Cancellation wins even over a loaded playlist, which is then dropped and not
					// stored as current, although loadPlaylist may already have set FRESH and
					// notified AudioService.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist != null) {
						// playlist loaded
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast so receivers calling getCurrentPlaylist see
						// the new playlist.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

						broadcaster.sendBroadcast(broadcastIntent);
					} else {
						// -- handle error: raise intents
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// put extras with info on error
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// expand the original playlist with the same id
				final Playlist original = getCurrentPlaylist();

				// With no current playlist there is nothing to expand onto.
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				} else {

					final String refPlaylistId = original.playlistId;
					// Callers must supply all four ids; 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String destFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null destFilename leaves the flag alone, since "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(destFilename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expanded = null;   // may be aborted
					// Checked before any work so an early cancel costs nothing.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.playlistId);
					} else {
						final Resources res = this.getResources();
						if (res != null) {
							// Stored in the field before building so a cancel arriving mid-build
							// can reach it.
							expander = new Playlist.PlaylistExpander(original.playlistId, original.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descriptions = res.getStringArray(descriptionsId);
								final String[] trackTypes = res.getStringArray(trackTypesId);

								// Id and title come through the constructor, so the expanded
								// playlist keeps the original's id (refPlaylistId).
								expander.source = original.source;
								expander.description = original.description;
								expander.trackTypes = original.trackTypes;
								expander.itemType = original.itemType;             // set prop value for the whole expanded playlist

								expanded = expander.withEntries(files, titles, descriptions, trackTypes)
										.build();               // -- creates the playlist from the given entries
							}
						}
					}
					// Checks the expander's own cancel mark after build returns; a cancelled build
					// is reported even if it produced a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, refPlaylistId);

					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told first, then the playlist becomes current, then
						// receivers are told.
						AudioService.notifyPlaylistExpanded(expanded);

						// playlist expanded
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						setCurrentPlaylist(expanded);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);

						broadcaster.sendBroadcast(broadcastIntent);

						// -- save playlist?
						if (saveAfterExpanding) {
							// Runs on the same worker call, after the expanded broadcast, moving
							// the status on to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expanded, destFilename); // this will set status and broadcast message
						}
					} else if (!cancelled) {
						// (an expansion cancelled before it began is reported above)
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, refPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current; a null one ends in ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				final String destFilename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, destFilename);

			} else if (ACTION_CANCEL.equals(action)) {

				// cancellation is handled in onStartCommand()

			}
		}
	}

	/**
	 * load the audio playlist from the given file; a playlist older than
	 * cacheTime (when positive) is treated as stale and not returned
	 */
	private Playlist loadPlaylist(final String filename, long cacheTime) {

		// Returns null for cancel, loader error, stale data, missing file or read failure; the
		// status set here tells which.
		Playlist playlist = null;

		// set reference to current object
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Time is taken before loading, so the age is measured from the request, not from
				// the end of the read.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.state == Playlist.PlaylistFile.TaskState.ERROR) {
					//  playlist loading canceled or file could not be loaded
				} else {
					long age = now - loader.timestamp;
					// && binds tighter than ||, so a non-positive cacheTime accepts any timestamp;
					// otherwise, with cacheTime 86,400,000 and a timestamp 25 hours old, age is
					// 90,000,000, so the result is STALE, and a timestamp later than now is stale
					// too.
					if (cacheTime <= 0 || age >= 0 && age <= cacheTime) {
						// The playlist is built, marked FRESH and announced to AudioService here,
						// before onHandleIntent's cancel check.
						playlist = new Playlist(loader, this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.notifyPlaylistLoaded(playlist);

					} else {
						// don't use this playlist: stale data
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfEx) {
				// the file could not be found
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException ex) {
				// could not read the data
				ex.printStackTrace();

				// FileNotFoundException must be caught first, since it is a subclass of
				// IOException.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * save the audio playlist
	 */
	private void savePlaylist(Playlist playlist, String destFilename) {

		// Nothing is written when the playlist or target name is missing.
		if (playlist == null || destFilename == null || "".equals(destFilename)) {

			// nothing to do

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(destFilename, null);

		} else {

			setStatus(PlaylistStatus.SAVING);

			// set reference to current object
			loader = new Playlist.PlaylistFile(playlist);

			if (loader != null) {
				try {

					loader.save(this, destFilename);

					setStatus(PlaylistStatus.SAVED);

					// Sent only when save returned without throwing.
					broadcastSaved(destFilename);

				} catch (IOException e) {
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(destFilename, null);
				}
			}
		}
	}

	/**
	 * set current status
	 */
	private void setStatus(final PlaylistStatus playlistStatus) {
		// The field is set first because broadcastError reads it right after.
		status = playlistStatus;
		persistStatus(KEY_PLAYLIST_STATUS, playlistStatus);
	}

	/**
	 * set current status into preferences
	 */
	private void persistStatus(String statusKey, PlaylistStatus playlistStatus) {

		// readStatus must build this same name or it reads another file.
		final SharedPreferences extPlaylistPref = getSharedPreferences(USE_PREFIX + PACKAGE_ID + "." + TAG, MODE_PRIVATE);
		if (extPlaylistPref != null) {

			final SharedPreferences.Editor extPlaylistPrefEditor = extPlaylistPref.edit();
			if (extPlaylistPrefEditor != null) {

				extPlaylistPrefEditor.putString(statusKey, playlistStatus.name());
				// commit writes synchronously, so readers see the new status once setStatus
				// returns, at the cost of blocking the worker thread.
				extPlaylistPrefEditor.commit();
			}
		}
	}

	/**
	 * acquire current status from preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		// UNKNOWN when nothing is stored; a stored value stays until the next setStatus, even
		// across process restarts.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences extPlaylistPref = context.getSharedPreferences(USE_PREFIX +
				PACKAGE_ID + "." + TAG, MODE_PRIVATE);
		if (extPlaylistPref != null) {

			if (extPlaylistPref.contains(KEY_PLAYLIST_STATUS)) {

				// valueOf throws on a name outside the enum; persistStatus only ever stores enum
				// names here.
				playlistStatus = PlaylistStatus.valueOf(extPlaylistPref.getString(KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return playlistStatus;
	}

	/**
	 * say if the stored status is 'expanding'
	 */
	static boolean isExpanding(ContextWrapper context) {

		// Reads the stored status, not the field, so it works from any component.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * say if the stored status is 'loading' or 'expanding'
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * say if the stored status is 'saving' or 'expanding'
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * create load intent
	 * @param context
	 * @param filename
	 * @return
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Targets this class explicitly; the 0L max age disables the staleness check in
		// loadPlaylist.
		final Intent serviceIntent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1599033770_f2df31e794_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
	}

	/**
	 * broadcast that a playlist file has been saved
	 */
	private void broadcastSaved(final String destFilename) {

		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, destFilename);

		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * broadcast an error message
	 */
	private void broadcastError(final String filename, final String playlistId) {

		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// add the status as an extra value in the intent
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		// Null values are left out entirely, so receivers can test with hasExtra.
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * preference, action, broadcast and extra keys
	 */
	private static final String TAG                 = "PlaylistManager";
	private static final String PACKAGE_ID          = "Audioplayer_1599033770_f2df31e794";
	private static final String KEY_PLAYLIST_STATUS = "STATUS";

	/**
	 * Action keys carry PACKAGE_ID, e.g. ending in
	 * "Audioplayer_1599033770_f2df31e794.PlaylistManager.action.LOAD", while extra keys below use
	 * only USE_PREFIX and TAG.
	 */
	private static final String ACTION_PREFIX       = USE_PREFIX + PACKAGE_ID + "." + TAG + '.';

	public static final String ACTION_LOAD         	= ACTION_PREFIX + "action.LOAD";

	public static final String BROADCAST_ACTION_PLAYLIST_LOADED     	=
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED          =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED      =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String EXTRA_FILENAME                       = USE_PREFIX + TAG +
			".extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID					= USE_PREFIX + TAG +
			".extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS              = USE_PREFIX + TAG +
			".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING			= USE_PREFIX + TAG +
			".extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED 	=
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	// string array resource ids used when expanding a playlist
	public static final String EXTRA_DESCRIPTIONS_RES_ID            = USE_PREFIX + TAG +
			".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID                  = USE_PREFIX + TAG +
			".extra.TITLES_RES_ID";
	public static final String EXTRA_FILES_RES_ID                   = USE_PREFIX + TAG +
			".extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID             = USE_PREFIX + TAG +
			".extra.TRACK_TYPES_RES_ID";

	public static final String ACTION_EXPAND        = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL        = ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_STATUS                         = USE_PREFIX + TAG +
			".extra.STATUS";
	public static final String BROADCAST_ACTION_ERROR               = ACTION_PREFIX + "broadcast.ERROR";

	public static final String ACTION_SAVE          = ACTION_PREFIX + "action.SAVE";

	/**
	 * Lets other classes match broadcasts from this service by this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
