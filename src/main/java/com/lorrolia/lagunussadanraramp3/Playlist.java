/*
 * Models a playlist and moves it to and from JSON in the app's private files. PlaylistFile.load
 * parses a saved file, and the Playlist(PlaylistFile, Context) constructor turns that parsed JSON
 * into fields and entries; PlaylistFile.save writes a playlist back with a timestamp.
 * PlaylistExpander builds a playlist from parallel arrays. Both helpers carry a volatile state
 * that another thread may set to CANCELLED; load and build leave such a cancel in place.
 */
package com.lorrolia.lagunussadanraramp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * an audio playlist: its properties and its entries
 */
public class Playlist {

	public String playlistId;
	public String title;
	public String source;
	public String description;
	public String trackTypes;
	public String itemType;
	/**
	 * Final and created empty; the constructors and the expander only add to it.
	 */
	public final List<Entry> entries = new ArrayList<>();

	/**
	 * one track of the playlist
	 */
	public static class Entry {

		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		Entry(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	/**
	 * Leaves every other property null and the entry list empty.
	 */
	Playlist(String playlistId, String title) {
		this.playlistId = playlistId;
		this.title = title;
	}

	/**
	 * the playlist held by a loaded file
	 */
	public Playlist(PlaylistFile file, Context context) {
		// optString with a null fallback turns a missing key into null; load must have run first,
		// since it is what sets json.
		this(file.json.optString("playlistId", null), file.json.optString("title", null));
		source = file.json.optString("source", null);
		description = file.json.optString("description", null);
		trackTypes = file.json.optString("trackTypes", null);
		itemType = file.json.optString("itemType", null);
		JSONArray array = file.json.optJSONArray("entries");
		// A missing entries key, or one that is not an array, gives no entries.
		for (int i = 0; array != null && i < array.length(); i++) {
			// Every element has to be a JSON object, since optJSONObject gives null for any other
			// value.
			JSONObject entry = array.optJSONObject(i);
			entries.add(new Entry(entry.optString("file", null), entry.optString("title", null),
					entry.optString("description", null), entry.optString("trackType", null)));
		}
	}

	/**
	 * a playlist stored as JSON in a private file of the app, with the time it was saved
	 */
	public static class PlaylistFile {

		public enum TaskState { PENDING, RUNNING, CANCELLED, ERROR, FINISHED }

		/**
		 * Volatile so a CANCELLED set by another thread is seen; load keeps such a value, save
		 * overwrites it with FINISHED.
		 */
		public volatile TaskState state = TaskState.PENDING;

		// when the file was saved, in ms
		public long timestamp;

		/**
		 * Set only by the PlaylistFile(Playlist) constructor; save reads it.
		 */
		private Playlist playlist;
		/**
		 * Set only by load; read by the Playlist(PlaylistFile, Context) constructor.
		 */
		private JSONObject json;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == TaskState.CANCELLED;
		}

		/**
		 * read the file: FileNotFoundException when there is none
		 */
		public void load(Context context, String filename) throws IOException {
			state = TaskState.RUNNING;
			// getFileStreamPath points into the app's private file folder, where openFileOutput
			// writes.
			File file = context.getFileStreamPath(filename);
			// The whole file is read at once; a missing file has length 0 here, and
			// FileInputStream then throws FileNotFoundException.
			byte[] data = new byte[(int) file.length()];
			try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
				in.readFully(data);
				json = new JSONObject(new String(data, "UTF-8"));
				// getLong throws JSONException when timestamp is missing or not a number, so such
				// a file ends as ERROR.
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				state = TaskState.ERROR;
				throw new IOException(e);
			}
			// a cancel that came meanwhile stays
			if (state == TaskState.RUNNING)
				state = TaskState.FINISHED;
		}

		/**
		 * write the playlist with the current time
		 */
		public void save(Context context, String filename) throws IOException {
			state = TaskState.RUNNING;
			// The JSON is built inside the try, so a JSONException still closes the stream;
			// MODE_PRIVATE replaces any earlier file.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONArray array = new JSONArray();
				for (Entry entry : playlist.entries)
					array.put(new JSONObject().put("file", entry.file).put("title", entry.title)
							.put("description", entry.description).put("trackType", entry.trackType));
				// The save time in ms since the epoch; load needs it, and a file without it fails
				// to load.
				out.write(new JSONObject().put("timestamp", System.currentTimeMillis())
						.put("playlistId", playlist.playlistId).put("title", playlist.title)
						.put("source", playlist.source).put("description", playlist.description)
						.put("trackTypes", playlist.trackTypes).put("itemType", playlist.itemType)
						.put("entries", array).toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				state = TaskState.ERROR;
				throw new IOException(e);
			}
			// Reached only after a successful write, and it overwrites any state set in the
			// meantime.
			state = TaskState.FINISHED;
		}
	}

	/**
	 * builds a playlist with a given id and title from arrays of entries
	 */
	public static class PlaylistExpander {

		public enum ExpanderState { PENDING, RUNNING, CANCELLED, FINISHED }

		public volatile ExpanderState state = ExpanderState.PENDING;

		public String source;
		public String description;
		public String trackTypes;
		public String itemType;

		private final String playlistId;
		private final String title;
		/**
		 * Parallel arrays: index i of each describes entry i, so titles, descriptions and
		 * entryTrackTypes must be at least as long as files.
		 */
		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] entryTrackTypes;

		public PlaylistExpander(String playlistId, String title) {
			this.playlistId = playlistId;
			this.title = title;
		}

		/**
		 * Keeps the given arrays as they are, so changes made to them before build show in the
		 * playlist.
		 */
		public PlaylistExpander withEntries(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.entryTrackTypes = trackTypes;
			return this;
		}

		/**
		 * the new playlist, or null once cancelled
		 */
		public Playlist build() {
			// Only PENDING moves to RUNNING, so a cancel made before build stays in place.
			if (state == ExpanderState.PENDING)
				state = ExpanderState.RUNNING;
			Playlist playlist = new Playlist(playlistId, title);
			playlist.source = source;
			playlist.description = description;
			playlist.trackTypes = trackTypes;
			playlist.itemType = itemType;
			// withEntries must have been called first; with two files, entries 0 and 1 come from
			// index 0 and 1 of every array.
			for (int i = 0; i < files.length; i++)
				playlist.entries.add(new Entry(files[i], titles[i], descriptions[i], entryTrackTypes[i]));
			// Checked only after every entry is built, so a cancel never shortens the loop but
			// still makes the result null.
			if (isCancelled())
				return null;
			state = ExpanderState.FINISHED;
			return playlist;
		}

		/**
		 * Meant to be called from another thread while build runs; state is volatile.
		 */
		public void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}
	}
}
