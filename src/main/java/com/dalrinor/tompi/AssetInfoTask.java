package com.dalrinor.tompi;

import android.content.res.AssetFileDescriptor;

/**
 * Reads a bundled track's tags. Still to be written.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

    public AssetInfoTask(InfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected ItemResult doInBackground(AssetFileDescriptor... files) {
        return ItemResult.empty();
    }
}
