package com.dalrinor.tompi;

import android.app.IntentService;
import android.content.Intent;

/**
 * Still to be written.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
