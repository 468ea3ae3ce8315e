/*
 * Tests AudioCacheService through the app's screens and through direct calls, against a local
 * ContentServer started before each test. A Recorder hears the cache's broadcasts and the
 * downloader's progress broadcast, keeps each intent, takes a snapshot of the download
 * notification at every progress report and, when DOWNLOADED arrives, records the services started
 * so far. This lets the tests check afterwards what the notification and the play command looked
 * like at those moments. startProcess builds a new AppHost and registers the recorder again, which
 * is how a test imitates a restart. Because downloads and saves end later, the tests wait on
 * conditions with runUntil instead of stepping once.
 */
package com.dalrinor.tompi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import server.ContentServer;

/**
 * The download cache: a remote song downloaded from its row's menu is kept across a restart and
 * deleted from the same menu; then the rules that downloads rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class DownloadCacheTest {

    /**
     * The remote song that the Songs and Radio list has at track 3 as Download Song; its place in
     * the cache is looked up with getFilePath.
     */
    private static final String SONG = "http://localhost:8357/audio/remote-1.wav";
    /**
     * Prefix of the cache service's broadcast actions; DOWNLOADED, SAVED, ALREADY_IN_CACHE and
     * ERROR are appended to it.
     */
    private static final String PREFIX = "com.dalrinor.tompi.AudioCache.broadcast.";

    /**
     * Not final because startProcess replaces it to imitate a new process.
     */
    private AppHost host;
    /**
     * Made once per test and kept across startProcess, so heard also holds the broadcasts from
     * before a restart.
     */
    private final Recorder recorder = new Recorder();

    /**
     * Registered after the cache service, so it hears each broadcast right after the service has
     * handled it.
     */
    private final class Recorder extends BroadcastReceiver {
        final List<Intent> heard = new ArrayList<>();
        /** The download notification as the last progress report left it. */
        Notification progress;
        /** The services started when the cache service reported a download done. */
        final List<Intent> startedOnDownloaded = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
            // Matched by ending because the progress action carries the downloader's prefix, not
            // PREFIX.
            if (intent.getAction().endsWith("PROGRESS")) {
                // Read at each report because the notification is gone once the download ends, as
                // assertNotDownloading checks.
                progress = shadowOf(notifications()).getNotification(R.id.audio_download_notification);
            } else if (intent.getAction().equals(PREFIX + "DOWNLOADED")) {
                // Every service started so far, read at the moment DOWNLOADED arrives; the tests
                // take the first entry as the play command.
                startedOnDownloaded.addAll(shadowOf(host.app).getAllStartedServices());
            }
        }

        /**
         * Searches from the newest, so it returns the latest intent with that exact action, or
         * null while none has come, which runUntil can poll.
         */
        Intent last(String action) {
            for (int i = heard.size() - 1; i >= 0; i--) {
                if (heard.get(i).getAction().equals(action)) {
                    return heard.get(i);
                }
            }
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The server must be up before any screen or download asks it for content.
        ContentServer.ensureRunning();
        startProcess();
    }

    /** A new process: no cache records in memory, a new host for the services. */
    private void startProcess() {
        host = new AppHost();
        final IntentFilter filter = new IntentFilter("com.dalrinor.tompi.FileDownloader.broadcast.PROGRESS");
        for (String answer : new String[] {"DOWNLOADED", "SAVED", "ALREADY_IN_CACHE", "ERROR"}) {
            filter.addAction(PREFIX + answer);
        }
        // An intent filter matches only if it holds every category of the intent, so this lets
        // broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Activity openSongsAndRadio() {
        final Activity home = host.launch(Activity000.class);
        host.tap(home.getWindow().getDecorView(), "Songs and Radio");
        // Returns the screen that the tap on the home screen started.
        return host.followStartedActivity(home);
    }

    /** A cache service with its records file chosen, as a screen leaves it. */
    private AudioCacheService cacheService() {
        final AudioCacheService cache = host.service(AudioCacheService.class);
        // Chosen before the step, so the service has the file and its records in place when the
        // test goes on.
        cache.selectFile("audio_cache.dat");
        host.step();
        return cache;
    }

    private void assertNotDownloading(AudioCacheService cache) {
        // A download is over only when both hold: foreground has ended and the notification is
        // removed.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadAndPlayKeepsTheSongAcrossARestartAndDeleteRemovesIt() throws Exception {
        Activity screen = openSongsAndRadio();
        final View root = screen.getWindow().getDecorView();
        // Picks Download and play from the row's context menu, which starts both the download and
        // a play command for when it is done.
        host.chooseContextItem(screen, AppHost.contextMenu(root, "Download Song"), "Download and play");
        host.runUntil("the row shows the song downloaded", () -> AppHost.visibleText(root).contains("Downloaded"));

        final AudioCacheService cache = host.service(AudioCacheService.class);
        final File file = new File(cache.getFilePath(SONG));
        // The file lands in an audio folder under the app's cache directory.
        assertEquals(new File(host.app.getCacheDir(), "audio"), file.getParentFile());
        // Both the maximum and the progress equal the file's length, so the last report came when
        // every byte was written.
        assertEquals(file.length(), recorder.progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(file.length(), recorder.progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertNotDownloading(cache);
        final Intent play = recorder.startedOnDownloaded.get(0);
        assertEquals("com.dalrinor.tompi.audio.action.PLAY", play.getAction());
        assertEquals(3, play.getIntExtra("com.dalrinor.tompi.extra.TRACK_INDEX", -1));
        host.runUntil("the records are saved", () -> recorder.last(PREFIX + "SAVED") != null);
        host.runUntil("the downloaded copy plays", () -> host.service(AudioService.class).isPlaying());
        // isStreaming is false, so the player uses the downloaded file rather than the remote
        // address.
        assertFalse(host.service(AudioService.class).isStreaming());

        // Closing the host, destroying the cache service by hand and calling startProcess together
        // imitate a restart with no records in memory.
        host.close();
        cache.onDestroy();
        startProcess();
        screen = openSongsAndRadio();
        final View restarted = screen.getWindow().getDecorView();
        host.runUntil("the row shows the song downloaded after a restart",
                () -> AppHost.visibleText(restarted).contains("Downloaded"));
        // Each opening checks the records against the files again.
        host.close();
        screen = openSongsAndRadio();
        final View again = screen.getWindow().getDecorView();
        // Waits before asserting, so the label is checked after the records are compared with the
        // files again.
        host.settle(300);
        assertTrue(AppHost.visibleText(again).contains("Downloaded"));

        host.chooseContextItem(screen, AppHost.contextMenu(again, "Download Song"), "Delete the download");
        // Both must hold: the file is removed from disk and the row no longer says Downloaded.
        host.runUntil("the download is deleted", () -> !file.exists() && !AppHost.visibleText(again).contains("Downloaded"));
        host.close();
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() {
        // This source never ends, so the download is still running when it is cancelled.
        final String stream = "http://localhost:8357/stream";
        final AudioCacheService cache = cacheService();
        assertTrue(cache.queueDownload(stream));
        final File file = new File(cache.getFilePath(stream));
        // Waits until bytes are written, so the cancel meets a download that has really begun.
        host.runUntil("the stream is being written", () -> file.length() > 0);
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getItem(stream).state);

        cache.cancelDownload(stream);
        host.runUntil("the download is cancelled", () -> cache.getItem(stream).state == CacheItem.CacheState.CANCELLED);
        // A cancelled download leaves no partial file behind.
        assertFalse(file.exists());
        assertNotDownloading(cache);
    }

    @Test
    public void aSongAlreadyCachedOrARefusedDownloadLeavesNoNotification() {
        final AudioCacheService cache = cacheService();
        cache.queueDownload(SONG);
        host.runUntil("the song is downloaded", () -> recorder.last(PREFIX + "DOWNLOADED") != null);

        // A song that is already cached is still accepted, but the answer is ALREADY_IN_CACHE with
        // its path, and no download notification appears.
        assertTrue(cache.queueDownload(SONG));
        host.step();
        assertEquals(cache.getFilePath(SONG),
                recorder.last(PREFIX + "ALREADY_IN_CACHE").getStringExtra("com.dalrinor.tompi.extra.TO_PATH"));
        assertNotDownloading(cache);

        // An empty address is refused with false and starts nothing.
        assertFalse(cache.queueDownload(""));
        assertNotDownloading(cache);
    }

    @Test
    public void aMissingFileOrAWebPageEndsInAnErrorWithItsMessage() {
        final AudioCacheService cache = cacheService();
        final String missing = "http://localhost:8357/audio/missing.wav";
        final String page = "http://localhost:8357/7.html";
        cache.queueDownload(missing);
        host.runUntil("the download fails", () -> cache.getItem(missing).state == CacheItem.CacheState.ERROR);
        Intent error = recorder.last(PREFIX + "ERROR");
        assertEquals(missing, error.getStringExtra("com.dalrinor.tompi.extra.FILE"));
        // A failed request reports the server's status line as its message.
        assertEquals("404 Not Found", error.getStringExtra("com.dalrinor.tompi.extra.ERROR_MESSAGE"));

        cache.queueDownload(page);
        host.runUntil("the page is refused", () -> cache.getItem(page).state == CacheItem.CacheState.ERROR);
        error = recorder.last(PREFIX + "ERROR");
        assertEquals(page, error.getStringExtra("com.dalrinor.tompi.extra.FILE"));
        // The page is refused because of its content type, which the message names.
        assertTrue(error.getStringExtra("com.dalrinor.tompi.extra.ERROR_MESSAGE").contains("text/html"));
        // Neither failure leaves a file in the cache.
        assertFalse(new File(cache.getFilePath(missing)).exists());
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertNotDownloading(cache);
    }

    @Test
    public void aDownloadForAnotherRecordsFileIsSavedInThatFileThenPlays() throws Exception {
        final AudioCacheService cache = cacheService();
        // onReady is a PLAY command for the audio service; the test checks it was started by the
        // time DOWNLOADED arrived.
        final PendingIntent onReady = PendingIntent.getService(host.app, 1,
                new Intent("com.dalrinor.tompi.audio.action.PLAY", null, host.app, AudioService.class),
                PendingIntent.FLAG_IMMUTABLE);
        cache.download(SONG, false, true, onReady);
        // Another records file is chosen before the download's answers arrive.
        cache.selectFile("other_cache.dat");
        host.runUntil("the download is recorded", () -> recorder.last(PREFIX + "DOWNLOADED") != null);

        // Reads the saved file straight from disk, so the check covers what was written and not
        // the service's memory.
        final AudioCacheMap saved = new AudioCacheMap(null);
        try (InputStream in = host.app.openFileInput("audio_cache.dat")) {
            saved.readFrom(in);
        }
        assertTrue(saved.isDownloaded(SONG));
        assertTrue(new File(saved.getFilePath(SONG)).exists());
        // The records now chosen, other_cache.dat, hold no entry for the song.
        assertFalse(cache.contains(SONG));
        assertEquals("com.dalrinor.tompi.audio.action.PLAY", recorder.startedOnDownloaded.get(0).getAction());
        assertNotDownloading(cache);
    }

    @Test
    public void recordsMadeBeforeTheFileIsChosenOrWhileItIsWrittenAreSaved() throws Exception {
        final AudioCacheService cache = host.service(AudioCacheService.class);
        // The status is set before any records file is chosen and must still be there after the
        // file is chosen and loaded.
        cache.setStatus(SONG, CacheItem.CacheState.PLAYING);
        cache.selectFile("audio_cache.dat");
        host.step();
        assertEquals(CacheItem.CacheState.PLAYING, cache.getItem(SONG).state);

        final Intent save = new Intent("com.dalrinor.tompi.AudioCache.action.SAVE_CACHE", null, host.app,
                AudioCacheService.class).putExtra("com.dalrinor.tompi.extra.ONLY_IF_CHANGED", true);
        host.app.startService(save);
        host.deliverStartedServices();
        // The short pause lets the first save start before the status changes.
        Thread.sleep(2);
        cache.setStatus(SONG, CacheItem.CacheState.STOPPED);
        host.runUntil("the save", () -> recorder.last(PREFIX + "SAVED") != null);
        // The change came after the save began, so the next save of what changed writes it.
        host.app.startService(save);
        // heard keeps every broadcast, so two SAVED answers mean the second save has ended.
        host.runUntil("the second save", () -> recorder.heard.stream()
                .filter(heard -> heard.getAction().equals(PREFIX + "SAVED")).count() == 2);
        final AudioCacheMap saved = new AudioCacheMap(null);
        try (InputStream in = host.app.openFileInput("audio_cache.dat")) {
            saved.readFrom(in);
        }
        // The second save wrote the later STOPPED status.
        assertEquals(CacheItem.CacheState.STOPPED, saved.getState(SONG));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsGoneResetsTheRecord() {
        final AudioCacheService cache = cacheService();
        cache.queueDownload(SONG);
        host.runUntil("the song is downloaded", () -> recorder.last(PREFIX + "DOWNLOADED") != null);
        final File file = new File(cache.getFilePath(SONG));
        // true means the delete was taken on; the service is destroyed before it ends.
        assertTrue(cache.deleteCached(SONG));
        cache.onDestroy();
        // findCache reaches the records by file name even after the service is destroyed.
        host.runUntil("the record is reset", () -> !AudioCacheService.findCache("audio_cache.dat").isDownloaded(SONG));
        assertFalse(file.exists());
    }
}
