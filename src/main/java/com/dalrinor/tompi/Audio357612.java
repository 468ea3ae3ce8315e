/*
 * Shows one playlist as a list with play, pause, previous, next, shuffle and repeat controls, and
 * drives a bound audio playback service and a bound audio cache service. The playlist is either
 * built at once from resource arrays or requested from a playlist manager service, which loads a
 * saved JSON file or expands the list from resources and answers with local broadcasts. Receivers
 * registered in onStart and removed in onStop carry player state, seek position, now-playing text,
 * cache changes and playlist results back into the views. Commands reach the player as start
 * intents built from action strings the service supplies, after the shared Playlist has been
 * handed over with setPlaylist. Whether the service holds the same list as this screen decides
 * which controls act on the player and which only move the local cursor. Row context menus set a
 * track as ringtone, notification or alarm sound after permission steps, share it, fetch its
 * metadata into an info dialog, or drive caching.
 */
package com.dalrinor.tompi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control buttons and for the adapter's row clicks and
 * row context menus, so every user command on this screen comes back to a method of this class.
 */
public class Audio357612 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Turns player broadcasts into view updates. Every action is ignored unless the service's
     * playlist is the same list as this screen's, so a player busy with another list never moves
     * this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingCurrentPlaylist is also false while audioService is null, so broadcasts
            // that arrive before the bind completes are dropped here.
            if (!Audio357612.this.isPlayingCurrentPlaylist())
                return;

            if ("com.dalrinor.tompi.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalrinor.tompi.extra.STATE");
                intent.getIntExtra("com.dalrinor.tompi.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the extra is missing or names no PlaybackState, so the
                // sender must put one of the enum's exact names in the STATE extra.
                AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(state);
                switch (s) {
                    case Stopped:
                        // onStop sets seekBar to null, so the view is looked up again before it is
                        // reset to the start.
                        if (Audio357612.this.seekBar == null) {
                            Audio357612.this.seekBar = Audio357612.this.findViewById(R.id.seekbar);
                        }
                        if (Audio357612.this.seekBar != null) {
                            Audio357612.this.seekBar.setProgress(0);
                        }
                        Audio357612.this.setCurrentTimeText("0:00");
                        Audio357612.this.updatePlayControls(false);
                        Audio357612.this.stopBlinking();
                        // The title is cleared on stop, except when it already shows the "no
                        // track" string, so that message stays visible. A null statusText is left
                        // alone as well.
                        if (Audio357612.this.statusText != null && !Audio357612.this.statusText.equals(getString(R.string.no_track)))
                            Audio357612.this.setTrackTitle("");
                        break;
                    case Preparing:
                        // For Preparing the title is read straight from the service, so the row
                        // being prepared is named before playback begins; the position is shown as
                        // zero until Playing arrives.
                        if (Audio357612.this.audioService != null)
                            Audio357612.this.setTrackTitle(Audio357612.this.audioService.getNowPlayingText());
                        Audio357612.this.updatePlayControls(true);
                        Audio357612.this.stopBlinking();
                        if (Audio357612.this.seekBar != null) {
                            Audio357612.this.seekBar.setProgress(0);
                        }
                        Audio357612.this.setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updateSeekBar sets max and position from the service and, while the
                        // service is playing, schedules progressUpdater to tick the bar once a
                        // second.
                        Audio357612.this.updateSeekBar();
                        Audio357612.this.updatePlayControls(true);
                        Audio357612.this.stopBlinking();
                        break;
                    case Paused:
                        Audio357612.this.updatePlayControls(false);
                        // Paused makes the current-time text blink through blinkController; every
                        // other state calls stopBlinking, which also makes the text visible again.
                        Audio357612.this.startBlinking();
                        break;
                }

                // Each state change redraws every row, so the row of the track that just changed
                // state is drawn anew. recyclerView is used without a null check and must exist,
                // which onCreate ensures.
                RecyclerView.Adapter adapter = Audio357612.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dalrinor.tompi.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio357612.this.seekBar != null) {
                    // The position is in the same units as the bar's max, which updateSeekBar
                    // takes from getDuration, so the bar and the time text stay in step.
                    int seekPosition = intent.getIntExtra("com.dalrinor.tompi.extra.SEEK_POSITION", 0);
                    Audio357612.this.seekBar.setProgress(seekPosition);
                    Audio357612.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.dalrinor.tompi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String np = intent.getStringExtra("com.dalrinor.tompi.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the "no track" string. A real text is blanked
                // when the service is stopped and the title does not already read "no track"; for
                // example, a stopped player announcing its last track leaves the title empty.
                if (np == null || np.length() == 0) {
                    np = Audio357612.this.getString(R.string.no_track);
                } else if (Audio357612.this.audioService != null && Audio357612.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Audio357612.this.statusText != null && !Audio357612.this.statusText.equals(getString(R.string.no_track))) {
                    np = "";
                }

                Audio357612.this.setTrackTitle(np);
            } else if ("com.dalrinor.tompi.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalrinor.tompi.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the title; play controls and the seek bar are
                // left as they are.
                String errorMessage = intent.getStringExtra("com.dalrinor.tompi.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio357612.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the cache service's STATUS_CHANGE and LOADED broadcasts, as set up in onStart.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Loaded records are checked against the files and the player; every change is drawn.
            if ("com.dalrinor.tompi.AudioCache.broadcast.LOADED".equals(intent.getAction()))
                Audio357612.this.syncCache();
            // Both actions redraw the list, so a status change on any cached record shows in its
            // row straight away.
            if (Audio357612.this.recyclerView != null && Audio357612.this.recyclerView.getAdapter() != null)
                Audio357612.this.recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Handles playlist manager results. The new list is taken from the manager's static current
     * playlist, not from the intent, so the manager must set that before it broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrinor.tompi.Audio357612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before this.playlist is replaced, so it compares the service's list
                // with the old local one. It stays true when the service holds no playlist, and is
                // false when no service is bound.
                boolean isCurrentPlaylist = true;
                if (Audio357612.this.audioService == null
                        || (Audio357612.this.audioService.getPlaylist() != null && !Audio357612.this.audioService.getPlaylist().isSameList(Audio357612.this.playlist)))
                    isCurrentPlaylist = false;

                // The modes are read before the swap, preferences first, and forced onto the
                // loaded list, so a saved file cannot undo the user's current shuffle and repeat
                // choice.
                Playlist.RepeatMode repeatMode = Audio357612.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio357612.this.getShuffleMode();
                Playlist newPlaylist = Audio357612_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio357612.this.playlist = newPlaylist;
                    Audio357612.this.playlist.repeatMode = repeatMode;
                    Audio357612.this.playlist.shuffleMode = shuffleMode;
                    // adoptPlaylist keeps the service's place in the new list; when the old list
                    // was the one the service played, setPlaylist below hands it over again with
                    // the retry count reset.
                    Audio357612.this.adoptPlaylist(Audio357612.this.playlist);
                    Audio357612.this.refreshPlaylistView();
                    Audio357612.this.updateShuffleIcon(Audio357612.this.getShuffleMode());
                    Audio357612.this.updateRepeatIcon(Audio357612.this.getRepeatMode());

                    // A loaded list is written back at once. The expanded branch below does not
                    // save here, because expandPlaylist already asks the manager to save after
                    // expanding.
                    Audio357612.this.savePlaylist();

                    // isCurrentPlaylist can only be true when audioService was non-null above, so
                    // this dereference has a bound service.
                    if (isCurrentPlaylist) {
                        Audio357612.this.audioService.setPlaylist(Audio357612.this.playlist);
                        Audio357612.this.audioService.retryCount = 0;
                    }

                    Audio357612.this.updateSeekBar();
                    // Loading a new list redraws the seek bar but not the blink, so a player still
                    // paused on this list starts blinking again here.
                    if (Audio357612.this.audioService != null && Audio357612.this.isPlayingCurrentPlaylist()
                            && Audio357612.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio357612.this.startBlinking();
                    }
                }
            } else if ("com.dalrinor.tompi.Audio357612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from resources; the manager answers
                // later with PLAYLIST_EXPANDED or an ERROR status.
                Audio357612.this.expandPlaylist();
            } else if ("com.dalrinor.tompi.Audio357612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, except nothing is saved here and the refresh
                // spinner is stopped afterwards.
                boolean isCurrentPlaylist = true;
                if (Audio357612.this.audioService == null
                        || (Audio357612.this.audioService.getPlaylist() != null && !Audio357612.this.audioService.getPlaylist().isSameList(Audio357612.this.playlist)))
                    isCurrentPlaylist = false;

                Playlist.RepeatMode currentRepeat = Audio357612.this.getRepeatMode();
                Playlist.ShuffleMode currentShuffle = Audio357612.this.getShuffleMode();
                Playlist newPlaylist = Audio357612_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio357612.this.playlist = newPlaylist;
                    Audio357612.this.playlist.repeatMode = currentRepeat;
                    Audio357612.this.playlist.shuffleMode = currentShuffle;
                    Audio357612.this.adoptPlaylist(Audio357612.this.playlist);
                    Audio357612.this.refreshPlaylistView();
                    Audio357612.this.updateShuffleIcon(Audio357612.this.getShuffleMode());
                    Audio357612.this.updateRepeatIcon(Audio357612.this.getRepeatMode());

                    if (isCurrentPlaylist) {
                        Audio357612.this.audioService.setPlaylist(Audio357612.this.playlist);
                        Audio357612.this.audioService.retryCount = 0;
                    }
                }

                // The spinner stops even when the manager had no list, so a finished expansion
                // never leaves it turning.
                Audio357612.this.stopRefreshSpinner();
            } else if ("com.dalrinor.tompi.Audio357612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalrinor.tompi.Audio357612.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.dalrinor.tompi.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // Enum.valueOf needs an exact PlaylistStatus name. Only ERROR_EXPANDING stops
                    // the spinner, since expansion is the only request that started one.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio357612.this.stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's "set" and "error" results.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrinor.tompi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalrinor.tompi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that brings each row's cache record in line with the files on disk and with
     * what the player is doing now. It returns Boolean true when any record changed, and
     * onPostExecute then redraws the list. activity must be set before execute, as syncCache does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio357612 activity;

        /**
         * Runs off the main thread and reads the activity's playlist and services directly, so it
         * relies on onStop cancelling it; the loops check isCancelled on each row.
         */
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both cache settings are read once per pass, so a change made during a pass takes
                // effect on the next one.
                boolean shouldCheckForFiles = CachePrefs.isFileCheckEnabled();
                boolean isAutoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // The player's current item is used only when the service plays this list;
                    // otherwise AudioItem.empty() is compared, and isCurrentTrack is in any case
                    // combined with isCurrentPlaylist further down.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        CacheItem.CacheState status;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentTrack = item.isSame(currentItem);
                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A pinned record stays pinned only when file checks are on and
                                // its non-empty file name exists on disk. With checks off, exists
                                // stays false, so every pinned record found here is unpinned.
                                if (cacheItem.pinned) {
                                    boolean exists = false;
                                    if (shouldCheckForFiles && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheItem.fileName).exists())
                                        exists = true;

                                    if (!exists) {
                                        activity.audioCacheService.setPinned(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    status = cacheItem.state;
                                    // An unpinned DOWNLOADED record becomes pinned when its file
                                    // exists and is reset to NONE when not; both count as a
                                    // change.
                                    if (status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = false;
                                        if (shouldCheckForFiles && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheItem.fileName).exists())
                                            exists = true;

                                        if (exists) {
                                            activity.audioCacheService.setPinned(fromUri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                // The state is read again from the record fetched above, after the
                                // pin handling.
                                status = cacheItem.state;
                                // With auto-download on, a QUEUED record is handed to the download
                                // queue, but only for cacheable items that are not live streams.
                                if (isAutoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.audioCacheService.queueDownload(item.uri);
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // the player's current track, or belongs to a list the player
                                    // is not on, is set to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. In any other player state,
                            // continue skips the write and does not mark a change.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        status = CacheItem.CacheState.STREAMING;
                                    else
                                        status = CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                    status = CacheItem.CacheState.PAUSED;
                                else
                                    continue;

                                activity.audioCacheService.setStatus(fromUri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no bound player only the file checks run; auto-download and play-state
                    // marks need the player and are skipped.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    boolean exists = false;
                                    if (shouldCheckForFiles && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheItem.fileName).exists())
                                        exists = true;

                                    if (!exists) {
                                        activity.audioCacheService.setPinned(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (shouldCheckForFiles && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheItem.fileName).exists())
                                        exists = true;

                                    if (exists) {
                                        activity.audioCacheService.setPinned(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        protected final void onCancelled() {
        }

        /**
         * Nothing is redrawn when the task was cancelled or changed nothing; the adapter may still
         * be absent, so both checks are needed.
         */
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * -1 means unset; onCreate replaces it with the theme's default colour, which the share text
     * falls back to naming.
     */
    int accentColor;
    private AudioService audioService;
    /**
     * Player binding. On connect the service is taken from the binder's serviceReference, the seek
     * bar and blink catch up with its state, and the two lists are joined.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            Audio357612.this.audioService = (AudioService)binder.serviceReference.get();
            Audio357612.this.serviceBound = true;
            Audio357612.this.updateSeekBar();
            if (Audio357612.this.audioService.getState() == AudioService.PlaybackState.Paused)
                Audio357612.this.startBlinking();

            if (Audio357612.this.playlist != null && Audio357612.this.audioService != null) {
                Playlist servicePlaylist = Audio357612.this.audioService.getPlaylist();
                // A service with no list or an empty one takes this screen's list with autoplay
                // off. When both hold the same list, the service's own instance is adopted, so its
                // current index and state drive the rows.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio357612.this.audioService.setPlaylist(Audio357612.this.playlist);
                    Audio357612.this.audioService.retryCount = 0;
                    Audio357612.this.audioService.setAutoPlay(false);
                } else if (Audio357612.this.playlist.isSameList(servicePlaylist)) {
                    Audio357612.this.playlist = servicePlaylist;
                    Audio357612.this.audioService.retryCount = 0;
                    Audio357612.this.audioService.setAutoPlay(false);
                    // recyclerView is used without a check here; it is set in onCreate, which runs
                    // before any bind in onStart.
                    AudioListAdapter adapter = (AudioListAdapter)Audio357612.this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A track asked for by the "AutoPlayTrack" intent extra wins over plain autoplay.
                // Both flags are cleared once they have been used, so a later rebind does not
                // start playback again. As in refreshPlaylistView, autoplay never interrupts
                // playback.
                boolean mayPlay = Audio357612.this.audioService.isStopped()
                        || (Audio357612.this.audioService.isPaused()
                        && !Audio357612.this.playlist.isSameList(Audio357612.this.audioService.getPlaylist()));
                if (Audio357612.this.pendingAutoPlayTrack >= 0) {
                    if (mayPlay)
                        Audio357612.this.playTrack(Audio357612.this.pendingAutoPlayTrack);
                    Audio357612.this.pendingAutoPlayTrack = -1;
                    Audio357612.this.autoPlayOnStart = false;
                } else if (Audio357612.this.autoPlayOnStart) {
                    if (mayPlay)
                        Audio357612.this.playTrack(0);
                    Audio357612.this.autoPlayOnStart = false;
                }
            }
            // The icons are redrawn from the stored modes once a service is there, since binding
            // may follow a list load.
            Audio357612.this.updateShuffleIcon(Audio357612.this.getShuffleMode());
            Audio357612.this.updateRepeatIcon(Audio357612.this.getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        public final void onServiceDisconnected(ComponentName name) {
            Audio357612.this.serviceBound = false;
        }
    };
    /**
     * Cache binding. The data file is selected and this list's cache file preloaded before
     * syncCache, so the sync pass reads records that are already loaded.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            Audio357612.this.audioCacheService = (AudioCacheService)binder.serviceReference.get();
            Audio357612.this.cacheBound = true;
            Audio357612.this.audioCacheService.selectFile("audio_cache.dat");
            Audio357612.this.audioCacheService.preload("Audio357612_cache.dat");
            Audio357612.this.syncCache();
        }

        public final void onServiceDisconnected(ComponentName name) {
            Audio357612.this.cacheBound = false;
            // retainedTask is dropped with the connection, since it depends on the cache service.
            Audio357612.this.retainedTask = null;
        }
    };
    /**
     * Content view of info dialog 2, created in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    View trackInfoView;
    /**
     * Scroll offset of the info text, saved across recreation and applied after the text is laid
     * out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo, saved in onSaveInstanceState and shown by
     * onPrepareDialog; an empty string hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null means a lookup is pending. It is saved as a
     * Parcelable, so a recreated activity shows progress dialog 3 again and restarts the lookup.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata lookup; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    InfoTask metadataTask;
    /**
     * Volatile because it can be written from a lookup thread; isDifferentFromLastBad compares
     * stream uris against it before a live-stream lookup.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * List shown in the rows. After binding it may be the very object the service plays, so
     * changes to its index or modes reach the player too.
     */
    private Playlist playlist;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Last text given to setTrackTitle; it is compared with the "no track" string and restored
     * after recreation.
     */
    private String statusText;
    /**
     * True when the list comes from the playlist manager, which makes onStop save it and onRestart
     * reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only on a fresh start not opened from a notification; refreshPlaylistView or
     * onServiceConnected uses it once and clears it.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    private AudioCacheCallbacks retainedTask;
    /**
     * pendingRequestCode is 1, 2 or 3 for ringtone, notification or alarm, and -1 when no request
     * waits; pendingTrackIndex is the row it applies to. Both carry a request across the
     * permission dialogs.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType;
    private Toast toast;
    /**
     * Both start equal and are replaced by applyToolbarColor; the active colour tints icons that
     * are on, the inactive one those that are off.
     */
    private int activeIconColor;
    private int inactiveIconColor;
    /**
     * serviceBound is set on connect; serviceBinding marks a bind that was requested but has not
     * connected yet. onStop clears both and unbinds when either is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean showShareAction;
    boolean showingTrackInfo;
    /**
     * Set when a refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu then starts it.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh action in the options menu; only expandable lists get it.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private int toolbarColor;
    /**
     * Calls the runnable below repeatedly while the player is paused, toggling the current-time
     * text.
     */
    private BlinkController blinkController;
    private boolean blinkVisible;
    /**
     * Created in the constructor on the thread that builds the activity, so posted runnables, such
     * as showing the info dialog, run on that thread.
     */
    private final Handler handler;
    private Runnable progressUpdater;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation;
    private static AndromoActivity.AppThemeHelper parentChecker = new AndromoActivity.AppThemeHelper();
    /**
     * Row to start from the AutoPlayTrack intent extra, or -1; it takes priority over
     * autoPlayOnStart.
     */
    private int pendingAutoPlayTrack;
    private static boolean defaultEnabled = true;


    public Audio357612() {
        this.accentColor = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeIconColor = -536870913;
        this.inactiveIconColor = -536870913;
        this.serviceBound = this.serviceBinding = false;
        this.ringtoneMenuEnabled = this.notificationMenuEnabled = this.alarmMenuEnabled = this.shareMenuEnabled = true;
        this.showShareAction = true;
        // Each run shows the text when blinkVisible is true and hides it when false, then flips
        // the flag; starting from false, the first tick hides the text.
        this.blinkController = new BlinkController(new Runnable() {
            public final void run() {
                if (Audio357612.this.currentTimeView != null) {
                    Audio357612.this.currentTimeView.setVisibility(Audio357612.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio357612.this.blinkVisible = !Audio357612.this.blinkVisible;
                }
            }
        });
        this.blinkVisible = false;
        this.handler = new Handler();
        // Polls the service once a second and reposts itself only while the service is playing, so
        // the chain ends by itself on pause or stop.
        this.progressUpdater = new Runnable() {
            public final void run() {
                if (Audio357612.this.audioService == null || Audio357612.this.seekBar == null)
                    return;

                int seekPosition = Audio357612.this.audioService.getPosition();
                // A position of -1 means the service has none; the time text then reads "0:00".
                if (seekPosition != -1) {
                    Audio357612.this.seekBar.setProgress(seekPosition);
                    Audio357612.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                } else {
                    Audio357612.this.seekBar.setProgress(seekPosition);
                    Audio357612.this.setCurrentTimeText("0:00");
                }

                if (Audio357612.this.audioService.isPlaying()) {
                    Audio357612.this.seekBar.postDelayed(Audio357612.this.progressUpdater, 1000L);
                }
            }
        };
        this.displayRotation = -1;
        this.pendingAutoPlayTrack = -1;
    }

    /**
     * Builds share text for a row: the title, then author, source and license joined by commas in
     * brackets, then the uri when it can be shared. For example title "Song", author "A", license
     * "CC" gives "Song (A, CC)". With no title, the uri or an empty string is used; the result is
     * passed through the listening_to string.
     */
    private String nowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String author = item.author;
                String source = item.source;
                String license = item.license;
                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasSource = source != null && source.length() > 0;
                boolean hasLicense = license != null && license.length() > 0;
                if (hasAuthor || hasSource || hasLicense) {
                    String details = title + " (";
                    if (hasAuthor) {
                        details = details + author;
                        if (hasSource)
                            details = details + ", " + source;
                        if (hasLicense)
                            details += ", " + license;
                    } else if (hasSource) {
                        details = details + source;
                        if (hasLicense)
                            details += ", " + license;
                    } else if (hasLicense) {
                        details = details + license;
                    }
                    title = details + ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                text = title;
            } else {
                text = item.uri;
                if (text == null || text.length() <= 0) {
                    text = "";
                } else {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[] { text });
    }

    /**
     * Stores the request, then checks storage write permission. Without it, a rationale dialog or
     * a direct system request follows, and the answer comes back in onRequestPermissionsResult
     * under the same code. With it, the code is mapped to a RingtoneManager type and started at
     * once.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field is read here rather than the parameter, because this
                                // listener runs later, when the dialog is clicked.
                                ActivityCompat.requestPermissions(Audio357612.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio357612.this.pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio357612.this.pendingRequestCode = -1;
                                Audio357612.this.pendingTrackIndex = -1;
                                break;
                            default:
                                Audio357612.this.pendingRequestCode = -1;
                                Audio357612.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio357612.this.pendingRequestCode = -1;
                        Audio357612.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // The request code is the sound code 1, 2 or 3, which is how
                // onRequestPermissionsResult knows which sound type to set.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            int soundType;

            switch (requestCode) {
                case 1:
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtone(trackIndex, soundType);
                    break;
                case 2:
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtone(trackIndex, soundType);
                    break;
                case 3:
                    soundType = RingtoneManager.TYPE_ALARM;
                    startSetRingtone(trackIndex, soundType);
                    break;
            }
            // Cleared after a direct start, so a later activity result cannot replay the request.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to read the saved list no older than maxAge milliseconds; it answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dalrinor.tompi.Audio357612.PlaylistManager.action.LOAD", null, this, Audio357612_PlaylistManager.class);
        intent.putExtra("com.dalrinor.tompi.PlaylistManager.extra.FILENAME", "Audio357612_playlist.json");
        intent.putExtra("com.dalrinor.tompi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * With a non-empty result, the result's title goes under the item title after two line
     * separators, and the stream block lists online status, current and unique listeners, peak,
     * maximum and bitrate, one per line. Without one, only the item title is kept. Artist, album
     * and year are blanked, so onPrepareDialog hides their sections.
     */
    private void fillTrackInfo(AudioItem item, ItemResult result) {
        String shoutcastInfo;
        if (result != null && result != ItemResult.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = result.getTitle().length() > 0 ? (item.title + separator + separator + result.getTitle()) : item.title;
            // A status of 0 is shown as offline, any other value as online.
            shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners) }) + separator
                    + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(result.peakListeners) }) + separator + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(result.maxListeners) }) + separator
                    + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(result.bitrate) });
        } else {
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Forgets the lookup in progress, as showTrackInfo does before it opens the dialog.
     */
    void resetTrackInfo() {
        metadataTask = null;
        trackInfoItem = null;
    }

    /**
     * Drops the info dialog, so the next showDialog builds it again with the new text.
     */
    void removeTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * The text set in the fields is shown from the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * The lookup listener calls this with its result; the work is posted to handler, so the
     * dialogs are changed on the handler's thread. Clearing the task and item first means a later
     * save does not record a lookup as pending.
     */
    void showTrackInfo(final AudioItem currentItem, final ItemResult result) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Progress dialog 3 is removed before the info dialog opens, so only one of
                    // them is on screen.
                    Audio357612.this.removeDialog(3);
                    Audio357612.this.fillTrackInfo(currentItem, result);
                    Audio357612.this.trackInfoScrollY = 0;
                    Audio357612.this.showingTrackInfo = true;
                    Audio357612.this.showDialog(2);
                    Audio357612.this.isDifferentFromLastBad(currentItem.uri);
                }
            });
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio357612_activity_title);
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; every other mode resets the
     * drawable and uses the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local list is shuffled on SHUFFLE. The service's list is shuffled only when there is no
     * local list or its order differs from the local one, so a list already in the new local order
     * is not shuffled again. The mode is stored under PLAYLIST_MODE, which getShuffleMode reads
     * first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }
        if (this.audioService != null)
            servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)))
                servicePlaylist.shuffle();
        }

        this.updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = this.getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode sees the new value at once.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * ONE_TRACK gets its own drawable; ALL_TRACKS and ONE_TRACK use the active colour, and OFF or
     * any other value the inactive one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

    }

    /**
     * The new mode goes to the service, the local list, the icon and the REPEAT_MODE preference,
     * in that order; any of the first two may be missing and is skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;
        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * The one click listener is used for both buttons and tells them apart by its which argument;
     * the cancel listener covers back presses and touches outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when isPlaying is true and the service plays this list;
     * otherwise play shows. For example, a service playing another list shows play here even while
     * audio runs.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean isPlayingCurrentPlaylist = !isPlaying || !this.isPlayingCurrentPlaylist() ? false : true;
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null)
            if (isPlayingCurrentPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
            if (isPlayingCurrentPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }

    }

    /**
     * A null uri is never different, so no live-stream lookup starts for it.
     */
    private boolean isDifferentFromLastBad(String stationUrl) {
        return stationUrl != null && !stationUrl.equals(lastBadHtml);
    }

    /**
     * Opens the system screen where the user allows this app to change system settings, with
     * request code 50; onActivityResult then resumes through setSoundWithPermission if access was
     * given.
     */
    private void requestWriteSettingsThenSound(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this app's package id through a
                        // package: uri.
                        intent.setData(Uri.parse("package:com.dalrinor.tompi"));
                        Audio357612.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio357612.this.pendingRequestCode = -1;
                        Audio357612.this.pendingTrackIndex = -1;
                        break;
                    default:
                        Audio357612.this.pendingRequestCode = -1;
                        Audio357612.this.pendingTrackIndex = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Audio357612.this.pendingRequestCode = -1;
                Audio357612.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the service while keeping its place. If the service is on a different
     * list that is not the same playlist as newPlaylist, it returns and the service keeps what it
     * has. Callers assign this.playlist before calling, so isSameInstance compares the service's list with
     * the new one.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.usesShuffleListIds();
                // Same instance means the service already holds this screen's object, and its
                // index is left alone.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list on its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list records the player's state, which savePlaylistState later stores.
                newPlaylist.playerState = this.audioService.getState();
            }
            // The service gets the new list even when it had none before, with its retry count
            // reset.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * One Toast is reused, so fast repeated toggles replace its text instead of queuing several
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * A colour of -1 means "use the toolbar theme's text colour". If the theme attribute is
     * missing, activeIconColor keeps its previous value. The inactive colour is a secondary shade
     * from the same theme, or equal to the active one without a theme, and the play, pause,
     * navigation, time and indicator views are tinted accordingly.
     */
    private void applyToolbarColor(int swatchColor) {
        if (swatchColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.wrap(this, themeResId));
                this.activeIconColor = swatchColor;
            }
        } else {
            this.activeIconColor = swatchColor;
        }

        this.inactiveIconColor = this.activeIconColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrap(this, themeResId), this.activeIconColor);
        }

        ImageView imageView = this.findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        imageView = this.findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        TextView textView = this.findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.activeIconColor);
        textView = this.findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.activeIconColor);
        imageView = this.findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        imageView = this.findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        imageView = this.findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        textView = this.findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.activeIconColor);
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
     * and telephony when a ringtone is asked for.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // The message names the sound type through getSoundTypeName, which accepts
                        // only the three RingtoneManager types used here.
                        String message = getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(ringtoneType) });
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The ringtone service gets the item, the playlist's folder and the type,
                        // and answers with the broadcasts SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalrinor.tompi.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalrinor.tompi.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.dalrinor.tompi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(ringtoneType) });
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String trackTotalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null)
            this.totalTimeView.setText(trackTotalTime);
    }

    /**
     * The index is set on the local list even when nothing can be started. Playback needs both an
     * adapter item and a bound service. titleView is cleared so that updateSeekBar re-reads the
     * now-playing text.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(trackIndex);
        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(trackIndex);
        if (item != null && this.audioService != null) {
            // The service takes the list before the start intent, so TRACK_INDEX refers to this
            // list's rows.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            String actionStart = this.audioService.getPlayAction();
            Intent intent = new Intent(actionStart, null, this, this.audioService.getClass());
            intent.putExtra("com.dalrinor.tompi.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            this.titleView = null;
            // When not yet bound, the same intent is used to bind, and onServiceConnected then
            // refreshes the seek bar; otherwise it is refreshed now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else
                this.updateSeekBar();
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null)
            this.currentTimeView.setText(currentTime);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int soundTypeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(soundTypeNameId);
    }

    /**
     * statusText is stored even when the view is not found, so the text is still saved and
     * restored after recreation.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }

        if (this.titleView != null)
            this.titleView.setText(title);
    }

    /**
     * A builder list with this path, the stored modes and this class as owner is set as the
     * manager's current playlist before the request, and the four resource arrays tell the manager
     * what to expand it from. The manager saves the result to the JSON file and answers with
     * PLAYLIST_EXPANDED; the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalrinor.tompi.Audio357612.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio357612_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio357612/playlist_826337_495624_357612";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerName = this.getClass().getName();
        Audio357612_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalrinor.tompi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio357612_track_files);
        intent.putExtra("com.dalrinor.tompi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio357612_track_titles);
        intent.putExtra("com.dalrinor.tompi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio357612_track_descriptions);
        intent.putExtra("com.dalrinor.tompi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio357612_track_types);
        intent.putExtra("com.dalrinor.tompi.PlaylistManager.extra.FILENAME", "Audio357612_playlist.json");
        intent.putExtra("com.dalrinor.tompi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Once the cache service is connected and a playlist is there, the rows show the cache records
     * and CacheSyncTask checks them against the files and the player.
     */
    private void syncCache() {
        // Needs the cache service, a list and an adapter; the adapter gets the cache service so
        // rows can show records. Each call starts a new task, and the field holds the latest one
        // so onStop can cancel it.
        if (this.audioCacheService != null && this.playlist != null && this.recyclerView != null && this.recyclerView.getAdapter() != null) {
            ((AudioListAdapter) this.recyclerView.getAdapter()).setCacheService(this.audioCacheService);
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Creates the adapter on first use, with this activity as context, row-click listener and
     * context-menu listener, and afterwards only swaps its list. Then it starts a cache sync,
     * scrolls to the saved row and runs any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio357612));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }
        this.syncCache();

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Row position saved by savePlaylistState in the activity's own preferences; 0 when
            // none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }

        // Autoplay waits for both a list and a service; whichever of this and onServiceConnected
        // sees both first uses it. It plays only when the player is stopped, or paused on another
        // list.
        if (this.playlist != null && this.audioService != null) {
            if (this.pendingAutoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else if (this.autoPlayOnStart) {
                boolean isSamePlaylist = this.playlist.isSameList(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither flag is set, so there is nothing to clear.
                return;
            }
            this.autoPlayOnStart = false;
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity
     * preferences that hold the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.dalrinor.tompi.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name is used with OFF as default; Enum.valueOf throws on an unknown stored name.
     * The fallbacks to the list, the service and OFF are reached only when no preferences object
     * is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getAudioPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default; PLAYLIST_MODE holds the shuffle
     * mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getAudioPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null)
                shuffleMode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                shuffleMode = this.audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // The first fully visible row, or 0 when none is fully visible, for example while the
            // list is empty.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        // The list's player state name and current index are saved with the row
                        // position.
                        String playerState = this.playlist.playerState.name();
                        editor.putString("playerState", playerState);
                        int currentTrack = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameList(this.audioService.getPlaylist());
    }

    /**
     * Visibility is restored because the blink may have stopped on the hidden phase.
     */
    private void stopBlinking() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * Before API 23 there is no per-app system-settings permission, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A missing TelephonyManager counts as telephony; only a phone type of NONE turns the ringtone
     * options off.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without a refresh item the menu is not built yet, so the request is remembered in
     * progressWhenReady.
     */
    private void startRefreshSpinner() {
        boolean waitForMenu = true;
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            waitForMenu = false;
        }

        this.progressWhenReady = waitForMenu;
    }

    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }

        this.progressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call and enables it only while the service plays this
     * list. With a track, max and position come from the service, a -1 position shows as 0 and
     * "0:00", and a -1 duration as "0:00". Ticking is scheduled while playing, and a new drag
     * listener is set on each call.
     */
    private void updateSeekBar() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null)
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    String currentTime;
                    int seekPosition = this.audioService.getPosition();
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        currentTime = TimeFormat.format(seekPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTimeText(currentTime);

                    String totalTime;
                    int totalTimeInMs = this.audioService.getDuration();
                    if (totalTimeInMs != -1) {
                        totalTime = TimeFormat.format(totalTimeInMs);
                    } else {
                        totalTime = "0:00";
                    }
                    this.setTotalTimeText(totalTime);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A user drag seeks only while the service plays this list, but the time
                        // text follows the thumb in every case.
                        if (fromUser && Audio357612.this.audioService != null) {
                            if (Audio357612.this.isPlayingCurrentPlaylist()) {
                                Audio357612.this.audioService.seekTo(progress);
                            }
                            Audio357612.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayControls(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
    }

    /**
     * The list is set as the manager's current playlist before the SAVE request, since the manager
     * saves that object.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalrinor.tompi.Audio357612.PlaylistManager.action.SAVE", null, this, Audio357612_PlaylistManager.class);
        intent.putExtra("com.dalrinor.tompi.PlaylistManager.extra.FILENAME", "Audio357612_playlist.json");
        Audio357612_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public void onRowClick(int pos) {
        // Negative positions, such as a row that no longer has a position, are ignored.
        if (pos < 0) {
            return;
        }

        this.playTrack(pos);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each menu group id names the action onContextItemSelected takes, and the item id carries the
     * row position. The info entry needs a real item; the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(position))
            return;

        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneMenuEnabled && this.hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (this.notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (this.alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return parentChecker.isThemeActive(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both pending values must still be set; otherwise the request was dropped in a
                // dialog and nothing is resumed.
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play starts at the list's current index, and does nothing before the list has come, so the
     * player keeps the list it has. Prev and next drive the service only while it plays this
     * playlist. Otherwise they move the local cursor and redraw the list.
     */
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            switch (view.getId()) {
                case R.id.play:
                    // Play starts from the list's current index and needs both a bound service and
                    // a list; the list is handed over first so the index refers to it.
                    if (this.audioService != null && this.playlist != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.retryCount = 0;
                        int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                        String actionStart = this.audioService.getPlayAction();
                        intent = new Intent(actionStart, null, this, this.audioService.getClass());
                        intent.putExtra("com.dalrinor.tompi.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.dalrinor.tompi.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        String actionPause = this.audioService.getPauseAction();
                        intent = new Intent(actionPause, null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        String actionStop = this.audioService.getStopAction();
                        intent = new Intent(actionStop, null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // While the service plays this list, previous and next go to the player;
                    // otherwise only the local cursor moves and the rows are redrawn.
                    if (this.isPlayingCurrentPlaylist()) {
                        String actionPrevious = this.audioService.getPreviousAction();
                        intent = new Intent(actionPrevious, null, this, this.audioService.getClass());
                        startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (this.isPlayingCurrentPlaylist()) {
                        String actionNext = this.audioService.getNextAction();
                        intent = new Intent(actionNext, null, this, this.audioService.getClass());
                        startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
                    Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    else
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                    // each step.
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The menu item id is the row position given in menu.add, and -1 marks an item with no row,
     * passed to the superclass. The group id picks the action: 1 to 3 set a sound, 4 shares, 6
     * shows info, 11 to 13 download, queue or cancel, 14 to 18 control playback, and 19 deletes a
     * cached file.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;

        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    // Sound requests first need permission to change system settings, then storage
                    // permission; each step resumes the next through pendingRequestCode.
                    if (this.canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsThenSound(1, index);
                    }
                }
                return true;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsThenSound(2, index);
                    }
                }
                return true;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsThenSound(3, index);
                    }
                }
                return true;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String nowPlayingText = nowPlayingText(selectedItem);
                            // An empty text falls back to a listening_to message naming the accent
                            // colour.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, new Object[]{ColorUtils.getColorName(this, accentColor)});
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            case 6:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // trackInfoItem is set before showDialog, because onPrepareDialog for
                        // dialog 3 reads it to start the lookup.
                        trackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so the
                        // play intent and the nested load intent do not match each other or an
                        // earlier pending intent.
                        int requestCode = IdGenerator.nextId();
                        Playlist playlist = this.playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.dalrinor.tompi.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalrinor.tompi.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dalrinor.tompi.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.dalrinor.tompi.extra.PLAYLIST_ID", playlist.id);
                        }
                        // The play intent carries the list id, the manager's action prefix and a
                        // pending load intent, so the player can load this playlist from its file
                        // when it is started by the download.
                        playIntent.putExtra("com.dalrinor.tompi.extra.PLAYLIST_MANAGER_PREFIX", Audio357612_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalrinor.tompi.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio357612_PlaylistManager.createLoadIntent(this, "Audio357612_playlist.json");
                        playIntent.putExtra("com.dalrinor.tompi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (this.audioCacheService != null) {
                                // With a bound cache service the download is asked for directly;
                                // otherwise a DOWNLOAD intent starts the service with the same
                                // autoplay pending intent.
                                this.audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.dalrinor.tompi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalrinor.tompi.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.dalrinor.tompi.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalrinor.tompi.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                return true;
            case 12:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            // Queues without autoplay; the unbound case sends AUTOPLAY false.
                            this.audioCacheService.queueDownload(selectedItem.uri);
                        } else {
                            intent = new Intent("com.dalrinor.tompi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalrinor.tompi.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.dalrinor.tompi.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null) {
                        this.audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                this.playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the row is the current track of the list the
                // service plays, so a menu on another row does nothing.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                return true;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean shouldRefresh = false;
                    // For the playing row the player seeks to 0 and the cached progress is reset;
                    // for any other row only the cached progress is reset, which needs the cache
                    // service.
                    if (this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemKey(index), 0);
                        }
                        shouldRefresh = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getItemKey(index), 0);
                        shouldRefresh = true;
                    }
                    if (shouldRefresh) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            case 19:
                if (this.playlist == null) {
                    return true;
                }

                // Deletion goes directly to the bound cache service or, when it is not bound,
                // through a DELETE intent that starts it.
                AudioItem selectedItem = this.playlist.getItem(index);
                if (selectedItem != null) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.deleteCached(selectedItem.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.dalrinor.tompi.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dalrinor.tompi.extra.FROM_URI", selectedItem.uri);
                        this.startService(deleteIntent);
                    }
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        super.onCreate(savedInstanceState);
        // Created before onStart, which registers all receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio357612_activity_title);
        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id set in its own layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            // If nothing was inflated the stub is hidden, and the control lookups below find
            // nothing and skip their listeners.
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = this.findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = this.findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = this.findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = this.findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);


        // The list view must be in the layout; later code uses recyclerView without null checks.
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ColorUtils.getDefaultColor(this);
        }

        boolean showingTrackInfo = false;
        // Restores dialog state, status text and refresh flags; a saved pending lookup counts as
        // showing track info.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null)
                showingTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
                this.setTrackTitle(this.statusText);
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay only on a fresh start not opened from a notification, so rotation and
        // notification taps never start playback.
        this.autoPlayOnStart = (savedInstanceState == null && fromNotification == false);
        // When the manager is idle, an expandable list is requested from it (maxAge 0 while track
        // info is showing or pending, otherwise one day) and a fixed list is built from resources
        // straight away. When the manager is busy, its answer arrives through the receiver, and
        // only the flags and spinner are set up here.
        if (!Audio357612_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio357612_track_types, R.array.Audio357612_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = (this.showingTrackInfo || showingTrackInfo) ? 0L : 86400000L;
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio357612/playlist_826337_495624_357612";
                builder = builder.fromResources(this, R.array.Audio357612_track_files, R.array.Audio357612_track_titles, R.array.Audio357612_track_descriptions, R.array.Audio357612_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio357612_track_types, R.array.Audio357612_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio357612_PlaylistManager.isExpanding(this))
                this.startRefreshSpinner();
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.displayRotation = display.getRotation();
        // -1 makes the controls take the toolbar theme's colours until onToolbarSwatchReady
        // supplies a swatch.
        this.applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows the track info and clears showingTrackInfo when closed. Dialog 3 is the
     * progress shown while metadata is fetched; cancelling it cancels the lookup and removes the
     * dialog, so the next show builds it again.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Audio357612.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio357612.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio357612.this.metadataTask != null) {
                            Audio357612.this.metadataTask.cancel(true);
                            Audio357612.this.metadataTask = null;
                            trackInfoItem = null;
                            Audio357612.this.removeDialog(3);
                        }

                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (this.showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists, and a spinner asked for before the
        // menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady)
                this.startRefreshSpinner();
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The lookup is cancelled so it cannot post a dialog to a destroyed activity; dropping
     * audioService ends this instance's use of the service.
     */
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Playlist.RepeatMode repeatMode;
        boolean handled;
        Playlist.ShuffleMode shuffleMode;
        Intent shareIntent;

        handled = false;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the new list arrives.
                savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String nowPlayingText = "";
                // Share text prefers the player's track and its shareable uri, then the list's
                // current item, and finally a message naming the accent colour.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, new Object[] {trackTitle});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.nowPlayingText(this.playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, new Object[] { ColorUtils.getColorName(this, this.accentColor) });
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    String actionStop = this.audioService.getStopAction();
                    shareIntent = new Intent(actionStop, null, this, this.audioService.getClass());
                    this.startService(shareIntent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                handled = true;
        }

        return handled;
    }

    protected void onPause() {
        super.onPause();
        // List position, player state and current track are written on every pause, so they
        // survive the process being killed.
        this.savePlaylistState();

        this.retainingInstance = false;
    }

    /**
     * Dialog 2 fills the title and shows each of artist, album, year, stream info and description
     * only when its text is non-empty. Dialog 3 starts the metadata lookup for trackInfoItem, or
     * removes itself when none is pending, for example after a restore with nothing left to fetch.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                View heading;
                View line;
                TextView textView;

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the description is laid out;
                            // before that there is nothing to scroll.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, Audio357612.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            if (trackInfoItem != null) {
                final AudioItem currentItem = trackInfoItem;
                // A live stream whose uri equals lastBadHtml is not fetched again; its info is
                // shown from the item alone through an empty result.
                if (currentItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(currentItem.uri)) {
                        trackInfoItem = currentItem;
                        InfoTaskListener listener = new InfoTaskListener() {
                            // Errors clear the pending lookup and post the error task to the
                            // handler's thread.
                            public void onError(final String message) {
                                Audio357612.this.metadataTask = null;
                                Audio357612.this.trackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Audio357612InfoErrorTask(Audio357612.this));
                            }

                            public void onResult(ItemResult result) {
                                Audio357612.this.showTrackInfo(currentItem, result);
                            }
                        };
                        LiveStreamInfoTask infoTask = new LiveStreamInfoTask(listener, new Audio357612ItemCallback(this, currentItem));
                        metadataTask = infoTask;
                        infoTask.execute(new String[] { currentItem.uri });
                    } else {
                        showTrackInfo(currentItem, ItemResult.empty());
                    }
                } else {
                    trackInfoItem = currentItem;
                    InfoTaskListener listener = new InfoTaskListener() {
                        public void onError(final String message) {
                            Audio357612.this.metadataTask = null;
                            Audio357612.this.trackInfoItem = null;
                            if (handler != null)
                                handler.post(new Audio357612InfoErrorTask(Audio357612.this));
                        }

                        public void onResult(ItemResult result) {
                            Audio357612.this.showTrackInfo(currentItem, result);
                        }
                    };
                    // Assets are opened through the asset manager. The playlist folder is put in
                    // front when set, e.g. folder "music" and uri "a.mp3" give "music/a.mp3". After
                    // a rotation the list may not be loaded yet, and there is no folder.
                    if (currentItem.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(listener, new Audio357612TrackInfoCallback(this, currentItem));
                        metadataTask = infoTask;
                        try {
                            String fromUri = currentItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                fromUri = folder + "/" + fromUri;
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened that way; the catch then posts the info without metadata.
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(fromUri);
                            infoTask.execute(new AssetFileDescriptor[] { fileDescriptor });
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new Audio357612ShowInfoTask(this, currentItem));
                        }

                    } else {
                        RemoteInfoTask infoTask = new RemoteInfoTask(listener, new Audio357612TrackInfoCallback(this, currentItem));
                        metadataTask = infoTask;
                        infoTask.execute(new String[] { currentItem.uri });
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        Audio357612.this.removeDialog(3);
                    }
                });
            }

        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Checks the submenu entries that match the stored shuffle and repeat modes, so
                // the menu always reflects the preferences.
                MenuItem selectedItem = shuffleSubMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }

        }

        shuffleItem = menu.findItem(R.id.repeat_mode);
        if (shuffleItem != null) {
            SubMenu repeatSubMenu = shuffleItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int selectedItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem selectedItem = repeatSubMenu.findItem(selectedItemId);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Permission answers are matched by the sound codes 1 to 3 that
                // setSoundWithPermission used as request codes.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared whether the permission was granted or not.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    protected void onRestart() {
        super.onRestart();
        // For an expandable list, an EXPANDED status expands again and a SAVED one reloads the
        // saved file with a one-day limit; other statuses do nothing.
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio357612_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                this.expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * serviceBinding prevents a second bind while the first connection is still pending.
     * Receivers are registered only once and removed in onStop.
     */
    protected void onStart() {
        super.onStart();
        // Read on each start, so a changed player-type setting applies from the next start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.dalrinor.tompi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalrinor.tompi.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        this.bindService(new Intent("com.dalrinor.tompi.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.tompi.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalrinor.tompi.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.tompi.broadcast.STATE_CHANGED");
            filter.addAction("com.dalrinor.tompi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalrinor.tompi.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalrinor.tompi.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalrinor.tompi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.tompi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalrinor.tompi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.tompi.Audio357612.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalrinor.tompi.Audio357612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalrinor.tompi.Audio357612.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalrinor.tompi.Audio357612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalrinor.tompi.Audio357612.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Brings the seek bar up to date with a service that is already bound, since no connect
        // callback follows in that case.
        this.updateSeekBar();
    }

    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding it.
        if (this.playlistExpandable) {
            boolean savingOrExpanding = Audio357612_PlaylistManager.isSavingOrExpanding(this);
            if (!savingOrExpanding)
                this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            // Cancelled here so no background sync reads the activity after it stops.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = this.serviceBinding = false;
        }
        this.unbindService(this.cacheConnection);
        if (this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Views are dropped, so the next start looks them up again; clearing titleView also makes
        // updateSeekBar re-read the now-playing text.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * A swatch of -1 leaves the control bar's background unchanged; the text colour always goes to
     * applyToolbarColor, where -1 selects the theme colour.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlsLayout = this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(textColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

}
