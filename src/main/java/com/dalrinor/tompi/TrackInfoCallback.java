/*
 * A one-method interface through which tag readers pass their result on.
 */
package com.dalrinor.tompi;

/**
 * Receives a track's tags, or null when none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
