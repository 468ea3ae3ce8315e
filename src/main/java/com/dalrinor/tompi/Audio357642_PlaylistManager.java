/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * intent action: loadPlaylist and savePlaylist do the file work through a PlaylistLoader, and
 * expansion appends resource string arrays to the current playlist through a PlaylistExpander.
 * writeStatus keeps progress both in the status field and in SharedPreferences, so static helpers
 * such as readStatus and isLoading can query it from other components. The static currentPlaylist
 * is shared: a successful load or expansion replaces it, and expand and save read it, so a load or
 * setCurrentPlaylist must come first or they report an error. Cancellation is taken in
 * onStartCommand on the main thread, which flags the loader and expander that the worker checks
 * after they return.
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

public class Audio357642_PlaylistManager extends IntentService {

    /**
     * ACTION
     *
     */
    private static final String ACTION_LOAD = "com.dalrinor.tompi.Audio357642.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalrinor.tompi.Audio357642.PlaylistManager.action.EXPAND";
    /**
     * Never does work in onHandleIntent; onStartCommand acts on it before it is queued.
     */
    private static final String ACTION_CANCEL = "com.dalrinor.tompi.Audio357642.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.dalrinor.tompi.Audio357642.PlaylistManager.action.SAVE";

    /**
     * BROADCAST ACTION
     *
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.dalrinor.tompi.Audio357642.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent with EXTRA_STATUS naming why nothing was loaded, plus the filename.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.dalrinor.tompi.Audio357642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.dalrinor.tompi.Audio357642.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries EXTRA_STATUS and, when known, the filename or the playlist id.
     */
    private static final String ACTION_BROADCAST_ERROR = "com.dalrinor.tompi.Audio357642.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.dalrinor.tompi.Audio357642.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * EXTRAS
     *
     */
    private static final String EXTRA_FILENAME = "com.dalrinor.tompi.PlaylistManager.extra.FILENAME";
    /**
     * Zero or negative turns the staleness check off; onHandleIntent falls back to 86400000 only
     * when the extra is absent.
     */
    private static final String EXTRA_MAX_AGE_MSEC = "com.dalrinor.tompi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This and the next three extras name string-array resources and are read with a default of 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dalrinor.tompi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalrinor.tompi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalrinor.tompi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalrinor.tompi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Works together with EXTRA_FILENAME, which gives the file the expanded playlist is saved to.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANSION = "com.dalrinor.tompi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.dalrinor.tompi.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dalrinor.tompi.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives a single service instance while the process lives; written by
     * successful loads and expansions and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Last status passed to writeStatus; broadcastError and the not-loaded broadcast read it, so
     * status must be written before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * True while a manager lives in this process; a stored status of work under way is stale
     * without one.
     */
    private static volatile boolean running;
    /**
     * Kept in a field so onStartCommand and onDestroy, which run on the main thread, can flag the
     * current load or save; volatile makes the worker's assignment visible there.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared in this instance, so any LOAD or EXPAND handled
     * later by the same instance also reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio357642_PlaylistManager() {
        super("Audio357642_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the playlist file given as intent extra.
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio357642_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means loads started by this intent skip the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MSEC, 0L);
        return intent;
    }

    /**
     * Loads the given playlist file. If maxAgeMillisecs is positive, a file older than
     * that (or dated in the future) is reported as stale and not returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Each load replaces the loader field, so a cancel reaches the newest loader.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            long now;
            try {
                // Taken before load() so the age is measured from when the request started.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader yields null without a status write; onHandleIntent then
                // reports it as CANCELLED_LOADING.
                if (loader.isCancelled()) {
                    return playlist;
                }
                if (loader.isFailed()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Example: now = 10000 and timestamp = 4000 give age 6000, which is stale when
                // the max age is 5000. A negative age means the file is dated in the future.
                long age = now - loader.timestamp;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    writeStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Reached only when the load was neither cancelled, failed nor stale.
                playlist = loader.getPlaylist(this);

                writeStatus(PlaylistStatus.FRESH);

                // The player is told before onHandleIntent sets currentPlaylist and sends the
                // loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it.
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences("com.dalrinor.tompi.Audio357642.PlaylistManager", Context.MODE_PRIVATE);
        // With no stored key the result stays UNKNOWN.
        if (prefs != null && prefs.contains("STATUS")) {
            // writeStatus stores enum name(), so valueOf maps the string back to the constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        // Work cut off when the process died is not under way any more.
        if (!running && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING
                || status == PlaylistStatus.SAVING)) {
            status = PlaylistStatus.UNKNOWN;
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.dalrinor.tompi.Audio357642.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty filename, touches no file and yields ERROR_SAVING
        // plus an error broadcast.
        if (playlist != null && filename != null && !"".equalsIgnoreCase(filename)) {
            writeStatus(PlaylistStatus.SAVING);
            // The save also goes through the loader field; onDestroy leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is committed before the broadcast, so a receiver calling readStatus
                // already sees it.
                writeStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(intent);

            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
            }
        } else {
            writeStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences("com.dalrinor.tompi.Audio357642.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", this.status.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as
                // writeStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current status field, so each caller writes the matching status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading as well.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
            // True for SAVING and also for EXPANDING.
            return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets readStatus trust a stored LOADING, EXPANDING or SAVING status while this instance
        // exists.
        running = true;

        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless the status is SAVING, so an
        // ongoing save is not flagged.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        // Cleared after the cancels, so readStatus reports interrupted work as UNKNOWN from now
        // on.
        running = false;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the filename check, so a missing filename goes from LOADING
                // straight to ERROR_LOADING.
                writeStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MSEC, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = null;

                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A cancel flag, a cancelled loader, or an expander left cancelled by an
                    // earlier expansion in this instance all report this load as cancelled.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if(playlist != null) {
                        if(playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;

                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist last wrote, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);

                // A local copy keeps the base playlist fixed even if setCurrentPlaylist is called
                // during expansion.
                final Playlist currentPlaylist = Audio357642_PlaylistManager.currentPlaylist;

                if (currentPlaylist != null) {
                    Playlist playlist = null;
                    final String playlistId = currentPlaylist.id;

                    final int filesArrResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off; a null filename with the flag set
                    // still reaches savePlaylist, which then writes ERROR_SAVING and broadcasts an
                    // error.
                    boolean saveAfterExpansion = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false);

                    // Checked before any resources are read, so a pending cancel skips the work.
                    if (cancelled) {
                        // No expansion, and nothing more to report.
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and title; the
                            // source fields are copied onto it below.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                            if (this.expander != null) {
                                final String[] files = res.getStringArray(filesArrResId);
                                final String[] titles = res.getStringArray(titlesArrResId);
                                final String[] descriptions = res.getStringArray(descriptionsArrResId);
                                final String[] trackTypes = res.getStringArray(trackTypesArrResId);

                                this.expander.sourceDir = currentPlaylist.sourceDir;
                                this.expander.sourcePath = currentPlaylist.sourcePath;
                                this.expander.sourceUri = currentPlaylist.sourceUri;
                                this.expander.sourceType = currentPlaylist.sourceType;

                                playlist = this.expander.addItems(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // cancel() may be called from onStartCommand during addItems(), so cancellation is
                    // checked only after it returns.
                    if (this.expander != null && this.expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // A null result, for example when getResources returned null, leads to
                    // ERROR_EXPANDING.
                    if(playlist != null) {
                        writeStatus(PlaylistStatus.EXPANDED);

                        // The static currentPlaylist is replaced only after this call, which
                        // hands the expanded playlist to the player.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            Audio357642_PlaylistManager.currentPlaylist = playlist;

                            expandedIntent.putExtra(
                                    EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saves the expanded playlist, not the one it was built from, to the
                        // filename from this expand intent.
                        if(saveAfterExpansion) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand, so the error broadcast carries neither a
                    // filename nor a playlist id.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }

            } else if(ACTION_SAVE.equals(action)) {
                writeStatus(PlaylistStatus.SAVING);

                // Saves the shared current playlist; savePlaylist writes SAVING again itself.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so these
                // flags reach a task the worker is already running.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service; onDestroy then cancels again and clears running.
                stopSelf();
            }
        }
        // super still queues the intent, including CANCEL, which onHandleIntent ignores.
        return super.onStartCommand(intent, flags, startId);
    }

}
