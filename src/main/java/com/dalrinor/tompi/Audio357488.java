package com.dalrinor.tompi;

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
 * Serves as the click listener for every control bar button and as the adapter's row click and row
 * context menu listener, so taps and long presses on rows come back to onRowClick and
 * onCreateRowContextMenu here.
 */
public class Audio357488 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{

    /**
     * -1 marks the color as not yet computed; onCreate fills it once from
     * ColorUtils.getDefaultColor, and it is used only to fill the share text when no track text
     * can be built.
     */
    private int defaultAccentColor = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * While a write-settings or storage permission prompt is open, these hold the chosen
     * PERMISSION_EXTERNAL_STORAGE_* type and the row index, so the answer arriving in
     * onActivityResult or onRequestPermissionsResult knows what to set; -1 in either means nothing
     * is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio357488_activity_title);
    }

    /**
     * Yields "audio_event": the type name is lowercased and "_event" appended.
     */
    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Static, so one helper serves every instance of this activity.
     */
    private static AndromoActivity.AppThemeHelper themeHelper = new AndromoActivity.AppThemeHelper();

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {

        return true;
    }

    /**
     * The parent counts as reachable only while themeHelper reports the "material" theme active
     * for this activity.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isThemeActive(this, "material");
    }

    private static boolean defaultEnabled = true;

    /**
     * True from the moment showTrackInfo opens the info dialog until its OK button or a cancel
     * clears it; it is saved across recreation, and onCreate passes a max age of 0 instead of a
     * day to the playlist load while it is set.
     */
    boolean showingTrackInfo;

    /**
     * One Toast is reused by showToast, so a quick series of mode changes replaces the shown text
     * instead of stacking messages.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Starting colors for the control icons; applyThemeColors replaces toolbarIconColor when a
     * color is requested or the toolbar_theme attribute resolves, and accentIconColor follows from
     * it.
     */
    private int toolbarIconColor = -536870913;
    private int accentIconColor = -536870913;

    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is set when a bind call is
     * made; onStart binds only when both are false, and onStop unbinds and resets both, so the
     * player service is bound at most once per start.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;

    private AudioService audioService;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * needRefreshAction decides whether the options menu keeps its refresh item; it is true when
     * the playlist can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshAction is asked to show the spinner before the refresh menu item exists;
     * onCreateOptionsMenu applies the spinner once the item is created.
     */
    private boolean progressWhenReady;
    private boolean configChanging;
    /**
     * Flipped by the blinker on each tick, so the current time label alternates between visible
     * and invisible while paused.
     */
    private boolean blinkVisible = false;

    private MenuItem refreshMenuItem;
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * in instance state and compared with the no_track string to decide whether a stop blanks the
     * title.
     */
    private String statusText;

    /**
     * These views are looked up lazily by their setters; onStop clears seekBar and trackTitleView
     * so the next start finds the live views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A Handler built with no arguments uses the looper of the thread constructing the activity,
     * the main thread, so runnables posted to it from info task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second while it plays: it moves the seek bar and the time label,
     * then reposts itself on the seek bar; once isPlaying turns false it stops rescheduling and
     * updateSeekBar starts it again. A position of -1 means the service has none, and the label
     * then shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Connects the activity to AudioService and, on connect, reconciles the activity's playlist
     * with the service's and performs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service instance; the cast assumes the bound
            // service is an AudioService.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The controls are refreshed from the service before any playlist handling, so a track
            // already playing shows its position and duration at once.
            updateSeekBar();
            // A service found paused starts the blinker, matching the Paused handling in
            // AudioServiceReceiver.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the playlist is still loading, nothing happens here and the autoplay flags stay
            // set; refreshPlaylistAdapter performs them once the list arrives.
            if (playlist != null && audioService != null) {
                final Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, adopts this list without starting
                // playback. If it already holds the same list, the activity switches to the
                // service's instance so both share one object and its current index, and the
                // adapter is pointed at it. A service playing a different non-empty list keeps it.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameList(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // A track requested through the intent takes precedence over starting at track 0.
                // Both flags are cleared so autoplay happens once per launch. As in
                // refreshPlaylistAdapter, it plays only when the service is stopped, or paused on
                // a different list.
                final boolean mayPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameList(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // The icons reflect the modes saved in preferences, not the service's.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference, and
            // serviceBinding stays set until onStop resets it.
            serviceBound = false;
        }
    };

    /**
     * A missing TelephonyManager counts as having telephony; only a device reporting
     * PHONE_TYPE_NONE, such as one without a phone radio, returns false, which blocks ringtone
     * setting.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalrinor.tompi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set.
            } else if ("com.dalrinor.tompi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE and LOADED broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Loaded records are checked against the files and the player; every change is drawn.
            if ("com.dalrinor.tompi.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                syncCache();
            }
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives the playlist manager's replies to the LOAD, EXPAND and SAVE intents sent by
     * loadPlaylistWithMaxAge, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalrinor.tompi.Audio357488.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This comparison must run before the playlist field is replaced: it asks whether
                // the service has no list or holds the old one. A true result also implies
                // audioService is non-null, which guards the setPlaylist call below.
                boolean playlistsAreSame = false;
                if (audioService != null) {
                    final Playlist pl = audioService.getPlaylist();
                    if (pl == null) {
                        playlistsAreSame = true;
                    } else if (pl.isSameList(playlist)) {
                        playlistsAreSame = true;
                    }
                }
                // The saved shuffle and repeat modes are read first and copied onto the loaded
                // list, so the user's current choices win over whatever the file stored.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands the list over through a static field instead of the broadcast
                // intent.
                final Playlist newPlaylist = Audio357488_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The field already holds the new list here, so syncServicePlaylist's check
                    // against this.playlist tests the new instance.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writing the list back through the manager happens for LOADED only; EXPANDED
                    // relies on SAVE_AFTER_EXPANDING set in expandPlaylist.
                    savePlaylist();

                    // When the service had no list or held the previous one, it is given the new
                    // list and its retry count reset.
                    if (playlistsAreSame) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();
                    // After a reload the blinker is restarted if this list's track is paused, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.dalrinor.tompi.Audio357488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file was found, so the list is rebuilt from its sources;
                // expandPlaylist also shows the refresh spinner.
                expandPlaylist();
            } else if ("com.dalrinor.tompi.Audio357488.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED except that nothing is saved here and the
                // refresh spinner is hidden afterwards.
                boolean playlistsAreSame = false;
                if (audioService != null) {
                    final Playlist pl = audioService.getPlaylist();
                    if (pl == null) {
                        playlistsAreSame = true;
                    } else if (pl.isSameList(playlist)) {
                        playlistsAreSame = true;
                    }
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist newPlaylist = Audio357488_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistsAreSame) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no list.
                hideRefreshAction();
            } else if ("com.dalrinor.tompi.Audio357488.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalrinor.tompi.Audio357488.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws on
                // any other name; only ERROR_EXPANDING hides the spinner, other errors leave the
                // menu as it is.
                final String statusString = intent.getStringExtra("com.dalrinor.tompi.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the player's STATE_CHANGED, POSITION_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Broadcasts are ignored unless this activity's playlist is the one playing.
                return;
            }

            if ("com.dalrinor.tompi.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.dalrinor.tompi.extra.STATE");
                final int type = intent.getIntExtra("com.dalrinor.tompi.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant; valueOf throws
                // on anything else.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Stopped:
                        // onStop clears seekBar, so after a restart it is looked up again before
                        // being reset to zero.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // A stop blanks the title unless it already shows the no_track text.
                        // Example: after playing a track, its title disappears on Stopped; if the
                        // title reads no_track it stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar sets the bar's range to the new track's duration and
                        // restarts progressUpdater.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // While a track prepares, its now-playing text becomes the title, the pause
                    // button shows and the time resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so the playing row's state indicator
                // follows; recyclerView is assumed set, as onCreate does.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalrinor.tompi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra is the new position in milliseconds, the same units the seek bar
                    // uses.
                    final int mseconds = intent.getIntExtra("com.dalrinor.tompi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(mseconds);
                    setCurrentTime(TimeFormat.format(mseconds));
                }
            } else if ("com.dalrinor.tompi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalrinor.tompi.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to no_track; while the service is stopped, other text is
                // blanked unless the title already shows no_track, in line with the Stopped
                // handling above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.dalrinor.tompi.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalrinor.tompi.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; a missing message leaves the
                // title alone.
                final String error = intent.getStringExtra("com.dalrinor.tompi.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Handles the return from the system write-settings screen opened by
     * requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode) {
            case REQUESTCODE_WRITE_SETTINGS:
                // Permission is checked again because the user may come back without granting it;
                // on success the pending request continues to the storage permission step.
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1) {
                        if (pendingPermissionTrack != -1) {
                            setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                        }
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The request codes 1 to 3 are the PERMISSION_EXTERNAL_STORAGE_* types themselves, so each
     * maps straight to a ringtone type; grantResults can be empty when the request is interrupted,
     * which counts as a refusal. The pending fields are cleared after every result, including
     * those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The three permission codes serve both as requestPermissions request codes and as ringtone
     * type selectors, and 50 is the activity result code of the write-settings screen; they must
     * stay distinct.
     */
    private static final int REQUESTCODE_WRITE_SETTINGS = 50;
    private static final int PERMISSION_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Records the pending type and row, then sets the sound at once if storage permission is
     * already granted, or asks for it, with an explanation dialog first when the platform says one
     * should be shown.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = index;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // showConfirmDialog routes both buttons to this listener, so the switch tells them
                // apart: OK asks for the permission using the stored type as request code, Cancel
                // or any other button drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio357488.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });

            } else {
                // The type is the request code, so onRequestPermissionsResult can map the answer
                // back to a ringtone type.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: the sound is set now and the pending fields are cleared; a
            // type outside the three codes does nothing.
            switch (type) {
                case PERMISSION_EXTERNAL_STORAGE_RINGTONE:
                    setAudioAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_EXTERNAL_STORAGE_NOTIFICATION:
                    setAudioAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_EXTERNAL_STORAGE_ALARM:
                    setAudioAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Set in cacheConnection.onServiceConnected and read by syncCache, CacheSyncTask and the cache
     * context menu actions.
     */
    private AudioCacheService audioCacheService;

    /**
     * autoPlayTrack is the row index requested by the launching intent, or -1 for none;
     * autoPlayOnStart asks for track 0 to play once on a fresh launch. Both are consumed by
     * onServiceConnected or refreshPlaylistAdapter, whichever finds both the service and the
     * playlist.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayOnStart;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheCallbacks pendingAction;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio357488_activity_title);

        // The music controls are inflated into the stub; NO_ID lets the inflated root keep
        // whatever id its own layout gives it.
        final ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button is wired to onClick when present; a layout lacking one simply skips
        // it.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view must exist in audio_main, since later code uses it without a null
        // check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultAccentColor == -1) {
            defaultAccentColor = ColorUtils.getDefaultColor(this);
        }

        // A null bundle means a fresh launch rather than a recreation after a configuration
        // change.
        boolean isNewInstance = savedInstanceState == null;
        boolean fromNotification = false;

        // These keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text, including a blank one set by a stop.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher autoplays track 0; a rotation (bundle present)
        // or a launch from the notification does not.
        autoPlayOnStart = isNewInstance && !fromNotification;

        // When the manager is idle the source is chosen here: an expandable list is requested from
        // the manager and arrives later by broadcast, a fixed one is built at once.
        if (!Audio357488_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio357488_track_types,
                    R.array.Audio357488_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved file up to a day old, 86,400,000 ms, is accepted; while the info dialog
                // is open or a lookup is pending after recreation, a max age of 0 is passed
                // instead.
                long maxAge = 60 * 60 * 24 * 1000; // 24 hours
                if (showingTrackInfo || gettingTrackInfo != null) {
                    maxAge = 0;
                }
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A fixed list is built synchronously from the files, titles, descriptions and
                // types arrays with the saved modes, and shown immediately without a manager round
                // trip.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio357488/playlist_826337_495624_357488";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio357488_track_files,
                        R.array.Audio357488_track_titles,
                        R.array.Audio357488_track_descriptions,
                        R.array.Audio357488_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the list; a fresh
            // instance still works out expandability so the menu knows whether to offer refresh,
            // while a recreated one keeps its saved values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio357488_track_types,
                        R.array.Audio357488_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio357488_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the icon color from the toolbar theme instead of a
        // requested color.
        applyThemeColors(-1);
    }

    /**
     * Shows exactly one of play and pause. The pause button appears only when playback is reported
     * and this activity's list is the one the service holds; otherwise play shows, even if the
     * service plays another list.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cancels a running info lookup and drops the service reference so no late callback reaches a
     * destroyed activity through these fields.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private Playlist playlist;

    private boolean playlistExpandable;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private int rotation = -1;

    /**
     * Colors the control bar: with -1 the icon color is the foreground color for the toolbar
     * theme's background, otherwise the given color. The accent color is derived from that
     * background and the icon color, and equals the icon color when the theme attribute does not
     * resolve. Playback buttons and texts take the icon color, shuffle and repeat indicators the
     * accent color.
     */
    private void applyThemeColors(int requestedIconColor)
    {
        int baseColor;

        if (requestedIconColor == -1) {
            baseColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (baseColor != 0) {
                baseColor = ThemeUtils.getBackgroundColor(this, baseColor);
                baseColor = ThemeUtils.getForegroundColor(baseColor);
                toolbarIconColor = baseColor;
            }
        } else {
            toolbarIconColor = requestedIconColor;
        }

        accentIconColor = toolbarIconColor;
        baseColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (baseColor != 0) {
            baseColor = ThemeUtils.getBackgroundColor(this, baseColor);
            accentIconColor = ThemeUtils.getAccentColor(baseColor, toolbarIconColor);
        }

        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarIconColor);
        }

        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarIconColor);
        }

        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(toolbarIconColor);
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's list is the same
     * list as this activity's by Playlist.isSameList.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService != null && playlist != null) {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if (playlist.isSameList(currentPlaylist)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned; from API
     * 23 the user must allow it on a settings screen.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * An active shuffle is shown in the icon color and an inactive one in the accent color, so the
     * two states differ by tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (shuffleMode)
            {
                case SHUFFLE:
                    // Shuffle is on.
                    view.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    // Shuffle is off.
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat one uses its own drawable, repeat all the plain repeat drawable in the icon color,
     * and off the plain drawable in the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        final ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, updates the icon,
     * persists the choice and optionally shows a toast. Switching to SHUFFLE reshuffles the
     * activity's list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        // The service's list is reshuffled only when hasSameOrder reports that its order differs
        // from the activity's list; with no activity list it is always reshuffled.
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so getPlaylistMode reads the new value straight
                // away.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sends the repeat mode to the service, copies it onto the activity's list, updates the icon
     * and persists it like setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A private preferences file shared by all screens that use this name, unlike getPreferences,
     * which is private to this activity class.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    }

    private static final String PREFERENCES_NAME = "com.dalrinor.tompi.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * The file the playlist manager loads, expands into and saves for this screen.
     */
    private static final String PLAYLIST_NAME = "Audio357488_playlist.json";

    /**
     * Reads the saved shuffle mode, SEQUENTIAL when none was saved. The stored value is an enum
     * name written by setShuffleMode, and valueOf throws on any name that is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Fallback order when no mode was read: the list's own mode, then the service's, then
        // SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same lookup as getPlaylistMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Points the adapter at the current playlist, creating it on first use, then starts a cache
     * sync, restores the saved scroll row and performs any pending autoplay.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        final AudioListAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist, R.layout.audio_list_row_audio357488);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Cache state for the rows is refreshed whenever the list changes; syncCache does nothing
        // until the cache service is connected.
        syncCache();

        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is written by savePlaybackState in onPause and when refresh is chosen, so
            // the list reopens at the row that was first fully visible.
            final int index = preferences.getInt(
                    "listIndex",
                    0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay needs both the list and the service; without the service the flags stay set for
        // onServiceConnected. A track plays only when the service is stopped, or paused on a
        // different list, so an already playing or paused track of this list is left alone.
        if (playlist != null && audioService != null) {
            boolean same = false;
            if (autoPlayTrack >= 0) {
                same = playlist.isSameList(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                same = playlist.isSameList(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            } else {
                // With neither autoplay request there is nothing to clear.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Empty or null messages are ignored, so callers can pass null to skip the toast.
     */
    private void showToast(final String message)
    {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Asks the manager to rebuild the list from its resource arrays and save it to PLAYLIST_NAME
     * afterwards. An empty list with this screen's path, load mode, modes and owner is installed
     * as the manager's current list before the service starts, and the refresh spinner is shown
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.dalrinor.tompi.Audio357488.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio357488_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio357488/playlist_826337_495624_357488";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audio357488_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.dalrinor.tompi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio357488_track_files);
        intent.putExtra(
                "com.dalrinor.tompi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio357488_track_titles);
        intent.putExtra(
                "com.dalrinor.tompi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio357488_track_descriptions);
        intent.putExtra(
                "com.dalrinor.tompi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio357488_track_types);
        intent.putExtra(
                "com.dalrinor.tompi.PlaylistManager.extra.FILENAME",
                PLAYLIST_NAME);
        intent.putExtra(
                "com.dalrinor.tompi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * The manager answers with PLAYLIST_LOADED when a file no older than the given age was read,
     * or PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void loadPlaylistWithMaxAge(final long maxAgeInMs)
    {
        final Intent intent = new Intent(
                "com.dalrinor.tompi.Audio357488.PlaylistManager.action.LOAD",
                null,
                this,
                Audio357488_PlaylistManager.class);
        intent.putExtra(
                "com.dalrinor.tompi.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra(
                "com.dalrinor.tompi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMs);
        startService(intent);
    }

    /**
     * The manager takes the list to save from its static current playlist, so setCurrentPlaylist
     * must run before the service is started.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent(
                "com.dalrinor.tompi.Audio357488.PlaylistManager.action.SAVE",
                null,
                this,
                Audio357488_PlaylistManager.class);
        intent.putExtra(
                "com.dalrinor.tompi.PlaylistManager.extra.FILENAME",
                PLAYLIST_NAME);
        Audio357488_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track
     * when the service already plays the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.usesShuffleListIds();
                // Callers assign the field before calling, so this asks whether the service
                // already holds the very instance being handed over; if so, its current index is
                // already shared and only the player state is copied.
                if (!serviceList.isSameInstance(playlist)) {
                    // A service busy with a different list keeps it; the new list is not handed
                    // over at all.
                    if (!serviceList.isSameList(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept if the item there is the one
                    // playing; otherwise the playing item is searched for in the new list, first
                    // as an item and then by URI. Example: the service's list has index -1 while
                    // it plays item X; X is found at 5 in the new list, so the new list's current
                    // index becomes 5.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(
                            serviceList.getItem(index),
                            audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one beyond the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so savePlaybackState stores the
                // real state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * A cached file counts as present only while the cache service is connected and the name is
     * non-empty and exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Hands the chosen track to SetRingtoneService as a ringtone, notification or alarm sound, or
     * explains with a long toast why it cannot. External storage must be mounted, the row must
     * hold an item, live streams are refused, and the ringtone type also needs telephony.
     */
    private void setAudioAsRingtone(final int position,
                                    final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String message = getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalrinor.tompi.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalrinor.tompi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalrinor.tompi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        final Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    final Toast toast = Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                final Toast toast = Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            final String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error messages; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        final int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Binds both services and registers the four local receivers; onStop reverses each step, so
     * every start is paired with one stop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped when a connection exists or is pending; serviceBinding marks the
        // pending case until onStop resets it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.dalrinor.tompi.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.dalrinor.tompi.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop, without a flag.
        bindService(new Intent("com.dalrinor.tompi.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only if the field is null; onStop unregisters it
        // and nulls the field, so a start never registers one twice.
        if (audioCacheServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dalrinor.tompi.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalrinor.tompi.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.tompi.broadcast.STATE_CHANGED");
            filter.addAction("com.dalrinor.tompi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalrinor.tompi.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalrinor.tompi.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalrinor.tompi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.tompi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalrinor.tompi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.tompi.Audio357488.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalrinor.tompi.Audio357488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalrinor.tompi.Audio357488.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalrinor.tompi.Audio357488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalrinor.tompi.Audio357488.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls from audioService if a reference is still held from an earlier
        // connection; otherwise the seek bar is disabled.
        updateSeekBar();
    }

    /**
     * Re-reads the seek bar and, when this activity's list is the one the service holds, enables
     * it, sets its range to the track duration, shows position and total time, restarts the
     * once-a-second updater while playing and installs the drag listener. For any other list, or
     * no service, the bar is disabled.
     */
    private void updateSeekBar()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                final int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The title is filled from the service only when the view reference was cleared,
                // as playTrack and onStop do, so a fresh start or a new track gets its title here.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                final String text;
                if (position != -1) {
                    seekBar.setProgress(position);
                    text = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTime(text);
                final int totalTime = audioService.getDuration();
                final String timeLine;
                // A duration of -1 means unknown and shows 0:00.
                if (totalTime != -1) {
                    timeLine = TimeFormat.format(totalTime);
                } else {
                    timeLine = "0:00";
                }
                setTotalTime(timeLine);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on each call; only drags by the user seek, and only while
            // this list is the one playing, though the time label follows the thumb in either
            // case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // here you can get the point which is where the user intends to go.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                }
            });
            // The buttons are set from the service's state now that the connection is known.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
        }
    }

    /**
     * The text is stored even when the view cannot be found, so it survives to
     * onSaveInstanceState.
     */
    private void setTrackTitle(final String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(final String text)
    {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text)
    {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Saves an expandable list, stops the cache sync, unbinds both services, unregisters the
     * receivers and forgets cached views, in the reverse of onStart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is already saving, so two saves do not overlap.
        if (playlistExpandable && !Audio357488_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling stops the sync loop at the next item check and keeps onPostExecute from
        // redrawing.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            // Unbinding in onStop pairs with the bind in onStart, also while the connection is
            // pending or lost. Both flags are reset so the next start binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are looked up again next time, in case the layout was rebuilt.
        trackTitleView = null;
        seekBar = null;
        // The spinner is hidden on stop; if expansion is still running, onRestart or onCreate
        // shows it again.
        hideRefreshAction();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Remembers that a configuration change is in progress.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row, the list's player state and its current index in this
     * activity's preferences. No fully visible row yields -1, stored as 0 so the list reopens at
     * the top.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Writes the keys read back in onCreate; the info dialog's scroll offset is read from its
     * scroll view only while the dialog is showing, otherwise the last stored offset is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollViewContainer = trackInfoView.findViewById(R.id.scrollview);
                if (scrollViewContainer != null) {
                    trackInfoScrollY = scrollViewContainer.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Builds the options menu: share is forced into the toolbar when enabled and removed
     * otherwise, and the refresh item is kept only for expandable lists, getting the spinner at
     * once if a request was waiting for it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items that set handled are consumed here; the rest, including the shuffle items, are also
     * passed to the base class and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_single:
                // Repeat modes can be chosen from the menu only once a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // The scroll position is saved before expanding so the rebuilt list reopens at the
            // same row.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // The share text is built from the service's now-playing text and the current
                // item's shareable URI, for example "<listening_to with the text> <uri>"; without
                // a track the activity list's current item is described; with neither, the
                // listening_to string is filled with the name of the default accent color.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, text);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (message.length() > 0) { message += " "; }
                        message += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = buildListeningText(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ColorUtils.getColorName(this, defaultAccentColor));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                // Stop goes through the service's own stop action intent rather than a direct
                // call.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return handled;
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem itemToCheck = subMenu.findItem(
                        getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int itemIdToCheck = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case OFF:
                        itemIdToCheck = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemIdToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemIdToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem itemToCheck = subMenu.findItem(itemIdToCheck);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows the spinner in the refresh item if it exists; otherwise progressWhenReady stays true
     * so onCreateOptionsMenu shows it once the item is built.
     */
    private void showRefreshAction()
    {
        progressWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
    }

    /**
     * Clears the spinner and any waiting request for one.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Ids for the managed dialogs: the finished info dialog and the progress dialog shown during a
     * lookup.
     */
    static final int DIALOG_TRACKINFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * State of the info lookup: the running task, the item being looked up, and the fields the
     * info dialog shows, all kept so the dialog can be rebuilt after recreation.
     */
    private InfoTask trackInfoTask;
    AudioItem gettingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    View trackInfoView;
    volatile String lastBadHtml;

    /**
     * Runs on every showDialog, even for a cached dialog, so the info fields are refilled each
     * time and a lookup is started each time the progress dialog appears.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Each section, artist, album, year, stream info and description, shows its heading,
        // divider and text only when its text is non-empty, and hides all three otherwise; the
        // title always shows, with track_has_no_title as fallback.
        if (id == DIALOG_TRACKINFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restores the saved scroll position once the view is laid out.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the lookup for gettingTrackInfo; the listener's result or error ends in
            // showTrackInfo or an error task, both of which clear the task and item.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried only when its URI differs from lastBadHtml;
                    // otherwise the dialog opens with an empty result, showing title and
                    // description only.
                    if (isHtmlChanged(item.uri)) {
                        gettingTrackInfo = item;
                        InfoTaskListener listener = new InfoTaskListener()
                        {
                            @Override
                            public void onResult(ItemResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String message) {
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                // Errors are posted to the handler so the error task runs on the
                                // main thread.
                                handler.post(new Audio357488InfoErrorTask(Audio357488.this));
                            }
                        };
                        final LiveStreamInfoTask task = new LiveStreamInfoTask(listener, new Audio357488ItemCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ItemResult.empty());
                    }
                } else {
                    gettingTrackInfo = item;
                    InfoTaskListener listener = new InfoTaskListener()
                    {
                        @Override
                        public void onResult(ItemResult result)
                        {
                            showTrackInfo(item, result);
                        }

                        @Override
                        public void onError(String message)
                        {
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            handler.post(new Audio357488InfoErrorTask(Audio357488.this));
                        }
                    };
                    // Assets are read through a file descriptor, other tracks by their URI with
                    // RemoteInfoTask.
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(listener, new Audio357488TrackInfoCallback(this, item));
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            // The playlist's folder is prefixed to the asset path. Example: folder
                            // "music" and URI "a.mp3" open "music/a.mp3"; an empty folder opens
                            // "a.mp3" as is.
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor. The catch then clears the task and shows the
                            // title and description alone.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            // This is posted so it runs after onPrepareDialog returns, not while
                            // the dialog is being prepared.
                            if (handler != null) {
                                handler.post(new Audio357488ShowInfoTask(this, item));
                            }
                        }
                    } else {
                        final RemoteInfoTask task = new RemoteInfoTask(listener, new Audio357488TrackInfoCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item to look up, as after recreation without one, so the progress dialog is
                // removed on the next loop pass.
                if (handler != null) {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * True when the string is non-null and differs from lastBadHtml; with lastBadHtml null every
     * non-null string counts as changed.
     */
    private boolean isHtmlChanged(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Forgets the lookup in progress, as showTrackInfo does before it opens the dialog.
     */
    void resetTrackInfo()
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * Drops the info dialog, so the next showDialog builds it again with the new text.
     */
    void removeTrackInfoDialog()
    {
        removeDialog(DIALOG_TRACKINFO);
    }

    /**
     * The text set in the fields is shown from the top.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup, then on the main thread replaces the progress dialog with the info dialog
     * filled from the item and the lookup result.
     */
    void showTrackInfo(final AudioItem item, final ItemResult result)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    final String separator = System.getProperty("line.separator");
                    String shoutcastInfo = "";
                    // With a result that has a title, the item title and result title are joined
                    // by a blank line. Example: item title "T" and result title "R" become "T", an
                    // empty line, then "R". Without a result only the item title is used.
                    if (result != null && result != ItemResult.empty()) {
                        if (result.getTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    separator +
                                    separator +
                                    result.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Status 0 reads offline, any other value online; the five stream lines,
                        // status, current and unique listeners, peak, maximum and bitrate, are
                        // joined by the platform line separator.
                        final String statusText = getString(result.status == 0 ?
                                R.string.metadata_status_offline :
                                R.string.metadata_status_online);
                        final String currentListeners = getString(
                                R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners);
                        final String peakListeners = getString(
                                R.string.metadata_peak_listeners,
                                result.peakListeners);
                        final String maxListeners = getString(
                                R.string.metadata_max_listeners,
                                result.maxListeners);
                        final String bitrate = getString(
                                R.string.metadata_bitrate,
                                result.bitrate);

                        shoutcastInfo =
                                statusText +
                                        separator +
                                        currentListeners +
                                        separator +
                                        peakListeners +
                                        separator +
                                        maxListeners +
                                        separator +
                                        bitrate;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so their sections hide, and the scroll
                    // resets to the top for the new text.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * The framework creates each managed dialog once and reuses it until removeDialog, which is
     * why the info dialog is removed before new text is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case DIALOG_TRACKINFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(
                        trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and clears the lookup;
                // with no task running the dialog is just dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * An expandable list is brought up to date on return: a list the manager last expanded is
     * expanded again, a saved one is reloaded if up to a day old; other statuses leave it.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            final PlaylistStatus status = Audio357488_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(60 * 60 * 24 * 1000); // 24 hours
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons; unknown ids are ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }

        final int id = view.getId();
        switch (id) {
            case R.id.play:
                // Play hands this list to the service and plays its current index, or 0 without a
                // list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.dalrinor.tompi.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalrinor.tompi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    // We just pause here.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // While this list plays, the service moves to the previous track; otherwise only
                // the list's cursor moves and the rows are redrawn, so the next play starts there.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        final Toast toast = Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        final Toast toast = Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast naming
                // the new state.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // toasting each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    public void onRowClick(int index)
    {
        // Negative indexes, as a row that is no longer bound may report, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each added item uses its group id for the action and its item id for the row index, which
     * onContextItemSelected decodes; the info entry needs a loaded item and the ringtone entry
     * needs telephony.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row index given in onCreateRowContextMenu, so -1 marks an item not built
     * there and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6: // Information
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.type.isLiveStream()) {
                            // This is a live stream.
                        } else {
                            // This is a track.
                        }
                        // Setting the item before showing the progress dialog lets onPrepareDialog
                        // start the lookup for it.
                        gettingTrackInfo = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    // Ringtone setting needs write-settings first, then storage permission;
                    // without write-settings the user is sent to the settings screen and the
                    // request resumes in onActivityResult.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_EXTERNAL_STORAGE_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(
                                PERMISSION_EXTERNAL_STORAGE_RINGTONE,
                                index);
                    }
                    return true;
                }
                break;
            case 2: // Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_EXTERNAL_STORAGE_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(
                                PERMISSION_EXTERNAL_STORAGE_NOTIFICATION,
                                index);
                    }
                    return true;
                }
                break;
            case 3: // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_EXTERNAL_STORAGE_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(
                                PERMISSION_EXTERNAL_STORAGE_ALARM,
                                index);
                    }
                    return true;
                }
                break;
            case 4: // Share
                if (shareEnabled) {
                    // The share intent is sent only when the row holds an item; otherwise a toast
                    // explains and the case falls through to the final return.
                    intent = null;
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String message = buildListeningText(selectedItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ColorUtils.getColorName(this, defaultAccentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            final Toast toast = Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        final Toast toast = Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 14:
            case 15: // Play
                // Play entries behave like a row tap.
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            case 16: // Pause
                // Pause and stop act only on the current row of the list the service is playing;
                // otherwise the base handling is skipped and true is still returned.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 18: // Progress to 0
                // Restarting from 0 seeks the player when the row is playing and resets the stored
                // progress in the cache either way; rows are redrawn after a change.
                boolean update = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(index), 0);
                        }
                        update = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(index), 0);
                            update = true;
                        }
                    }
                }
                if (update) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            case 11: // Cache item
                // Downloads the track and plays it once cached: a PendingIntent for AudioService's
                // PLAY action carries the row, the list id, the manager's action prefix, the title
                // and a PendingIntent that reloads the saved playlist.
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Distinct request codes from IdGenerator keep the play and load
                        // PendingIntents from matching each other or earlier ones.
                        final int requestCode = IdGenerator.nextId();
                        final Playlist playlistCopy = playlist;
                        final String title = selectedItem.title;
                        final Intent playIntent = new Intent(
                                "com.dalrinor.tompi.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.dalrinor.tompi.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dalrinor.tompi.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null) {
                            playIntent.putExtra("com.dalrinor.tompi.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        playIntent.putExtra("com.dalrinor.tompi.extra.PLAYLIST_MANAGER_PREFIX", Audio357488_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalrinor.tompi.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio357488_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
                        playIntent.putExtra("com.dalrinor.tompi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        selectedItem.uri,
                                        false,
                                        true,
                                        autoPlayIntent);
                            } else {
                                // Without a bound cache service the download is requested by
                                // intent with autoplay; the bound path calls download directly.
                                intent = new Intent(
                                        "com.dalrinor.tompi.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dalrinor.tompi.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.dalrinor.tompi.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalrinor.tompi.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            final Toast toast = Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG);
                            toast.show();
                            return true;
                        }
                    }
                }
                break;
            case 12: // Download item
                // Queues a plain download without autoplay; live streams and items that are not
                // cacheable are skipped.
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selectedItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.dalrinor.tompi.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dalrinor.tompi.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.dalrinor.tompi.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 19: // Delete item
                // Deletes the cached copy, directly or by intent when the cache service is not
                // bound.
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(selectedItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.dalrinor.tompi.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dalrinor.tompi.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group that ends in break, even when a feature is off or the row is empty,
        // reports the item as consumed.
        return true;
    }

    /**
     * Builds the listening_to text for an item. Example: title "T", artist "A", album "B", year
     * "Y" give "T (A, B, Y)", and with only album and year "T (B, Y)"; a shareable URI is appended
     * after a space. An item without a title contributes only its URI, and a null item an empty
     * string.
     */
    private String buildListeningText(AudioItem item) {
        String track = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                track = title;

                if (hasArtist || hasAlbum || hasYear) {
                    track += " (";
                    if (hasArtist) {
                        track += artist;
                        if (hasAlbum) {
                            track += ", " + album;
                        }
                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasAlbum) {
                        track += album;
                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasYear) {
                        track += year;
                    }
                    track += ")";
                }

                if (item.hasShareableUri()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    track = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, track);
    }

    /**
     * Stores the pending request and asks the user to open the write-settings screen for this app;
     * OK opens it for a result, Cancel or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(final int type, final int index)
    {
        pendingPermissionRequest = type;
        pendingPermissionTrack = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent appWriteSettings = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                appWriteSettings.setData(Uri.parse("package:com.dalrinor.tompi"));
                                startActivityForResult(appWriteSettings, REQUESTCODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * The same click listener is attached to both buttons, so it must switch on the button code it
     * is given.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Makes the row current, hands the list to the service and asks it to play that row; nothing
     * happens when the adapter has no item for the index or the service is not connected.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalrinor.tompi.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes updateSeekBar fill the title from the service's
            // now-playing text.
            trackTitleView = null;
            // If the player connection was lost, the play intent is also used to bind again, and
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Tick action for the paused blink: each run flips the current time label, so with
     * blinkVisible false the first run hides it and the next shows it.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {

        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The swatch color becomes the control bar background and the icon color is passed on to
     * applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int iconColor)
    {
        // -1 means no swatch color. The background is left unchanged, and iconColor still goes to
        // applyThemeColors as the requested icon color.
        if (color != -1) {
            toolbarColor = color;
            final LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(iconColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The latest cache sync; onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Once the cache service is connected and a playlist is there, the rows show the cache records
     * and CacheSyncTask checks them against the files and the player.
     */
    private void syncCache()
    {
        // Syncing needs the cache service, a playlist and an adapter; the adapter is given the
        // cache service for its rows, then a background pass reconciles the records.
        if (audioCacheService != null && playlist != null && recyclerView != null && recyclerView.getAdapter() != null) {
            ((AudioListAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Defines background task to synchronize the state of the local cache.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute; the background pass reads the activity's playlist and services
         * through it.
         */
        Audio357488 activity;

        /**
         * Walks the playlist off the main thread and corrects each item's cache record, returning
         * true when any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            final Playlist playlist = activity.playlist;
            boolean modified = false;
            // Nothing to check without a list or a cache service.
            if (playlist == null || activity.audioCacheService == null) {
                return new Boolean(modified);
            }
            final boolean shouldCheckForFiles = CachePrefs.isFileCheckEnabled();
            final boolean isAutoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                final boolean thisPlaylistIsPlaying =
                        activity.playlist.isSameList(activity.audioService.getPlaylist());
                AudioItem currentItem;
                if (thisPlaylistIsPlaying) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    // An empty item matches no row, so no row counts as current when another list
                    // is playing.
                    currentItem = AudioItem.empty();
                }
                final int count = activity.playlist.size();
                for (int index = 0; index < count && !isCancelled(); ++index) {
                    final AudioItem item = activity.playlist.getItem(index);
                    if (item == null) {
                        continue;
                    }
                    final String uri = item.uri;
                    final boolean isCurrentItem = item.isSame(currentItem);
                    if (activity.audioCacheService.contains(uri)) {
                        final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        // A pin is kept only when file checks are on and the cached file exists;
                        // otherwise it is removed.
                        if (cacheItem.pinned) {
                            if (!(shouldCheckForFiles && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                // Clean up the "pinned" attribute of the database row.
                                activity.audioCacheService.setPinned(uri, false);
                                modified = true;
                            }
                        } else {
                            // An unpinned DOWNLOADED record is pinned when file checks are on and
                            // its file exists, and otherwise reset to NONE.
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Clean up the status of the database row.
                                if (shouldCheckForFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                        final CacheItem.CacheState state = cacheItem.state;
                        // With auto-download on, queued cacheable items that are not live streams
                        // are queued again with the service; a record left PLAYING or STREAMING
                        // for a row that is not the playing one is set to STOPPED.
                        if (isAutoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable()) {
                                if (!item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                        } else if (state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) {
                            if (!thisPlaylistIsPlaying || !isCurrentItem) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                    }

                    // The row the service is on gets STREAMING or PLAYING while playing, PAUSED
                    // while paused, and no change otherwise.
                    if (thisPlaylistIsPlaying && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            modified = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            modified = true;
                        }
                    }
                }
            } else {
                // Without the player service only the pin and download checks run, since no row
                // can be the playing one.
                final int count = activity.playlist.size();
                for (int index = 0; index < count && !isCancelled(); ++index) {
                    final AudioItem item = activity.playlist.getItem(index);
                    if (item == null) {
                        continue;
                    }
                    final String uri = item.uri;
                    if (activity.audioCacheService.contains(uri)) {
                        final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.pinned) {
                            if (!(shouldCheckForFiles && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                // Clean up the "pinned" attribute of the database row.
                                activity.audioCacheService.setPinned(uri, false);
                                modified = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Clean up the status of the database row.
                                if (shouldCheckForFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            // The flag tells onPostExecute whether a redraw is needed.
            return new Boolean(modified);
        }

        /**
         * Runs on the main thread; rows are redrawn only when a record changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            final Boolean updateRecycler = (Boolean) result;
            if (!isCancelled() && updateRecycler && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Connects the cache service; once it is there the cache files are chosen and the rows are
     * synced, since refreshPlaylistAdapter's earlier sync call found no service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Audio357488_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The service reference itself is kept after a disconnect.
            cacheServiceBound = false;
            pendingAction = null;
        }
    };
}
