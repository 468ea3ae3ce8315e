/*
 * Lets a listener hear each cache record's new state, named by its key.
 */
package com.dalrinor.tompi;

/**
 * Told each time a cache record's state changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
