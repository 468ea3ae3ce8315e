/*
 * Holds one url's cache record: its CacheState, file path, pinned flag and playback offset, all
 * public and set directly by callers.
 */
package com.dalrinor.tompi;

/**
 * The audio cache's record of one url.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * One shared instance returned by every empty() call, so callers can recognise it with ==.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /**
     * The downloaded file's path; empty when there is none.
     */
    public String fileName = "";
    /**
     * A pinned file is kept in the cache.
     */
    public boolean pinned;
    /**
     * Where playing was left, in milliseconds.
     */
    public int progress;

    /**
     * The stand-in for "no record".
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
