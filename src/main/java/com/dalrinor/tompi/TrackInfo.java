/*
 * Holds the artist, album and year tags of one track, filled from a metadata retriever.
 */
package com.dalrinor.tompi;

import android.media.MediaMetadataRetriever;

/**
 * The tags read from a track. A tag the track lacks is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /**
     * The tags of the track the retriever is set to.
     */
    static TrackInfo of(MediaMetadataRetriever retriever) {
        // The retriever must already have a data source; it is neither set nor released here, so
        // the caller owns it.
        final TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
