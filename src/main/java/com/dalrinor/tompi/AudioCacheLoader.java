package com.dalrinor.tompi;

import android.app.IntentService;
import android.content.Intent;

/**
 * Still to be written.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
