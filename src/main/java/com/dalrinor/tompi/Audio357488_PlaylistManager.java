/*
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread,
 * reporting each outcome as a local broadcast whose action starts with getActionPrefix(). Every
 * step writes a PlaylistStatus both to a field and to private shared preferences, so other
 * components can read it through getStatus; a stored in-progress status counts as UNKNOWN when no
 * manager is running in the process. A loaded or expanded playlist becomes the static current
 * playlist, which EXPAND and SAVE then take as their input. A CANCEL intent is acted on in
 * onStartCommand on the main thread by flagging the loader and expander, which the worker checks
 * after or during its work.
 */
package com.dalrinor.tompi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio357488_PlaylistManager extends IntentService {

    /**
     * Intent actions the service accepts: onHandleIntent dispatches LOAD, EXPAND and SAVE, while
     * CANCEL takes effect in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.dalrinor.tompi.Audio357488.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalrinor.tompi.Audio357488.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalrinor.tompi.Audio357488.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalrinor.tompi.Audio357488.PlaylistManager.action.CANCEL";
    /**
     * Actions of the local broadcasts sent back; NOT_LOADED and ERROR also carry the status name
     * under EXTRA_STATUS.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.dalrinor.tompi.Audio357488.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.dalrinor.tompi.Audio357488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.dalrinor.tompi.Audio357488.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.dalrinor.tompi.Audio357488.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = "com.dalrinor.tompi.Audio357488.PlaylistManager.broadcast.ERROR";

    /**
     * The status is kept in its own preferences file under a single key, as the name of a
     * PlaylistStatus constant.
     */
    private static final String PREFERENCES_NAME = "com.dalrinor.tompi.Audio357488.PlaylistManager";
    private static final String PREFERENCES_STATUS_KEY = "STATUS";

    /**
     * Example: "com.dalrinor.tompi.Audio357488.PlaylistManager.action.LOAD" gives
     * "com.dalrinor.tompi.Audio357488.PlaylistManager.", which also begins every broadcast
     * action below.
     */
    public static String getActionPrefix() {
        return ACTION_LOAD.replace("action.LOAD", "");
    }

    /**
     * Extra keys use a prefix without the Audio357488 part, so they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.dalrinor.tompi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalrinor.tompi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dalrinor.tompi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalrinor.tompi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalrinor.tompi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalrinor.tompi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalrinor.tompi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.dalrinor.tompi.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dalrinor.tompi.PlaylistManager.extra.STATUS";

    /**
     * Set in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last value passed to setStatus; broadcastNotLoaded and broadcastError send its
     * name, so the status must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * True while a manager lives in this process; a stored status of work under way is stale
     * without one.
     */
    private static volatile boolean running;
    /**
     * Written on the worker thread by onHandleIntent and read on the main thread by onStartCommand
     * and onDestroy to cancel work under way; the loader field is reused for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by a CANCEL intent; LOAD checks it after loading and EXPAND before
     * building.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by broadcastLoaded and broadcastExpanded just before they send, so receivers
     * calling getCurrentPlaylist see the new playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * With no preferences or no stored key the result is UNKNOWN; a stored string that is not a
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audio357488_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCES_STATUS_KEY)) {
            ret = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        // Work cut off when the process died is not under way any more.
        if (!running && (ret == PlaylistStatus.LOADING || ret == PlaylistStatus.EXPANDING
                || ret == PlaylistStatus.SAVING)) {
            ret = PlaylistStatus.UNKNOWN;
        }
        return ret;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, since an EXPAND intent can
        // finish with a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio357488_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio357488_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(Audio357488_PlaylistManager.ACTION_LOAD, null, context, Audio357488_PlaylistManager.class);
        intent.putExtra(Audio357488_PlaylistManager.EXTRA_FILENAME, playlistFileName);
        // A max age of 0 turns off the freshness check in loadPlaylist, so a saved playlist of any
        // age loads.
        intent.putExtra(Audio357488_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy; getStatus relies on it to discard in-progress statuses left by a
        // process that died.
        running = true;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written and is left to finish;
        // otherwise a running or pending load is marked cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        running = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here, as the intent arrives, because onHandleIntent may be busy
            // with a load or expand; the CANCEL intent is still queued by super.onStartCommand and
            // does nothing there.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first, so even the empty-name error below passes through it.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default is 86,400,000 ms and applies only when the extra is absent;
                // createLoadIntent always sets 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A null name yields an ERROR broadcast without a file name extra, since
                // broadcastError skips nulls; an empty name is sent as is.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                } else {
                    Playlist playlistToLoad = loadPlaylist(playlistFileName, maxAgeMillis);
                    // Cancellation overrides the result: even when loadPlaylist returned a
                    // playlist, set FRESH and passed it to AudioService, the status becomes
                    // CANCELLED_LOADING and no LOADED broadcast is sent. A cancelled expander from
                    // an earlier EXPAND on this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else if (playlistToLoad != null) {
                        // Also makes the loaded playlist the current one.
                        broadcastLoaded(playlistFileName, playlistToLoad);
                    } else {
                        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastNotLoaded(playlistFileName);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so it must have been set by an
                // earlier load, expand or setCurrentPlaylist.
                Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand != null) {
                    String expandPlaylistId = playlistToExpand.id;
                    Playlist expandedPlaylist = null;
                    // The four array resource ids default to 0, so an EXPAND intent has to carry
                    // all of them; the arrays are passed together to addItems.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set and a non-empty file name; an empty name turns it
                    // off whatever the extra says, while a null name still reaches savePlaylist
                    // and ends in ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = "".equals(playlistFileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any work, so a cancel that arrived earlier ends the expand
                    // without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel the
                            // build while addItems and build run.
                            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (this.expander != null) {
                                final String[] fileNames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descrsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // carry the current playlist's settings over to the expanded one
                                Playlist.PlaylistExpander builder = this.expander;
                                // Current index, shuffle, position and repeat mode carry over, so
                                // playback continues in the expanded playlist.
                                builder.currentIndex = playlistToExpand.currentIndex;
                                builder.shuffleMode = playlistToExpand.shuffleMode;
                                builder.position = playlistToExpand.position;
                                builder.repeatMode = playlistToExpand.repeatMode;
                                expandedPlaylist = builder.addItems(fileNames, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build wins even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before broadcastExpanded
                        // replaces the current playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(expandedPlaylist);
                        // The save reuses the intent's file name; status then goes from EXPANDED
                        // through SAVING to SAVED or ERROR_SAVING, and its broadcast follows
                        // EXPANDED.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandPlaylistId);
                    }
                } else {
                    // No current playlist: ERROR_EXPANDING is sent with neither a file name nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; savePlaylist writes SAVING again or
                // ERROR_SAVING if the playlist or name is missing.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file is fresh
     * enough, then sets FRESH and hands it to AudioService; otherwise it returns null and sets
     * STALE, NOT_FOUND or ERROR_LOADING, while a cancelled load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String fileName, final long maxAgeMillis) {
        Playlist ret = null;
        loader = new Playlist.PlaylistLoader();
        PlaylistStatus errorStatus = null;
        if (loader != null) {
            try {
                // Age is measured from the time before loading. Example: with maxAgeMillis
                // 86,400,000 and a timestamp two days before start, age is 172,800,000 and the
                // result is STALE. A timestamp after start gives a negative age, which is also
                // STALE unless maxAgeMillis is 0 or less.
                long start = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long lastModified = loader.timestamp;
                    long age = start - lastModified;
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        ret = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(ret);
                    } else {
                        errorStatus = PlaylistStatus.STALE;
                    }
                } else if (loader.isFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException fnfe) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        if (errorStatus != null)
            setStatus(errorStatus);
        return ret;
    }

    /**
     * A missing playlist or an empty or null name fails at once with ERROR_SAVING. Otherwise the
     * playlist is wrapped in a new loader that replaces the loader field, and onDestroy leaves
     * that loader alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made right after already reads the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString(PREFERENCES_STATUS_KEY, status.name());
                prefsEd.commit();
            }
        }
    }

    /**
     * The current playlist is replaced before sending so that receivers reading it see the loaded
     * one.
     */
    private void broadcastLoaded(String playlistFileName, Playlist playlistLoaded) {
        if (playlistLoaded != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlistLoaded);
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistLoaded.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
     */
    private void broadcastNotLoaded(String playlistFileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Receivers get only the playlist id and read the playlist itself through getCurrentPlaylist,
     * set just before.
     */
    private void broadcastExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(expandedPlaylist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Status comes from the field, and the file name and id are added only when non-null. Example:
     * EXPAND with no current playlist sends just ERROR_EXPANDING.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

}
