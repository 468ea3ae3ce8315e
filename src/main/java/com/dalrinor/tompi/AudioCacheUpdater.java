/*
 * Marks one url as a pinned, downloaded file in a named cache file and writes the whole map back.
 * It uses the map the service holds for that file if there is one, and a map read from disk
 * otherwise. The outcome is broadcast locally with the request's extras attached.
 */
package com.dalrinor.tompi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is no longer the current one: KEY is
 * downloaded at PATH in AUDIO_CACHE_FILENAME. Answers SAVED or ERROR with the request's extras,
 * so that SAVED carries KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT back.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.dalrinor.tompi.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.dalrinor.tompi.extra.KEY");
        String answer = "SAVED";
        try {
            // The file's map if the service still holds it, else its records on disk.
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                try (InputStream in = openFileInput(filename)) {
                    map.readFrom(in);
                } catch (FileNotFoundException e) {
                    // A file that was never saved starts with this record.
                }
            }
            // Path and pin are set before setState, so a status listener already sees the full
            // record. A null KEY throws NullPointerException inside the map and is answered as
            // ERROR.
            map.setFilePath(key, intent.getStringExtra("com.dalrinor.tompi.extra.PATH"));
            map.setPinned(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // The whole map is rewritten, replacing the file's earlier contents.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
            }
        } catch (IOException | RuntimeException e) {
            answer = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.dalrinor.tompi.AudioCacheUpdater.broadcast." + answer).putExtras(intent));
    }
}
