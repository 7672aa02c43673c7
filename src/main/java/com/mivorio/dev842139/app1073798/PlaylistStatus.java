package com.mivorio.dev842139.app1073798;

/**
 * Where a playlist manager stands with its playlist. The name is persisted and broadcast, and
 * read back with valueOf, so the constant names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
