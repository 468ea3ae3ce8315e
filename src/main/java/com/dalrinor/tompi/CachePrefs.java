/*
 * Answers the cache's setting questions with fixed values: downloads and deletes are allowed, file
 * existence is checked, and queued downloads never start on their own.
 */
package com.dalrinor.tompi;

/**
 * The audio cache's settings. The app has no settings screen, so they hold their defaults.
 */
public class CachePrefs {

    /**
     * Whether files may be downloaded to and deleted from the cache.
     */
    public static boolean isAllowed() {
        return true;
    }

    /**
     * Whether cached files are checked to still exist.
     */
    public static boolean isFileCheckEnabled() {
        return true;
    }

    /**
     * Whether queued downloads start by themselves.
     */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
