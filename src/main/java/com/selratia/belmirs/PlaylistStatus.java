package com.selratia.belmirs;

/**
 * What a playlist manager last did. Managers store it by name, so a constant keeps its name.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	ERROR_EXPANDING,
	ERROR_SAVING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING,
	EXPANDED,
	SAVED
}
