/*
 * Fills InfoTask's two steps for a remote track: read opens the URL with a metadata retriever and
 * collects its tags, and deliver passes them to the callback.
 */
package com.dalrinor.tompi;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote track's tags from its URL and hands them to its TrackInfoCallback.
 */
public class RemoteInfoTask extends InfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public RemoteInfoTask(InfoTaskListener listener, TrackInfoCallback callback) {
        super(listener);
        this.callback = callback;
    }

    @Override
    protected TrackInfo read(String url) throws Exception {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty map means the request carries no extra HTTP headers.
            retriever.setDataSource(url, new HashMap<String, String>());
            return TrackInfo.of(retriever);
        } finally {
            // Released in finally, so a failed read still frees the retriever's native resources.
            retriever.release();
        }
    }

    @Override
    protected void deliver(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
