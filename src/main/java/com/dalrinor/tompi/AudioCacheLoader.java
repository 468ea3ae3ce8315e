/*
 * Loads one saved cache file into a fresh map on the service's worker thread, hands the finished
 * map to AudioCacheService, then broadcasts the outcome locally with the request's extras attached
 * to the answer.
 */
package com.dalrinor.tompi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of records from the app's files. The map it read is published with
 * AudioCacheService.registerCache before the answer, LOADED, FILE_NOT_FOUND or ERROR, which
 * carries the request's FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.dalrinor.tompi.extra.FILENAME");
        final AudioCacheMap map = new AudioCacheMap(null);
        String answer = "LOADED";
        // try-with-resources closes the stream on every path; registerCache runs only after
        // readFrom has returned, so a map that failed part way is never published.
        try (InputStream in = openFileInput(filename)) {
            map.readFrom(in);
            AudioCacheService.registerCache(filename, map);
        } catch (FileNotFoundException e) {
            answer = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            // A damaged file, for example one with a state this version does not know.
            answer = "ERROR";
        }
        // The answer becomes the action's suffix, so listeners tell the outcomes apart by action
        // alone.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.dalrinor.tompi.AudioCacheLoader.broadcast." + answer).putExtras(intent));
    }
}
