/*
 * Handles each start intent on IntentService's worker thread, one at a time. copy writes the file,
 * addToMediaStore registers it, and the MediaStore uri becomes the default for the requested kind.
 * An IOException or SecurityException anywhere on that path still ends in a broadcast, the ERROR
 * one, so a screen waiting for the outcome hears back.
 */
package com.dalrinor.tompi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared folder of a sound kind (Ringtones, Notifications or Alarms),
 * adds the copy to MediaStore as that kind and makes it the default sound of the kind. The
 * screens start it with the track, its playlist's asset folder and a RingtoneManager type, and
 * hear back through the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.dalrinor.tompi.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.dalrinor.tompi.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.dalrinor.tompi.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.dalrinor.tompi.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.dalrinor.tompi.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means a phone ringtone.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR so that any caught failure below leaves the error broadcast in place; it
        // turns into RINGTONE_SET only after the default has been stored.
        String action = ACTION_ERROR;
        try {
            // The file must exist before MediaStore is told about it, and the uri MediaStore
            // returns is what RingtoneManager stores as the default.
            final Uri uri = addToMediaStore(copy(item, folder, type), item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = ACTION_RINGTONE_SET;
        } catch (IOException | SecurityException e) {
            // The exception is logged and swallowed, so the caller learns of it only through the
            // ERROR broadcast.
            Log.w(TAG, "Unable to set " + item.uri, e);
        }
        // The broadcast carries no extras, so listeners tell the outcome by its action alone.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Writes the track into the kind's shared folder under the name its uri ends with. A bundled
     * track is read from the playlist's asset folder (an empty folder leaves the uri as is), a
     * remote one is downloaded.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // The kind decides the public folder; for example, TYPE_ALARM writes under Alarms.
        final File dir = Environment.getExternalStoragePublicDirectory(directoryOf(type));
        // Creates the folder if it is missing; a folder that cannot be made shows up as the
        // FileOutputStream's IOException.
        dir.mkdirs();
        // The file takes the uri's last segment: a uri of sounds/bell.mp3 gives bell.mp3, and an
        // existing file of that name is overwritten.
        final File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        // Example: folder birds and uri tweet.mp3 open the asset birds/tweet.mp3, while a null or
        // empty folder opens tweet.mp3.
        final String asset = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
        // Both streams are closed when the copy ends or throws.
        try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.url).openStream();
             OutputStream out = new FileOutputStream(file)) {
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    /**
     * Any type other than notification or alarm, TYPE_RINGTONE included, maps to the Ringtones
     * folder.
     */
    private static String directoryOf(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Adds the file to the media store, marked as the one kind of sound, and returns its uri.
     */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        final String path = file.getAbsolutePath();
        final ContentValues values = new ContentValues();
        // DATA holds the absolute path, which is how MediaStore finds the file's contents.
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The MIME type is guessed from the file's extension alone.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        // For the three known types exactly one of these flags is true, so the sound is listed
        // only under its own kind.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null uri from insert becomes an IOException, so onHandleIntent sends ERROR instead of
        // storing a null default.
        if (uri == null) {
            throw new IOException("The media store did not take " + path);
        }
        return uri;
    }
}
