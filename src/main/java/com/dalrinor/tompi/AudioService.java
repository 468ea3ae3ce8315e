/*
 * Plays one Playlist through a single MediaPlayer and mirrors every state change into the list's
 * playerState and a STATE_CHANGED broadcast. Commands arrive in onStartCommand. The player's
 * callbacks then drive the rest: onPrepared starts the track, onCompletion moves to the next track
 * or stops, and onError hands over to fail's retries. Playlist managers reach the running service
 * through the static instance and handOver, which posts adopt to the main thread where the
 * commands also run. A list that is not in memory is loaded through a PendingIntent, and its track
 * waits in autoPlay, pendingPlaylistId and pendingIndex.
 */
package com.dalrinor.tompi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The app's player: plays the tracks of one playlist with MediaPlayer, moves on at a track's end by
 * the list's repeat and shuffle modes, and tells the screens what it does through local
 * broadcasts. The screens bind to it with the START action and start it with the actions that
 * getPlayAction and its siblings return. While a track plays it runs in the foreground with a
 * notification that opens the list's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from open until onPrepared. pause can turn it into Paused before the track
     * is ready, and play turns that back into Preparing.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.dalrinor.tompi.audio.action.";
    private static final String BROADCAST = "com.dalrinor.tompi.broadcast.";
    private static final String EXTRA = "com.dalrinor.tompi.extra.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;
    /**
     * How often a track that fails is opened again before the error is shown.
     */
    private static final int MAX_RETRIES = 2;
    /**
     * The cache records file that the screens select.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * The running service, for the playlist managers' hooks; null when none runs.
     */
    private static volatile AudioService instance;

    /**
     * Failed attempts at the current track; the screens reset it when they hand over a list.
     */
    public int retryCount;
    private Playlist playlist;
    /**
     * Set while a track of a list that is not in memory waits for its manager to load the list.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    /**
     * The list id and track index that a PLAY command asked for; adopt reads them only while
     * autoPlay is set.
     */
    private int pendingIndex;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * True from onPrepared until release; the player is asked for position, duration and seeks
     * only while it holds.
     */
    private boolean prepared;
    /**
     * Set in open; it stays false for assets and for a cached copy whose file exists.
     */
    private boolean streaming;
    /**
     * The track the player holds or held last; it may differ from the list's current item while a
     * screen hands over another list.
     */
    private AudioItem item;
    private LocalBroadcastManager broadcastManager;
    /**
     * The main-thread handler that handOver posts to, so adopt never runs on a manager's thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A manager has loaded a saved copy of a list; called on the manager's thread.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * A manager has expanded a list; called on the manager's thread.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist list) {
        // Read once, so the null check and the posted call use the same service even if onDestroy
        // clears instance in the meantime.
        final AudioService service = instance;
        if (service != null && list != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adopt(list);
                }
            });
        }
    }

    /**
     * Plays the track that waits for this list, or takes a fresh copy of the list being played in
     * its place when it still holds the playing track, without stopping playback or changing the
     * play modes.
     */
    private void adopt(Playlist list) {
        // Example: PLAY asked for list "b" while "a" was playing. When the manager reports "b",
        // this branch clears the wait, takes the list and plays pendingIndex.
        if (autoPlay && list.id != null && list.id.equals(pendingPlaylistId)) {
            autoPlay = false;
            setPlaylist(list);
            play(pendingIndex);
        } else if (list != playlist && list.isSameList(playlist) && item != null) {
            final int index = list.indexOfUri(item.uri);
            // If the playing track is missing from the copy, the copy is ignored and the old list
            // stays.
            if (index >= 0) {
                list.currentIndex = index;
                // The copy takes over the live state and modes, so screens reading it see what the
                // player is doing.
                list.playerState = state;
                list.shuffleMode = playlist.shuffleMode;
                list.repeatMode = playlist.repeatMode;
                playlist = list;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from API 26. Creating one again with an existing id is
        // allowed and keeps the channel, and IMPORTANCE_LOW shows it without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        release();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent counts as no action; no branch matches and nothing is done.
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            final String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Without TRACK_INDEX the list's current track is played, or index 0 when no list is
            // held.
            final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.currentIndex : 0);
            // Example: with list "a" held, PLAY for "b" waits for "b" to load, while PLAY for "a"
            // or with no id plays at once from the held list.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                // The list is no longer in memory: its manager loads it, and onPlaylistLoaded
                // plays the track.
                autoPlay = true;
                pendingPlaylistId = id;
                pendingIndex = index;
                final PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                try {
                    if (load != null) {
                        // Without a load intent the wait stays set, so any later onPlaylistLoaded
                        // for this id still plays the track.
                        load.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load drops the wait, so a later load of the list doesn't start
                    // playback.
                    autoPlay = false;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // When next refuses to move, the player is left untouched and the current track
            // carries on.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                open(playlist.currentIndex);
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // open always reloads, so the track restarts from its beginning even when previous
                // leaves the index where it was.
                playlist.previous();
                open(playlist.currentIndex);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the list's track at index; the track that is already loaded goes on from where it is.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // When the same track is already loaded, only Paused changes. A track paused while
        // preparing goes back to Preparing so that onPrepared starts it, and Playing or Preparing
        // simply carry on.
        if (player != null && AudioItem.areSame(item, playlist.getItem(index))) {
            playlist.currentIndex = index;
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    start();
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
        } else {
            open(index);
        }
    }

    /**
     * Loads the list's track at index from the assets or its address and starts it once prepared.
     */
    private void open(int index) {
        // Releasing first clears prepared, so hasTrack is false until the new track is ready.
        release();
        playlist.currentIndex = index;
        item = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Listeners see Preparing, the track change and its title before loading starts; the title
        // goes out even if loading then fails.
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title));
        try {
            streaming = false;
            if (item.isAsset()) {
                // Bundled tracks live at folder/uri in the assets. openFd throws for a compressed
                // asset, and that counts as a failed attempt.
                final AssetFileDescriptor file = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // MediaPlayer takes its own hold of the descriptor during setDataSource, so it may
                // be closed right after.
                file.close();
            } else {
                // A downloaded copy plays from the cache; anything else streams from its address.
                final AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
                // Streams when there is no cache map, when the record is neither pinned nor
                // DOWNLOADED, or when its file is gone. A pinned record whose file was deleted
                // therefore plays from uri.
                streaming = cache == null || !cache.isDownloaded(item.uri) || !new File(cache.getFilePath(item.uri)).exists();
                player.setDataSource(streaming ? item.uri : cache.getFilePath(item.uri));
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any exception while setting up counts as one failed attempt.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Only a successful prepare resets the count, so failures add up until some track
        // prepares.
        retryCount = 0;
        // A pause while preparing keeps the track paused.
        if (state == PlaybackState.Preparing) {
            start();
        }
    }

    private void start() {
        player.start();
        setState(PlaybackState.Playing);
        // Called on each start, which also puts up a notification with the current title.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void pause() {
        // Playing pauses the player. Preparing is only marked Paused, so onPrepared won't start
        // it. Stopped and Paused return unchanged.
        if (state == PlaybackState.Playing) {
            player.pause();
        } else if (state != PlaybackState.Preparing) {
            return;
        }
        setState(PlaybackState.Paused);
        // false keeps the notification on screen while the service leaves the foreground.
        stopForeground(false);
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // The service actually ends only once no screen is bound to it either.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * Moves on by the list's repeat and shuffle modes, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // next decides by the repeat and shuffle modes; when it refuses, stop also ends the
        // service.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
            open(playlist.currentIndex);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer doesn't follow up with
        // onCompletion.
        return true;
    }

    /**
     * Opens the track again a few times, then stops and shows the error in place of the title.
     */
    private void fail() {
        // The post-increment compares the old count, so counts 0 and 1 reopen the track and 2
        // stops it.
        if (playlist != null && retryCount++ < MAX_RETRIES) {
            open(playlist.currentIndex);
            return;
        }
        stop();
        // stop doesn't clear item, so the message names the track that failed.
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.unable_to_play, item.title)));
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            // The list carries the state too, so the adapter's rows and a later adopt see it.
            playlist.playerState = state;
        }
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name()));
    }

    private void send(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows the track's title; a tap opens the list's screen, which then leaves playback as it is.
     * A loaded or expanded copy of a list has no ownerName: its folder is named after the screen.
     */
    private Notification buildNotification() {
        // Example: with no ownerName and folder "jazz", the target class is the package name
        // followed by ".jazz".
        final Intent intent = new Intent().setClassName(this, playlist.ownerName != null
                ? playlist.ownerName : getPackageName() + "." + playlist.folder);
        intent.putExtra("fromNotification", true);
        // SINGLE_TOP hands the intent to a screen already on top instead of stacking another;
        // NEW_TASK allows the start from outside an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(item.title)
                .setContentText(getString(R.string.app_name))
                .setContentIntent(PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list without touching playback; the play action that follows picks the track.
     */
    public void setPlaylist(Playlist playlist) {
        // Leaving for a different list marks the old one Stopped so its rows stop showing a state;
        // the player itself keeps running until the next command.
        if (this.playlist != null && !this.playlist.isSameList(playlist)) {
            this.playlist.playerState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the track comes from its address rather than the app's assets or the cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * True once the track is prepared, so its position and duration are known.
     */
    public boolean hasTrack() {
        return player != null && prepared;
    }

    public int getPosition() {
        // -1 while no prepared track is held.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * -1 while unknown, and for a live stream, which never ends.
     */
    public int getDuration() {
        return hasTrack() && !item.type.isLiveStream() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // The broadcast goes out only when a seek was actually passed to the player.
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public AudioItem getCurrentItem() {
        return item;
    }

    public String getNowPlayingText() {
        return item != null ? item.title : "";
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no list the defaults are sequential play and repeat off.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }
}
