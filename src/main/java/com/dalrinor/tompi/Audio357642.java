/*
 * Drives the screen through its lifecycle. onCreate builds the controls and asks the playlist
 * manager for the list, onStart binds AudioService and registers two local broadcast receivers,
 * and onStop saves the list, unbinds and unregisters. The list reaches the screen only through
 * manager broadcasts, and it reaches the service in onServiceConnected or showPlaylist, whichever
 * runs when both exist; autoPlay fires once at that point. Shuffle and repeat modes are kept in
 * shared preferences and copied onto both the screen's list and the service's. A track info lookup
 * starts in onPrepareDialog of the progress dialog and ends in showTrackInfo or the helper
 * runnables, which fill the package-visible trackInfo fields that dialog 2 displays.
 */
package com.dalrinor.tompi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The "Radio and Podcast" screen. Its playlist (bundled tracks, a live stream and a feed) is
 * loaded, expanded from the arrays and saved by Audio357642_PlaylistManager, AudioService plays
 * it, and the row menu's Track info runs the lookups through TrackInfoDialogListener,
 * TrackInfoLoadCallback, ShowTrackInfoRunnable and TrackInfoErrorRunnable.
 */
public class Audio357642 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Preference file that holds the shuffle and repeat modes, each stored as its enum name so
     * valueOf can read it back.
     */
    private static final String PREFERENCES_NAME = "com.dalrinor.tompi.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_PATH = "Audio357642/playlist_826337_495624_357642";
    private static final String PLAYLIST_NAME = "Audio357642_playlist.json";
    /**
     * Prefix of every extra sent to Audio357642_PlaylistManager, and of the STATUS extra read from
     * its ERROR broadcast.
     */
    private static final String EXTRA = "com.dalrinor.tompi.PlaylistManager.extra.";
    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 ms, which still fits an int, so the product does not
     * overflow before it is widened to long.
     */
    private static final long ONE_DAY_MS = 60 * 60 * 24 * 1000;
    /**
     * Package-visible so the helper runnables and callbacks can show and remove the same managed
     * dialogs by id.
     */
    static final int DIALOG_TRACKINFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Created with the activity on the main thread, so tasks posted to it run there; lookup
     * outcomes reach the dialogs this way.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop it still points at
     * the last service.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Set while bindService is pending, so onStart does not bind twice.
     */
    private boolean serviceBinding;
    /**
     * Null while unregistered: onStart registers a receiver only when its field is null, and
     * onStop nulls the field after unregistering, so neither receiver is ever registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The list on screen; onServiceConnected may replace it with the service's own copy of the
     * same list, which carries the current track and player state.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    /**
     * The track the launch asked for, played once list and service are there; -1 for none.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch not opened from the notification; autoPlay clears it together
     * with autoPlayTrack after its first run.
     */
    private boolean autoPlayOnStart;

    private MenuItem refreshMenuItem;
    /**
     * A refresh progress asked for before the menu existed; onCreateOptionsMenu shows it.
     */
    private boolean progressWhenReady;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    private boolean blinkVisible;
    /**
     * Read by updateShuffleIcon and updateRepeatIcon, which showPlaylist can call before
     * onToolbarSwatchReady has replaced this initial value.
     */
    private int toolbarIconColor = -536870913;
    private int accentIconColor = -536870913;

    // Track info: dialog 3 shows progress while the item's details are read, dialog 2 shows them.
    private InfoTask trackInfoTask;
    AudioItem gettingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    View trackInfoView;
    /**
     * A live stream whose status page could not be read; its info is not looked up again.
     */
    volatile String lastBadHtml;

    /**
     * Polls the position once a second while playing.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                showPosition(audioService.getPosition());
                if (audioService.isPlaying()) {
                    // The chain reposts itself only while playing, so a pause or stop ends it.
                    // updateSeekBar starts it again, and a null service after onDestroy also ends
                    // it.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Flips the current time between visible and invisible while paused.
     */
    private final BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The flag is read before it flips: starting from false, the first tick hides the
            // time, the next shows it, and so on. stopBlinking makes the time visible again
            // whatever the last tick left.
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to this app's ServiceBinder, whose reference yields the running
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            serviceBinding = false;
            // With no list loaded yet, showPlaylist does the handoff and calls autoPlay later,
            // when the manager's broadcast arrives.
            if (playlist != null) {
                final Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no list takes this one without playing; one that plays this list
                // keeps its copy, which the screen then shows.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameList(currentPlaylist)) {
                    playlist = currentPlaylist;
                    ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
                }
                // Runs after either branch, and also when another screen's list is in the service:
                // that list is left alone here, but autoPlay replaces it if the service is stopped
                // or paused.
                autoPlay();
            }
            updateSeekBar();
            // A pause that began while the screen was away is shown as the blinking time.
            if (audioService.isPaused() && isPlayingThisPlaylist()) {
                blinker.start();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; with serviceBinding also false, the next onStart binds again.
            serviceBound = false;
        }
    };

    /**
     * Shows the player's state, position, now-playing text and errors while it plays this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another screen's list are dropped, so these controls never show its
            // state.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            final String action = intent.getAction();
            if ("com.dalrinor.tompi.broadcast.STATE_CHANGED".equals(action)) {
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra("com.dalrinor.tompi.extra.STATE"))) {
                    case Stopped:
                        showPosition(0);
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The "no track" text stays; a track's title goes.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinker.start();
                        break;
                    case Preparing:
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        showPosition(0);
                        break;
                }
                // The rows show the play state of the current track.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ("com.dalrinor.tompi.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                showPosition(intent.getIntExtra("com.dalrinor.tompi.extra.SEEK_POSITION", 0));
            } else if ("com.dalrinor.tompi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String text = intent.getStringExtra("com.dalrinor.tompi.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows the no_track string rather than a blank title.
                setTrackTitle(text == null || text.length() == 0 ? getString(R.string.no_track) : text);
            } else if ("com.dalrinor.tompi.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.dalrinor.tompi.extra.ERROR_MESSAGE");
                // An ERROR broadcast without a message leaves the title as it was.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Takes the list the manager loaded or expanded; a list that could not be loaded is expanded
     * from the arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String broadcast = Audio357642_PlaylistManager.getActionPrefix() + "broadcast.";
            if ((broadcast + "PLAYLIST_LOADED").equals(action)) {
                showPlaylist(Audio357642_PlaylistManager.getCurrentPlaylist());
            } else if ((broadcast + "PLAYLIST_NOT_LOADED").equals(action)) {
                // The saved list could not be used, so it is rebuilt from the arrays; this also
                // shows the refresh spinner until EXPANDED or an expansion error arrives.
                expandPlaylist();
            } else if ((broadcast + "PLAYLIST_EXPANDED").equals(action)) {
                showPlaylist(Audio357642_PlaylistManager.getCurrentPlaylist());
                hideRefreshAction();
            } else if ((broadcast + "ERROR").equals(action)) {
                final String status = intent.getStringExtra(EXTRA + "STATUS");
                // Only an expansion error removes the spinner; other errors leave the refresh
                // action as it is.
                if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
                    hideRefreshAction();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio357642_activity_title);

        // The controls are inflated into the stub before any of their views is looked up, since
        // findViewById finds nothing inside an uninflated stub.
        final ViewStub stub = findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        // NO_ID keeps the id that the controls' root has in its own layout.
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        playButton = findViewById(R.id.play);
        pauseButton = findViewById(R.id.pause);
        seekBar = findViewById(R.id.seekbar);
        currentTimeView = findViewById(R.id.time_current);
        totalTimeView = findViewById(R.id.time_total);
        trackTitleView = findViewById(R.id.track_title);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only the user's drags seek, and only while this list is the one playing;
                // setProgress from showPosition also lands here, but with fromUser false.
                if (fromUser && isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                    currentTimeView.setText(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // One listener, onClick, tells all six control buttons apart by id.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with no list; showPlaylist hands it one.
        recyclerView.setAdapter(new AudioListAdapter(this, this, this, null, R.layout.audio_list_row_audio357642));

        // The keys match those written in onSaveInstanceState, including LastBad7Html.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }

        // A fresh launch plays track 0 unless the notification reopened the screen; AutoPlayTrack
        // asks for another track.
        autoPlayTrack = getIntent().getIntExtra("AutoPlayTrack", -1);
        autoPlayOnStart = savedInstanceState == null && !getIntent().getBooleanExtra("fromNotification", false);

        // The list holds a feed, so it always comes from the manager: the saved list when younger
        // than a day, else the arrays expanded. While the manager is busy its broadcast is awaited.
        if (!Audio357642_PlaylistManager.isLoading(this)) {
            // Any age will do while a track info dialog is open, so the list it refers to stays.
            loadPlaylist(showingTrackInfo || gettingTrackInfo != null ? 0 : ONE_DAY_MS);
        } else if (Audio357642_PlaylistManager.isExpanding(this)) {
            // An expansion still running, for example one started before the screen was recreated,
            // shows the spinner again; a plain load shows none.
            showRefreshAction();
        }

        // The hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.dalrinor.tompi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalrinor.tompi.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dalrinor.tompi.broadcast.STATE_CHANGED");
            filter.addAction("com.dalrinor.tompi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalrinor.tompi.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalrinor.tompi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            final String broadcast = Audio357642_PlaylistManager.getActionPrefix() + "broadcast.";
            final IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
            filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
            filter.addAction(broadcast + "PLAYLIST_EXPANDED");
            filter.addAction(broadcast + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Refreshes the controls at once; onServiceConnected calls this again when the binding
        // completes.
        updateSeekBar();
    }

    /**
     * What the manager finished while the screen was stopped did not reach it, so the list is
     * asked for again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        final PlaylistStatus status = Audio357642_PlaylistManager.readStatus(this);
        // EXPANDED starts a new expansion, and SAVED reloads the saved file within a day's age;
        // any other status leaves the list as it is.
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(ONE_DAY_MS);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved on every stop, unless a save is already on its way.
        if (playlist != null && !Audio357642_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // A bind that is still pending is unbound too, since bindService has already registered
        // the connection.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The spinner goes away with the screen; onRestart's expandPlaylist shows it again if it
        // expands.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A lookup that ends after this must not post dialogs to a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        // With no service, the progress poller ends on its next tick.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a lookup is pending, so a restore reads null otherwise.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while dialog 2 is up; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putString("StatusText", statusText);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * The controls take the toolbar's colours; -1 means the theme gave none.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int iconColor) {
        if (color != -1) {
            findViewById(R.id.music_controls).setBackgroundColor(color);
        }
        final int background = ThemeUtils.getBackgroundColor(this, ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme));
        toolbarIconColor = iconColor != -1 ? iconColor : ThemeUtils.getForegroundColor(background);
        // Shuffle and repeat show their "off" state in the dimmer accent colour.
        accentIconColor = ThemeUtils.getAccentColor(background, toolbarIconColor);
        // SRC_IN paints each icon in the colour while keeping its shape from the drawable's alpha.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ((ImageButton) findViewById(id)).setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        trackTitleView.setTextColor(toolbarIconColor);
        currentTimeView.setTextColor(toolbarIconColor);
        totalTimeView.setTextColor(toolbarIconColor);
        // The mode icons use both colours, so they are redrawn once the colours change.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver turns into showPlaylist or expandPlaylist.
        final Intent intent = new Intent(Audio357642_PlaylistManager.getActionPrefix() + "action.LOAD", null, this,
                Audio357642_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_NAME);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Has the manager rebuild the list from the arrays, reading the feed, and save it; the
     * EXPANDED broadcast brings it back.
     */
    private void expandPlaylist() {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_PATH;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        // The manager's current list is set before the intent goes out, because the intent carries
        // only resource ids and the file name.
        Audio357642_PlaylistManager.setCurrentPlaylist(builder.build());

        final Intent intent = new Intent(Audio357642_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                getApplicationContext(), Audio357642_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio357642_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio357642_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio357642_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio357642_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_NAME);
        // Saving right after expansion lets a later load within a day read this file instead of
        // expanding again.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PlaylistManagerReceiver sees EXPANDED or an expansion error.
        showRefreshAction();
    }

    private void savePlaylist() {
        // The intent carries only the file name: the manager saves its current list.
        Audio357642_PlaylistManager.setCurrentPlaylist(playlist);
        final Intent intent = new Intent(Audio357642_PlaylistManager.getActionPrefix() + "action.SAVE", null, this,
                Audio357642_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_NAME);
        startService(intent);
    }

    /**
     * Shows a list from the manager with the user's modes, and hands it to the service when the
     * service has no list or plays this one.
     */
    private void showPlaylist(Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        // The stored modes override whatever modes the loaded list carries.
        newPlaylist.shuffleMode = getShuffleMode();
        newPlaylist.repeatMode = getRepeatMode();
        if (audioService != null) {
            final Playlist serviceList = audioService.getPlaylist();
            // A service that plays another screen's list keeps it; this list is only shown.
            if (serviceList == null || serviceList.isSameList(newPlaylist)) {
                // The track being played stays the current one in the new copy.
                final AudioItem current = audioService.getCurrentItem();
                final int index = current != null ? newPlaylist.indexOfUri(current.uri) : -1;
                // Example: the service plays uri U at index 4 of its copy. If the new copy has U
                // at index 2, index 2 becomes current and the player state is copied. If U is
                // missing, the index is -1 and the new copy keeps its own current index.
                if (serviceList != null && newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                    newPlaylist.playerState = audioService.getState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.retryCount = 0;
            }
        }
        playlist = newPlaylist;
        ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
        updateSeekBar();
        // autoPlay needs both list and service; onServiceConnected covers the order where the
        // service arrives second.
        if (audioService != null) {
            autoPlay();
        }
        // The service may have connected before the list arrived, so a pause on this list is
        // shown here.
        if (isPlayingThisPlaylist() && audioService.isPaused()) {
            blinker.start();
        }
    }

    /**
     * Plays the track the launch asked for, once. A paused track of this list is not restarted.
     */
    private void autoPlay() {
        if (autoPlayTrack < 0 && !autoPlayOnStart) {
            return;
        }
        // Example: a fresh launch with no AutoPlayTrack plays track 0 if the service is stopped or
        // is paused on another list. A playing service, or one paused on this list, is left alone.
        // The flags are cleared either way.
        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameList(audioService.getPlaylist()))) {
            playTrack(autoPlayTrack >= 0 ? autoPlayTrack : 0);
        }
        autoPlayTrack = -1;
        autoPlayOnStart = false;
    }

    private void playTrack(int index) {
        // An out-of-range index, such as any index into an empty list, does nothing.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Without a service only the list's cursor moves; the service gets the list when it
        // connects.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            // The track index travels in the intent as well as in the list's current index.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra("com.dalrinor.tompi.extra.TRACK_INDEX", index);
            startService(intent);
            updateSeekBar();
        }
    }

    /**
     * Compares by list id, so a reloaded copy of the list that plays still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    @Override
    public void onRowClick(int index) {
        playTrack(index);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.play:
                if (playlist != null) {
                    // Play goes through playTrack with the list's current index, which also hands
                    // this list to the service.
                    playTrack(playlist.getCurrentIndex());
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    // Pause is sent to the service whatever list it is playing.
                    startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
                }
                break;
            case R.id.prev:
            case R.id.next:
                final boolean next = view.getId() == R.id.next;
                // While another list or nothing plays, the buttons only move this list's cursor.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(next ? audioService.getNextAction() : audioService.getPreviousAction(),
                            null, this, AudioService.class));
                } else if (playlist != null) {
                    if (next) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                    } else {
                        playlist.previous();
                    }
                    // The rows are redrawn to show the moved cursor.
                    recyclerView.getAdapter().notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, R.string.audio_shuffle_is_on);
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, R.string.audio_shuffle_is_off);
                }
                break;
            case R.id.indicator_repeat:
                // Cycles off, one track, all tracks.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, R.string.repeating_all_songs);
                        break;
                    default:
                        setRepeatMode(Playlist.RepeatMode.OFF, R.string.repeat_is_off);
                        break;
                }
                break;
        }
    }

    private void updateSeekBar() {
        if (!isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);
        // With a track, the title, maximum, total time and position come from the service.
        // removeCallbacks runs before postDelayed so that restarting the poller never leaves two
        // chains running.
        if (audioService.hasTrack()) {
            setTrackTitle(audioService.getNowPlayingText());
            seekBar.setMax(audioService.getDuration());
            totalTimeView.setText(TimeFormat.format(audioService.getDuration()));
            showPosition(audioService.getPosition());
            if (audioService.isPlaying()) {
                seekBar.removeCallbacks(progressUpdater);
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // With no track, the bar stays enabled but sits at 0.
            seekBar.setProgress(0);
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Pause shows only while this list plays.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void stopBlinking() {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void setTrackTitle(String text) {
        // Kept for the saved state as well.
        statusText = text;
        trackTitleView.setText(text);
    }

    /**
     * -1, no position, shows as 0:00.
     */
    private void showPosition(int position) {
        // The bar never gets a negative progress, whatever position arrives.
        seekBar.setProgress(Math.max(position, 0));
        currentTimeView.setText(TimeFormat.format(position));
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Stored by name in setShuffleMode; a missing value means SEQUENTIAL.
        return Playlist.ShuffleMode.valueOf(getAppPreferences().getString(PREF_PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Stored by name in setRepeatMode; a missing value means OFF.
        return Playlist.RepeatMode.valueOf(getAppPreferences().getString(PREF_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Shuffles this list, then the service's list unless it already has the same order (as the
     * same instance has).
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, int messageId) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only a switch to SHUFFLE reorders the list; SEQUENTIAL just records the mode.
                playlist.shuffle();
            }
        }
        final Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && !serviceList.hasSameOrder(playlist)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // commit writes the preference file before returning.
        getAppPreferences().edit().putString(PREF_PLAYLIST_MODE, shuffleMode.name()).commit();
        // Menu choices pass 0 and get no toast; the control buttons pass a message.
        if (messageId != 0) {
            Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, int messageId) {
        if (audioService != null) {
            // The service gets the mode through its setter, while the screen's list has its field
            // set directly.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        getAppPreferences().edit().putString(PREF_REPEAT_MODE, repeatMode.name()).commit();
        if (messageId != 0) {
            Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Full icon colour when shuffle is on, the dimmer accent colour when it is off.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ((ImageButton) findViewById(R.id.indicator_shuffle)).setColorFilter(
                shuffleMode == Playlist.ShuffleMode.SHUFFLE ? toolbarIconColor : accentIconColor, PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageButton view = findViewById(R.id.indicator_repeat);
        // ONE_TRACK has its own icon; OFF and ALL_TRACKS share one and differ only by colour.
        view.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK
                ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        view.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? accentIconColor : toolbarIconColor,
                PorterDuff.Mode.SRC_IN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // This screen offers no share or go-to-current-track action.
        menu.removeItem(R.id.share);
        menu.removeItem(R.id.goto_current_track);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // A spinner asked for before the menu existed is shown now.
        if (progressWhenReady) {
            showRefreshAction();
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The check marks follow the stored modes.
        final SubMenu shuffle = menu.findItem(R.id.shuffle_mode).getSubMenu();
        shuffle.findItem(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE
                ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).setChecked(true);
        final SubMenu repeat = menu.findItem(R.id.repeat_mode).getSubMenu();
        switch (getRepeatMode()) {
            case ONE_TRACK:
                repeat.findItem(R.id.repeat_mode_single).setChecked(true);
                break;
            case ALL_TRACKS:
                repeat.findItem(R.id.repeat_mode_all).setChecked(true);
                break;
            default:
                repeat.findItem(R.id.repeat_mode_off).setChecked(true);
                break;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                expandPlaylist();
                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 0);
                return true;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 0);
                return true;
            case R.id.repeat_mode_off:
                setRepeatMode(Playlist.RepeatMode.OFF, 0);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 0);
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 0);
                return true;
            case R.id.stop:
                if (audioService != null) {
                    // Stop, like pause, goes to the service whatever list it is playing.
                    startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Puts a spinner in the Refresh item's place while the manager expands the list.
     */
    private void showRefreshAction() {
        progressWhenReady = true;
        // Without a menu the flag stays set for onCreateOptionsMenu; with a menu the spinner goes
        // in now and the flag is cleared.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int index) {
        // Rows with no item get no menu.
        final AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The group is the action and the item id the row, as onContextItemSelected reads them.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateRowContextMenu.
        final AudioItem audioItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
        if (item.getGroupId() == 6 && audioItem != null) {
            // The item is stored first, because onPrepareDialog, which runs on showDialog, reads
            // it to start the lookup.
            gettingTrackInfo = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACKINFO:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Either way of closing it keeps a restore from opening it again.
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress cancels the lookup, so no info dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog drops the managed dialog so the next request builds a new
                        // one; with no task, the cancelled dialog is simply dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            resetTrackInfo();
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * A lookup that failed ends the progress with a toast.
     */
    private final InfoTaskListener lookupFailure = new InfoTaskListener() {
        @Override
        public void onResult(ItemResult result) {
            // The tasks hand what they read to the item's callback instead.
        }

        @Override
        public void onError(String message) {
            // The item and task are forgotten at once, and the dialog change is posted to the
            // handler, as a result's is.
            resetTrackInfo();
            handler.post(new TrackInfoErrorRunnable(Audio357642.this));
        }
    };

    /**
     * Dialog 2 fills its sections from the track fields; dialog 3 starts the lookup of the item
     * chosen in the row menu.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // This runs on every showDialog, so each showing of dialog 3 starts one lookup and dialog
        // 2 is refilled each time.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACKINFO) {
            // Nothing is filled unless a showing was requested and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                // The scroll is posted so that it applies after the new text has been laid out.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The item was set by onContextItemSelected or restored from the saved state.
            final AudioItem item = gettingTrackInfo;
            if (item == null || playlist == null) {
                // Nothing to look up (as after a restore): the progress goes once shown.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            } else if (item.type.isLiveStream()) {
                // A stream whose status page could not be read is shown without its status.
                if (item.uri != null && !item.uri.equals(lastBadHtml)) {
                    // The result arrives through TrackInfoDialogListener and a failure through
                    // lookupFailure; the task is kept so that cancelling the progress or onDestroy
                    // can stop it.
                    final LiveStreamInfoTask task = new LiveStreamInfoTask(lookupFailure, new TrackInfoDialogListener(this, item));
                    trackInfoTask = task;
                    task.execute(item.uri);
                } else {
                    // A stream with no uri, or the known bad one, skips the lookup and shows only
                    // the item's own details.
                    showTrackInfo(item, ItemResult.empty());
                }
            } else {
                final TrackInfoCallback callback = new TrackInfoLoadCallback(this, item);
                // Example: with folder F and uri song.mp3, F/song.mp3 is opened from the assets;
                // playlist is known to be non-null here from the check above.
                if (item.isAsset()) {
                    final AssetInfoTask task = new AssetInfoTask(lookupFailure, callback);
                    trackInfoTask = task;
                    try {
                        // A bundled track lies in the list's asset folder.
                        task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
                    } catch (IOException e) {
                        // Unreadable: the dialog shows what the item itself says.
                        resetTrackInfo();
                        handler.post(new ShowTrackInfoRunnable(this, item));
                    }
                } else {
                    // Any other item is read from its uri by RemoteInfoTask.
                    final RemoteInfoTask task = new RemoteInfoTask(lookupFailure, callback);
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
            }
        }
    }

    /**
     * Shows a section's heading, line and text when it has text; hides all three otherwise.
     */
    private void showSection(int headingId, int lineId, int textId, String text) {
        // Null and empty text are treated alike.
        final int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        final TextView textView = trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Shows what a lookup found about the item: for a live stream its status and song, with
     * ItemResult.empty() the item alone. A task's callback may call this off the main thread, so
     * the dialogs are changed in a posted task.
     */
    void showTrackInfo(final AudioItem item, final ItemResult result) {
        // The task and item are forgotten before posting, so cancelling the progress in between no
        // longer cancels this lookup.
        resetTrackInfo();
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                final String separator = System.getProperty("line.separator");
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // result is compared by identity with ItemResult.empty(), so only that object, or
                // null, means nothing was read.
                if (result != null && result != ItemResult.empty()) {
                    // The song on air follows the stream's title after a blank line.
                    if (result.getTitle().length() > 0) {
                        // Example: the title Station and the song Song give Station, a blank line,
                        // then Song.
                        trackInfoTitle = item.title + separator + separator + result.getTitle();
                    }
                    // A status of 0 reads as offline and any other value as online, followed by
                    // four lines of listener counts and bitrate.
                    trackInfoShoutcast = getString(result.status == 0
                            ? R.string.metadata_status_offline : R.string.metadata_status_online)
                            + separator + getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners)
                            + separator + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + separator + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + separator + getString(R.string.metadata_bitrate, result.bitrate);
                }
                // These lookups give no artist, album or year, so those sections are hidden; the
                // description comes from the item.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                resetTrackInfoScroll();
                showingTrackInfo = true;
                // Removal before showDialog makes onCreateDialog inflate a new view for
                // onPrepareDialog to fill.
                removeTrackInfoDialog();
                showDialog(DIALOG_TRACKINFO);
            }
        });
    }

    /**
     * The new text is shown from the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * The progress dialog's lookup is over: forgets its task and item.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * Drops the info dialog, so that showDialog builds it again for the new track.
     */
    void removeTrackInfoDialog() {
        removeDialog(DIALOG_TRACKINFO);
    }
}
