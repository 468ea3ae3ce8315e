/*
 * Runs download requests one at a time on IntentService's worker thread, copying the HTTP body
 * into the target file and announcing each step by local broadcast. CANCEL intents are taken in
 * onStartCommand on the main thread and stored as a per-url timestamp in a concurrent map. The
 * worker reads that map before connecting and after every buffer read, so a cancel can stop a
 * request both while it is queued and while it runs.
 */
package com.dalrinor.tompi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another. Its answers carry the
 * request's extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES, -1 when the server does
 * not say), then DOWNLOADED, CANCELLED or ERROR (with an ERROR_MESSAGE). A cancelled or failed
 * download leaves no file behind.
 */
public class FileDownloader extends IntentService {

    /**
     * The time of the last CANCEL for each url. It stops the downloads of that url that were asked
     * for no later, whether running or still queued.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Taken here, since the queue would hand it on only after the download it cancels.
        if ("com.dalrinor.tompi.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // The CANCEL still goes on to super and is queued; onHandleIntent then drops it. A
            // missing TIMESTAMP counts as 0.
            cancels.put(intent.getStringExtra("com.dalrinor.tompi.extra.FROM_URI"),
                    intent.getLongExtra("com.dalrinor.tompi.extra.TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String url, long asked) {
        final Long cancelled = cancels.get(url);
        // Example: a request stamped 1000 and a cancel stamped 1500 give true; a newer request
        // stamped 2000 for that url still downloads. With no cancel recorded it is false.
        return cancelled != null && cancelled >= asked;
    }

    private void answer(Intent request, String answer, Intent extras) {
        // The request's extras go in first and the step's after, so listeners get FROM_URI and
        // TO_PATH beside PROGRESS_BYTES or ERROR_MESSAGE.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.dalrinor.tompi.FileDownloader.broadcast." + answer).putExtras(request).putExtras(extras));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was taken in onStartCommand.
        if (intent.getAction() != null) {
            return;
        }
        final String url = intent.getStringExtra("com.dalrinor.tompi.extra.FROM_URI");
        final long asked = intent.getLongExtra("com.dalrinor.tompi.extra.TIMESTAMP", 0);
        final File file = new File(intent.getStringExtra("com.dalrinor.tompi.extra.TO_PATH"));
        final Intent none = new Intent();
        // Checked before connecting, so a request cancelled while queued answers only CANCELLED,
        // with no DOWNLOADING.
        if (isCancelled(url, asked)) {
            answer(intent, "CANCELLED", none);
            return;
        }
        answer(intent, "DOWNLOADING", none);
        HttpURLConnection connection = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.dalrinor.tompi.extra.ACCEPT_HEADER"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status but 200 becomes an ERROR whose message is the code and reason, e.g.
                // "404 Not Found".
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // Parameters after ';' are dropped, so "audio/mpeg; charset=x" compares as
            // "audio/mpeg"; a missing type becomes the text "null".
            final String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            final List<String> refused = intent.getStringArrayListExtra("com.dalrinor.tompi.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException("Not a file to keep: " + type);
            }
            final long total = connection.getContentLengthLong();
            final byte[] buffer = new byte[8192];
            long bytes = 0;
            long shown = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                for (int count; (count = in.read(buffer)) > 0; ) {
                    if (isCancelled(url, asked)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    // At most two a second, and the last one, so that the notification keeps up.
                    if (System.currentTimeMillis() - shown >= 500 || bytes == total) {
                        shown = System.currentTimeMillis();
                        answer(intent, "PROGRESS", new Intent()
                                .putExtra("com.dalrinor.tompi.extra.PROGRESS_BYTES", bytes)
                                .putExtra("com.dalrinor.tompi.extra.TOTAL_BYTES", total));
                    }
                }
            }
            if (cancelled) {
                file.delete();
                answer(intent, "CANCELLED", none);
            } else {
                answer(intent, "DOWNLOADED", none);
            }
        } catch (IOException e) {
            // Also reached when the file cannot be opened or the connection fails mid-read; any
            // partial file is removed.
            file.delete();
            answer(intent, "ERROR", new Intent().putExtra("com.dalrinor.tompi.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
