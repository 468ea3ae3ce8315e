package com.dalrinor.tompi;

import android.app.IntentService;
import android.content.Intent;

/**
 * Still to be written.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
