/*
 * Reads the tags of a bundled track from an open asset descriptor for the track info lookup. read
 * fills a TrackInfo from the descriptor's byte range, and deliver hands a TrackInfo to the
 * callback given at construction.
 */
package com.dalrinor.tompi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads a bundled track's tags and hands them to its TrackInfoCallback.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetInfoTask(InfoTaskListener listener, TrackInfoCallback callback) {
        super(listener);
        this.callback = callback;
    }

    @Override
    protected TrackInfo read(AssetFileDescriptor file) throws Exception {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor may point into a larger packed file, so the start offset and length
            // limit reading to the track.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackInfo.of(retriever);
        } finally {
            retriever.release();
            file.close();
        }
    }

    @Override
    protected void deliver(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
