/*
 * Lists every state a playlist manager reports while loading, expanding and saving, with a
 * cancellation and an error outcome for each.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

/**
 * The steps of a PlaylistManager. The managers store the name in shared preferences and in
 * broadcasts, so renaming a constant breaks reading a stored one.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
