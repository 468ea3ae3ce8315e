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

/**
 * {@link IntentService} that loads playlists asynchronously, using {@link
 * Playlist.PlaylistLoader} and {@link Playlist.PlaylistExpander}.
 */

public class Audio357458_PlaylistManager extends IntentService {

  /**
   * The PlaylistLoader while a load is under way.
   */
  private volatile Playlist.PlaylistLoader loader;

  /**
   * The PlaylistExpander while the playlist is being expanded.
   */
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Broadcaster based on LocalBroadcastManager that signals when a playlist has been built
   * or loaded.
   */
  private LocalBroadcastManager broadcaster;

  /**
   * Tells that the work has been cancelled.
   */
  private volatile boolean cancelled;

  /**
   * Status of the playlist's loading.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * True while a manager lives in this process; a stored status of work under way is stale
   * without one.
   */
  private static volatile boolean running;

  /**
   * The current playlist.
   */
  private static Playlist currentPlaylist;

  public Audio357458_PlaylistManager() {
    // The name given to super names the worker thread. Intents reach onHandleIntent on that thread
    // one at a time.
    super("Audio357458_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    running = true;
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While the status is SAVING, the loader holds the playlist being written, so it is not marked
    // cancelled. The expander is cancelled in any status.
    if (this.status != PlaylistStatus.SAVING) {
      if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if (this.expander != null) {
      if (this.expander.isRunning() || this.expander.isPending()) {
        this.expander.cancel();
      }
    }
    running = false;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        // -- load the playlist

        this.setStatus(PlaylistStatus.LOADING);

        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The default max age is 86400000 ms, which is 24 hours.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

        // A null or empty name fails before any loader is created. When the name is null, the
        // error broadcast carries no file name.
        if (fileName == null || "".equals(fileName)) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(fileName, null);
        } else {
          final Playlist playlist = this.loadPlaylist(fileName, maxAge);

          // Cancellation wins even when a playlist was loaded, so a cancelled run never publishes
          // one. The cancelled flag is never reset, so after a cancel every later load and expand
          // in this instance reports cancelled.
          if (cancelled || (this.loader != null && this.loader.isCancelled())
                  ||
                  (this.expander != null && this.expander.isCancelled())) {

            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(fileName, null);

          } else if (playlist == null) {

            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
            // LOADING if the loader failed without throwing.
            final Intent broadcastIntent =
                    new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            this.broadcaster.sendBroadcast(broadcastIntent);

          } else {

            if (playlist != null) {
              final Intent broadcastIntent =
                      new Intent(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is set before the broadcast, so receivers that call
              // getCurrentPlaylist see the new playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              this.broadcaster.sendBroadcast(broadcastIntent);
            }
          }
        }

      } else if (ACTION_EXPAND.equals(action)) {
        // -- expand the playlist from the arrays

        this.setStatus(PlaylistStatus.EXPANDING);

        // Expanding works on the playlist from the last load or setCurrentPlaylist. With none, it
        // reports ERROR_EXPANDING without any ID.
        Playlist playlist = currentPlaylist;

        if (playlist != null) {

          final String playlistId = playlist.id;
          // Each ID must name a string array resource. A missing extra reads as 0, and
          // getStringArray throws Resources.NotFoundException for it.
          final int filesResId =
                  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId =
                  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId =
                  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId =
                  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String fileName =
                  intent.getStringExtra(EXTRA_FILENAME);

          // A null file name passes this check. savePlaylist then rejects it and broadcasts
          // ERROR_SAVING after the expanded broadcast.
          final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          if (this.cancelled) {

            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlist.id);
            playlist = null;
            return;

          } else if (playlist != null) {
            final Resources resources = this.getResources();

            if (resources != null) {

              // The expander is kept in a field so that onStartCommand and onDestroy can cancel it
              // while addItems runs.
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

              if (this.expander != null) {

                final String[] files
                        = resources.getStringArray(filesResId);
                final String[] titles
                        = resources.getStringArray(titlesResId);
                final String[] descriptions
                        = resources.getStringArray(descriptionsResId);
                final String[] trackTypes
                        = resources.getStringArray(trackTypesResId);

                final Playlist.PlaylistExpander expander = this.expander;
                // The built playlist keeps the source's ID, name, type, sharing flag, item limit
                // and genre.
                expander.playlistType = playlist.playlistType;
                expander.sharedPlaylist = playlist.sharedPlaylist;
                expander.maxItems = playlist.maxItems;
                expander.genre = playlist.genre;

                playlist = expander

                        .addItems(files, titles, descriptions, trackTypes)

                        .build();
              } else {
                playlist = null;
              }
            } else {
              playlist = null;
            }
          }

          // A cancel that arrives during addItems is seen only here, after build, and the built
          // playlist is then not published.
          if (this.expander != null && this.expander.isCancelled()) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlistId);

          } else if (playlist != null) {

            this.setStatus(PlaylistStatus.EXPANDED);
            // The player gets the expanded playlist, before currentPlaylist is replaced below.
            AudioService.onPlaylistExpanded(playlist);

            if (playlist != null) {
              final Intent broadcastIntent =
                      new Intent(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              this.broadcaster.sendBroadcast(broadcastIntent);
            }

            if (saveAfterExpanding) {
              this.savePlaylist(playlist, fileName);
            }

          } else {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
          }

        } else {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
        }

      } else if (ACTION_SAVE.equals(action)) {
        // -- save the playlist's changes to its file

        this.setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds. A null playlist or a missing file name ends in
        // ERROR_SAVING.
        this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

      } else if (ACTION_CANCEL.equals(action)) {
        // -- cancelled
      }
    }
  }

  /**
   * This runs on the main thread as each intent arrives, while onHandleIntent takes intents in
   * order. Handling cancel here lets it reach a load or expand already in progress. The cancel
   * intent is still passed to super and does nothing in onHandleIntent.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        this.stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Loads the playlist from an outside file.
   *
   * @param fileName Name of the file to load.
   * @param maxAge   Maximum age of the playlist.
   * @return The playlist, or null if it could not be loaded.
   */
  private Playlist loadPlaylist(final String fileName, final long maxAge) {
    Playlist playlist = null;

    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {

      try {

        // The time is taken before loading, so the load's own duration does not add to the file's
        // age.
        final long now = System.currentTimeMillis();

        this.loader.load(this, fileName);

        // A cancelled load returns null and leaves the status at LOADING; a failed one reports
        // ERROR_LOADING.
        if (!loader.isCancelled() && !loader.isFailed()) {

          final long age = now - this.loader.timestamp;

          // A maxAge of zero or less accepts any age. A timestamp in the future gives a negative
          // age and counts as stale. Example: maxAge 86400000 and a file saved 25 hours earlier
          // gives STALE and a null result.
          if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {

            playlist = this.loader.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);

          } else {
            this.setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.isFailed()) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

      } catch (final FileNotFoundException e) {

        // FileNotFoundException is a subclass of IOException, so its catch must stay first to
        // report NOT_FOUND.
        this.setStatus(PlaylistStatus.NOT_FOUND);

      } catch (final IOException e) {
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Saves the given playlist's contents to a file.
   *
   * @param playlist The playlist to save.
   * @param fileName Name of the file to save to.
   */
  private void savePlaylist(final Playlist playlist, final String fileName) {

    if (playlist != null && fileName != null && !"".equals(fileName)) {
      this.setStatus(PlaylistStatus.SAVING);

      // This replaces the loader field. onDestroy does not cancel the loader while the status is
      // SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);

      if (this.loader == null) {
        return;
      }

      try {
        this.loader.save(this, fileName);
        // SAVED is stored before the broadcast, so receivers that read getStatus already see it.
        this.setStatus(PlaylistStatus.SAVED);

        final Intent broadcastIntent =
                new Intent(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcaster.sendBroadcast(broadcastIntent);

        return;

      } catch (final IOException e) {
        e.printStackTrace();
      }
    }

    // -- failure if playlist is null, fileName is invalid, or writing the file fails

    this.setStatus(PlaylistStatus.ERROR_SAVING);
    this.broadcastError(fileName, null);
  }

  /**
   * Makes an {@link android.content.Intent} that loads the playlist.
   *
   * @param fileName The file to load.
   */
  static Intent createLoadIntent(final Context context, final String fileName) {
    final Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio357458_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    // A max age of 0 makes the load accept a file of any age.
    intent.putExtra(Audio357458_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Broadcasts the error that occurred.
   *
   * @param fileName The file to load or save.
   */
  private void broadcastError(final String fileName, final String playlistId) {
    final Intent broadcastIntent =
            new Intent(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is read when sending, so callers set it before calling this.
    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (fileName != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcaster.sendBroadcast(broadcastIntent);
  }

  /**
   * Sets the current status.
   *
   * @param status status
   */
  private void setStatus(final PlaylistStatus status) {
    // The status is written to SharedPreferences as well as the field, so the static getters work
    // without a service instance. commit writes synchronously on the calling thread.
    this.status = status;

    final SharedPreferences preferences =
            this.getSharedPreferences("com.dalrinor.tompi.Audio357458.PlaylistManager",
                    Context.MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PREF_KEY_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Gets the last stored status of the playlist's loading.
   *
   * @param context context
   * @return PlaylistStatus
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {

    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    final SharedPreferences preferences =
            context.getSharedPreferences("com.dalrinor.tompi.Audio357458.PlaylistManager",
                    Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains(PREF_KEY_STATUS)) {
      // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus constant,
      // for example after a constant is renamed.
      status = PlaylistStatus.valueOf(
              preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    // Work cut off when the process died is not under way any more.
    if (!running && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING
            || status == PlaylistStatus.SAVING)) {
      status = PlaylistStatus.UNKNOWN;
    }
    return status;
  }

  /**
   * Tells whether the status is still loading.
   *
   * @param context context
   * @return a boolean value
   */
  static boolean isLoading(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    // EXPANDING counts as loading here and also as saving in isSaving.
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Tells whether the list is being expanded.
   *
   * @param context context
   * @return a boolean value
   */
  static boolean isExpanding(final ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * Tells whether the status is still saving or expanding.
   *
   * @param context context
   * @return a boolean value
   */
  static boolean isSaving(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    // EXPANDING counts here as well, since an expand can end in a save.
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Gets the current playlist.
   *
   * @return playlist
   */
  static Playlist getCurrentPlaylist() {
    // The field is static, so it is shared by every caller in the process and outlives any service
    // instance.
    return currentPlaylist;
  }

  /**
   * Sets the current playlist.
   *
   * @param playlist playlist
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    Audio357458_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * Action: load the playlist.
   */
  private static final String ACTION_LOAD = "com.dalrinor.tompi.Audio357458.PlaylistManager.action.LOAD";

  /**
   * Action: save the playlist to its file.
   */
  private static final String ACTION_SAVE = "com.dalrinor.tompi.Audio357458.PlaylistManager.action.SAVE";

  /**
   * Action: cancel the playlist being loaded.
   */
  private static final String ACTION_CANCEL = "com.dalrinor.tompi.Audio357458.PlaylistManager.action.CANCEL";

  /**
   * Action: fill the current playlist with items from array resources.
   */
  private static final String ACTION_EXPAND = "com.dalrinor.tompi.Audio357458.PlaylistManager.action.EXPAND";

  /**
   * Extra: name of the file to load or write.
   */
  private static final String EXTRA_FILENAME = "com.dalrinor.tompi.PlaylistManager.extra.FILENAME";

  /**
   * Extra: status of the PlaylistManager.
   */
  private static final String EXTRA_STATUS = "com.dalrinor.tompi.PlaylistManager.extra.STATUS";

  /**
   * Extra: ID of the playlist.
   */
  private static final String EXTRA_PLAYLIST_ID = "com.dalrinor.tompi.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Extra: resource ID of the list of files to put in the playlist.
   */
  private static final String EXTRA_FILES_RES_ID = "com.dalrinor.tompi.PlaylistManager.extra.FILES_RES_ID";

  /**
   * Extra: resource ID of the list of titles to put in the playlist.
   */
  private static final String EXTRA_TITLES_RES_ID = "com.dalrinor.tompi.PlaylistManager.extra.TITLES_RES_ID";

  /**
   * Extra: resource ID of the list of descriptions to put in the playlist.
   */
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalrinor.tompi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  /**
   * Extra: resource ID of the list of trackTypes to put in the playlist.
   */
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalrinor.tompi.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Extra: maximum age (in milliseconds) of the file before it counts as stale.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalrinor.tompi.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Extra: whether the playlist is saved after it is filled from the arrays.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalrinor.tompi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Broadcast: the playlist has been loaded.
   */
  private static final String BROADCAST_PLAYLIST_LOADED = "com.dalrinor.tompi.Audio357458.PlaylistManager.broadcast.PLAYLIST_LOADED";

  /**
   * Broadcast: the playlist could not be loaded.
   */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalrinor.tompi.Audio357458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  /**
   * Broadcast: the playlist has been filled from the arrays.
   */
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalrinor.tompi.Audio357458.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  /**
   * Broadcast: the work stopped because an error occurred.
   */
  private static final String BROADCAST_ERROR = "com.dalrinor.tompi.Audio357458.PlaylistManager.broadcast.ERROR";

  /**
   * Broadcast: the playlist has been saved.
   */
  private static final String BROADCAST_PLAYLIST_SAVED = "com.dalrinor.tompi.Audio357458.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
   * Key under which the current status is stored.
   */
  private static final String PREF_KEY_STATUS = "STATUS";

  /**
   * Gets the prefix for {@link Audio357458_PlaylistManager}.
   *
   * @return String
   */
  public static String getActionPrefix() {
    // This prefix matches the ACTION_ and BROADCAST_ constants but not the EXTRA_ ones, which lack
    // the Audio357458 segment.
    return "com.dalrinor.tompi.Audio357458.PlaylistManager.";
  }
}
