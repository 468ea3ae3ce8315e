/*
 * Drives AudioService through intents and direct calls on a playlist built from the Audio357488
 * resources, with AppHost supplying the app, its services and a clock the tests move by hand. Each
 * test sets up state with setPlaylist or a screen launch, then starts tracks through play(), which
 * sends a PLAY command with a TRACK_INDEX extra and steps the host before returning. The service
 * field is taken once per test, and the tests keep asserting on it across screen launches, pauses
 * and stops. close() releases the host after every test.
 */
package com.dalrinor.tompi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules the player rests on: what follows a track's end, what it broadcasts, the screens'
 * autoplay extras and the lists that the playlist managers hand over.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of every extra key the service reads and writes; the tests append the key name, as in
     * EXTRA + "TRACK_INDEX".
     */
    private static final String EXTRA = "com.dalrinor.tompi.extra.";
    /**
     * songsAndRadio() gives this path to each list it builds, and the handover test sends it as
     * PLAYLIST_ID, so a loaded list can be matched to the one a command asked for.
     */
    private static final String SONGS_AND_RADIO = "Audio357488/playlist_826337_495624_357488";

    private final AppHost host = new AppHost();
    /**
     * Taken from the host when the test instance is made, so every step of a test checks the same
     * service object.
     */
    private final AudioService service = host.service(AudioService.class);

    @After
    public void close() {
        host.close();
    }

    /** "Songs and Radio" as its screen builds it: three songs, a remote song, a live stream. */
    private Playlist songsAndRadio() {
        // Four parallel resource arrays give one entry per track; the tests rely on index 0 being
        // First Song, 2 Third Song, 3 Download Song and 4 the live stream.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app).fromResources(host.app,
                R.array.Audio357488_track_files, R.array.Audio357488_track_titles,
                R.array.Audio357488_track_descriptions, R.array.Audio357488_track_types);
        // Set after fromResources, so the built list carries SONGS_AND_RADIO as its path.
        builder.path = SONGS_AND_RADIO;
        return builder.build();
    }

    private void play(int index) {
        // The action comes from the service's own getter rather than a literal, so the command
        // always matches what the service answers to.
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index));
        // Lets the started command be handled before the caller asserts; without it the checks
        // would see the state from before the start.
        host.step();
    }

    private void playToTheEnd() {
        // Moves the clock 100 ms past TRACK_MS, so a song started at zero has surely reached its
        // end.
        host.advance(Duration.ofMillis(AppHost.TRACK_MS + 100));
    }

    @Test
    public void trackEndMovesOnByRepeatAndShuffle() {
        final Playlist list = songsAndRadio();
        service.setPlaylist(list);
        play(2);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Once shuffled, the track that follows is read from list.order, so the expected index is
        // order[1] rather than index 3.
        list.shuffle();
        playToTheEnd();
        assertEquals(list.order[1], list.currentIndex);

        // The live stream never ends and has no length; past the last track of the play order
        // the player stops unless all tracks repeat.
        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        play(4);
        // Ten minutes is far past TRACK_MS, yet the stream still plays and reports -1 as its
        // length.
        host.advance(Duration.ofMinutes(10));
        assertTrue(service.isPlaying());
        assertEquals(-1, service.getDuration());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Called by hand because the stream never completes on its own; null stands for no player
        // argument.
        service.onCompletion(null);
        // With ALL_TRACKS, completing track 4, the last of the sequential order, wraps to index 0.
        assertEquals("First Song", service.getNowPlayingText());
        list.repeatMode = Playlist.RepeatMode.OFF;
        play(4);
        // With repeat OFF the same completion ends playback; the step lets the stop, and the
        // Stopped state written into the playlist, take effect.
        service.onCompletion(null);
        host.step();
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlaybackState.Stopped, list.playerState);
    }

    @Test
    public void broadcastsTellStateTitlePositionAndErrors() {
        // Keeps every matching broadcast in arrival order, so the assertions below read them by
        // position.
        final List<Intent> received = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction("com.dalrinor.tompi.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        service.setPlaylist(songsAndRadio());
        play(0);
        // Starting a track sends Preparing, then the title, then Playing, in that order.
        assertEquals("Preparing", received.get(0).getStringExtra(EXTRA + "STATE"));
        assertEquals("First Song", received.get(1).getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals("Playing", received.get(2).getStringExtra(EXTRA + "STATE"));

        host.advance(Duration.ofMillis(500));
        // The seek is asked for at 500 ms of play; the position and the fourth broadcast must then
        // show 1500, not 500.
        service.seekTo(1500);
        host.step();
        // The -1 default makes a missing SEEK_POSITION extra fail the check rather than pass.
        assertEquals(1500, received.get(3).getIntExtra(EXTRA + "SEEK_POSITION", -1));
        assertEquals(1500, service.getPosition());
        assertEquals(AppHost.TRACK_MS, service.getDuration());

        // A track that cannot be opened is tried again, then the player stops and says so.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8357/audio/remote-1.wav"),
                new IOException("gone"));
        received.clear();
        play(3);
        assertTrue(service.isStopped());
        // The error message is the last broadcast and the Stopped state the one before it, so the
        // state change is sent first.
        final Intent error = received.get(received.size() - 1);
        assertEquals("Unable to play Download Song", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("Stopped", received.get(received.size() - 2).getStringExtra(EXTRA + "STATE"));
    }

    @Test
    public void launchExtrasDecideAutoplay() {
        // Each launch copies this intent, so extras put on one launch never reach the next.
        final Intent launch = new Intent(host.app, Audio357488.class);
        // AutoPlayTrack 2 makes the screen start Third Song as soon as it opens.
        host.launch(Audio357488.class, new Intent(launch).putExtra("AutoPlayTrack", 2));
        assertEquals("Third Song", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        host.app.startService(new Intent(service.getPauseAction(), null, host.app, AudioService.class));
        host.close();

        // From the notification the screen shows what is paused; a plain launch leaves a paused
        // track of its list alone, and once stopped starts at the top.
        Activity screen = host.launch(Audio357488.class, new Intent(launch).putExtra("fromNotification", true));
        assertTrue(service.isPaused());
        assertEquals("Third Song", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        host.close();
        host.launch(Audio357488.class, launch);
        assertTrue(service.isPaused());
        assertEquals("Third Song", service.getNowPlayingText());
        host.app.startService(new Intent(service.getStopAction(), null, host.app, AudioService.class));
        host.close();
        host.launch(Audio357488.class, launch);
        assertEquals("First Song", service.getNowPlayingText());
    }

    @Test
    public void playlistManagersHandOverLoadedLists() throws InterruptedException {
        // "Download and play" for a list that is no longer in memory: its manager loads it first.
        service.setPlaylist(new Playlist("Audio357612/other", "other", new ArrayList<AudioItem>()));
        final Intent load = Audio357488_PlaylistManager.createLoadIntent(host.app, "Audio357488_playlist.json");
        // Called directly rather than through the host; with its list missing, the service stays
        // stopped and starts the load intent instead of playing.
        service.onStartCommand(new Intent("com.dalrinor.tompi.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 3)
                .putExtra(EXTRA + "PLAYLIST_ID", SONGS_AND_RADIO)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        assertEquals(load.getAction(), shadowOf(host.app).getNextStartedService().getAction());
        assertTrue(service.isStopped());
        final Playlist loaded = songsAndRadio();
        // onPlaylistLoaded is static and called from another thread, as a manager would; the step
        // after join lets the service take the list and play track 3, which the command asked for.
        final Thread manager = new Thread(() -> AudioService.onPlaylistLoaded(loaded));
        manager.start();
        manager.join();
        host.step();
        assertSame(loaded, service.getPlaylist());
        assertEquals("Download Song", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // A fresh copy of the list being played takes its place; the track plays on.
        final Playlist copy = songsAndRadio();
        // The copy has the same path as the list being played, so it replaces it and receives
        // index 3 and the Playing state.
        AudioService.onPlaylistLoaded(copy);
        host.step();
        assertSame(copy, service.getPlaylist());
        assertEquals(3, copy.currentIndex);
        assertEquals(AudioService.PlaybackState.Playing, copy.playerState);
        assertTrue(service.isPlaying());
    }
}
