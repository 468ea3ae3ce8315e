/*
 * Lists the states a playlist goes through as it is loaded, expanded and saved, with a cancelled
 * or failed end for each of these steps.
 */
package com.dalrinor.tompi;

/**
 * Where a PlaylistManager stands with its playlist. The names are stored in preferences and sent
 * as the STATUS extra, so they must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    STALE,
    FRESH,
    NOT_FOUND,
    EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
