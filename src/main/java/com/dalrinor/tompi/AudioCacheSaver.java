package com.dalrinor.tompi;

import android.app.IntentService;
import android.content.Intent;

/**
 * Still to be written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
