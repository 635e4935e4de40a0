package com.Jalbetro.bestsongs;

/** What a playlist manager is doing or last did; the managers store its name in their preferences. */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
