/*
 * Records the playlists the playlist manager last loaded and last expanded in two static volatile
 * fields, so a write from any thread's notify call is seen at once by readers on other threads.
 */
package com.lorrolia.lagunussadanraramp3;

/**
 * The playback side of the app is not part of this code: this keeps only what the playlist
 * manager tells it, the playlist last loaded and the playlist last expanded.
 */
public class AudioService {

	static volatile Playlist loadedPlaylist;
	static volatile Playlist expandedPlaylist;

	static void notifyPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static void notifyPlaylistExpanded(Playlist playlist) {
		expandedPlaylist = playlist;
	}
}
