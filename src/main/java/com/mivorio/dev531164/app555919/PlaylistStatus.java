package com.mivorio.dev531164.app555919;

/**
 * Status of a playlist manager's job (LOAD, EXPAND, SAVE), kept by name in its preferences.
 */
public enum PlaylistStatus {
	/**
	 * Kept by name(), so renaming or removing a constant makes stored statuses unreadable by
	 * valueOf.
	 */
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
