/*
 * Falls into a loading, an expanding and a saving group, each a running state followed by its
 * outcomes, with UNKNOWN ahead of them all.
 */
package com.lorrolia.lagunussadanraramp3;

/**
 * status of the playlist manager, persisted by name
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
