/*
 * Runs as a foreground IntentService that writes the in-memory map registered under a filename to
 * the private file of that name, then broadcasts the outcome. It also builds the notification that
 * AudioCacheUpdater shows.
 */
package com.dalrinor.tompi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService.findCache gives for FILENAME to that file in the app's
 * files, and answers SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * What the saver and the updater show while they run, on AudioCacheService's channel.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(R.id.audio_cache_notification, notification(this));
        // The super call queues the intent for onHandleIntent on the worker thread; without it the
        // request would never be handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.dalrinor.tompi.extra.FILENAME");
        // A filename the service does not hold gives null here, and the answer is ERROR.
        final AudioCacheMap map = AudioCacheService.findCache(filename);
        String answer = "ERROR";
        // With no map the file is left as it is.
        if (map != null) {
            // MODE_PRIVATE replaces the file's contents, so the old records are gone as soon as
            // the file opens.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
                answer = "SAVED";
            } catch (IOException e) {
                // answered as ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.dalrinor.tompi.AudioCacheSaver.broadcast." + answer).putExtras(intent));
    }
}
