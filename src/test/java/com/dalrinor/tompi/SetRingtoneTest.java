/*
 * Tests setting a row's track as ringtone, notification sound or alarm sound from the row's
 * context menu. device prepares each test's device: write access to system settings follows the
 * WRITE_SETTINGS grant, shared storage reads as mounted, an in-memory media store is registered,
 * and a receiver records SetRingtoneService's last outcome action. Tests open a screen from the
 * home screen, choose an entry on a row, then call defaultSound. defaultSound waits for the
 * outcome and follows the kind's default sound URI through its media store row to the copied file,
 * whose bytes are compared with the bundled asset or the downloaded file.
 */
package com.dalrinor.tompi;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_SETTINGS;
import static android.provider.MediaStore.Audio.AudioColumns.IS_ALARM;
import static android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
import static android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.ContentServer;

/**
 * Set as ringtone, notification sound or alarm from a row's menu: the copy, its media store row
 * and the default sound of the kind, the refusals, and the permission flow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class SetRingtoneTest {

    private final AppHost host = new AppHost();
    /**
     * The last action the service broadcast, RINGTONE_SET or ERROR. It is null until an answer
     * arrives, and a test clears it before a second request.
     */
    private String outcome;

    /**
     * The device: write access to system settings follows the WRITE_SETTINGS grant, shared
     * storage is mounted, a media store runs; and an ear on the service's outcome.
     */
    @Before
    public void device() {
        // MODE_DEFAULT makes the app op defer to the permission, so each test controls write
        // access to settings just by granting or not granting WRITE_SETTINGS.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Puts MediaStoreProvider below in place of the media store authority, so inserts and
        // queries by the app reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        final IntentFilter filter = new IntentFilter("com.dalrinor.tompi.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.dalrinor.tompi.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                outcome = intent.getAction();
            }
        }, filter);
    }

    @Test
    public void notificationSoundIsACopyOfTheBundledTrack() throws Exception {
        // Both permissions are granted up front, so neither a dialog nor a permission request
        // comes in between.
        shadowOf(host.app).grantPermissions(WRITE_SETTINGS, WRITE_EXTERNAL_STORAGE);
        final Activity screen = open("Morning Podcast");
        choose(screen, "Sunrise", "Set as notification sound");
        final File sound = defaultSound(RingtoneManager.TYPE_NOTIFICATION, IS_NOTIFICATION);
        // The copy must be in the public notifications directory and match the bundled asset byte
        // for byte.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                sound.getParentFile());
        assertArrayEquals(read(host.app.getAssets().open("Audio357612/sunrise.mp3")),
                Files.readAllBytes(sound.toPath()));
    }

    @Test
    public void ringtoneIsDownloadedAndAlarmCopied() throws Exception {
        ContentServer.ensureRunning();
        shadowOf(host.app).grantPermissions(WRITE_SETTINGS, WRITE_EXTERNAL_STORAGE);
        final Activity screen = open("Songs and Radio");
        choose(screen, "Download Song", "Set as ringtone");
        final File ringtone = defaultSound(RingtoneManager.TYPE_RINGTONE, IS_RINGTONE);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                ringtone.getParentFile());
        // The ringtone is a download: the same address is read again here to get the bytes it must
        // equal.
        assertArrayEquals(read(new URL("http://localhost:8357/audio/remote-1.wav").openStream()),
                Files.readAllBytes(ringtone.toPath()));

        // Cleared so that defaultSound waits for the alarm's own outcome and not the ringtone's.
        outcome = null;
        choose(screen, "Third Song", "Set as alarm sound");
        final File alarm = defaultSound(RingtoneManager.TYPE_ALARM, IS_ALARM);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                alarm.getParentFile());
        assertArrayEquals(read(host.app.getAssets().open("Audio357488/third-song.mp3")),
                Files.readAllBytes(alarm.toPath()));
    }

    @Test
    public void liveStreamAndRingtoneWithoutTelephonyAreRefused() {
        shadowOf(host.app).grantPermissions(WRITE_SETTINGS, WRITE_EXTERNAL_STORAGE);
        final Activity screen = open("Songs and Radio");
        choose(screen, "Live Radio", "Set as notification sound");
        // A live stream is refused with a toast, so no outcome is broadcast.
        assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());

        // With no phone type, the row's menu must leave out Set as ringtone but keep the other
        // kinds.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        final List<String> entries = new ArrayList<>();
        final ContextMenuBuilder menu = AppHost.contextMenu(screen.getWindow().getDecorView(), "First Song");
        for (int i = 0; i < menu.size(); i++) {
            entries.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        assertTrue(entries.toString(), entries.contains("Set as alarm sound"));
        assertFalse(entries.toString(), entries.contains("Set as ringtone"));
    }

    @Test
    public void deniedStoragePermissionDropsThePendingRequest() {
        // No permissions are granted, so choosing an entry first asks, through a dialog, for write
        // access to system settings; the dialog's positive button opens the system settings screen
        // for this package.
        final Activity screen = open("Morning Podcast");
        choose(screen, "Breakfast", "Set as alarm sound");
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Allow changing system settings to set the sound.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
        final ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.dalrinor.tompi", settings.intent.getDataString());

        // Write access granted on the system screen; storage then asked for and denied.
        shadowOf(host.app).grantPermissions(WRITE_SETTINGS);
        // Returning RESULT_OK with the grant in place moves the flow on to asking for storage.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        final ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] { WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        // Delivers the denial the way the system would, through the activity's own callback.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });

        // Coming back from the settings screen once more does not resume the dropped request.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // No started service may be SetRingtoneService; a start would mean the dropped request
        // came back.
        for (Intent started : shadowOf(host.app).getAllStartedServices()) {
            assertNotEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void failedDownloadReportsAnError() throws Exception {
        ContentServer.ensureRunning();
        final Intent intent = new Intent(host.app, SetRingtoneService.class);
        // Starts the service directly, without a screen, with a remote item at an address the
        // download is expected to fail on.
        intent.putExtra("com.dalrinor.tompi.SetRingtoneService.AUDIO_ITEM", new AudioItem(AudioItem.ItemType.REMOTE,
                "http://localhost:8357/audio/missing.wav", "Missing", ""));
        intent.putExtra("com.dalrinor.tompi.SetRingtoneService.AUDIO_FOLDER", "Audio357488");
        intent.putExtra("com.dalrinor.tompi.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        host.app.startService(intent);
        host.runUntil("the service's outcome", () -> outcome != null);
        assertEquals("com.dalrinor.tompi.SetRingtoneService.ERROR", outcome);
        // After the failure the default ringtone is still unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    private Activity open(String title) {
        final Activity home = host.launch(Activity000.class);
        host.tap(home.getWindow().getDecorView(), title);
        return host.followStartedActivity(home);
    }

    /**
     * Waits until the row is shown, since a screen's list can fill after it opens, then picks the
     * entry from that row's context menu.
     */
    private void choose(Activity screen, String row, String entry) {
        final View root = screen.getWindow().getDecorView();
        host.runUntil(row + " in the list", () -> AppHost.visibleText(root).contains(row + "\n"));
        host.chooseContextItem(screen, AppHost.contextMenu(root, row), entry);
    }

    /**
     * The file that the kind's default sound points at, once the service reports it set; its
     * media store row must be marked as that kind.
     */
    private File defaultSound(int type, String kindColumn) {
        host.runUntil("the service's outcome", () -> outcome != null);
        assertEquals("com.dalrinor.tompi.SetRingtoneService.RINGTONE_SET", outcome);
        // The default URI carries the id of the row the service inserted. The row's kind column
        // must read 1, and its data column gives the copied file's path.
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        try (Cursor row = host.app.getContentResolver().query(uri,
                new String[] { MediaStore.MediaColumns.DATA, kindColumn }, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(1));
            return new File(row.getString(0));
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        // try-with-resources closes the stream even if the read throws.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /** The device's media store, as far as the app uses it: rows added and found by id. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows live in memory for this provider instance and are never removed; a row's id is its
         * list position plus one.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores a copy of the values, so the caller's later changes to its ContentValues do
            // not alter the stored row.
            rows.add(new ContentValues(values));
            // The first insert gets id 1, the second id 2, and so on.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            final MatrixCursor cursor = new MatrixCursor(projection);
            // Id 1 reads rows.get(0); an id with no row throws IndexOutOfBoundsException.
            final ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
            final Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // SQLite keeps a boolean as 1 or 0.
                final Object value = row.get(projection[i]);
                // A true IS_ALARM, for example, is returned as 1, which is what defaultSound's
                // getInt checks; other values pass through as stored.
                values[i] = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value;
            }
            cursor.addRow(values);
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
