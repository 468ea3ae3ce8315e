/*
 * Drives the music screen the way a user would: it launches the home screen, taps the "Songs and
 * Radio" row and follows the activity that tap starts. It then clicks views, menu items and
 * context menu entries, and checks the shown views, the player service, its foreground
 * notification and the intents sent. The helpers all work on the screen and root view that
 * openSongsAndRadio sets, so each test calls it first. Each test has its own host, which close
 * releases afterwards; the repeat test replaces the host midway to start the app again.
 */
package com.dalrinor.tompi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Playback, the repeat and shuffle buttons and Share, driven on "Songs and Radio" as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class PlaybackTest {

    /**
     * Not final because the repeat and shuffle test swaps in a new host to start the app again;
     * close then releases whichever host is current.
     */
    private AppHost host = new AppHost();
    private Activity screen;
    private View root;

    @After
    public void close() {
        host.close();
    }

    /** Opens the screen from the home screen; it starts playing its first track. */
    private void openSongsAndRadio() {
        // The home screen is launched first because the music screen is reached by tapping its
        // row, and followStartedActivity picks up the activity that tap started.
        final Activity home = host.launch(Activity000.class);
        host.tap(home.getWindow().getDecorView(), "Songs and Radio");
        screen = host.followStartedActivity(home);
        root = screen.getWindow().getDecorView();
    }

    /**
     * Steps the host after the click so that the click's effects reach the views before the caller
     * checks them.
     */
    private void press(int id) {
        screen.findViewById(id).performClick();
        host.step();
    }

    private String shown(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Looked up on each call, so once the host is replaced this returns the new host's service and
     * not the old one's.
     */
    private AudioService player() {
        return host.service(AudioService.class);
    }

    @Test
    public void tappedTrackPlaysPausesAndMovesThroughTheList() {
        openSongsAndRadio();
        host.tap(root, "Second Song");
        assertEquals("Second Song", shown(R.id.track_title));
        // The tapped track's length, as minutes and seconds.
        assertEquals("0:02", shown(R.id.time_total));
        assertTrue(visible(R.id.pause));
        AppHost.findText(root, "Playing");

        press(R.id.pause);
        assertTrue(visible(R.id.play));
        AppHost.findText(root, "Paused");
        press(R.id.play);
        assertTrue(visible(R.id.pause));

        press(R.id.next);
        assertEquals("Third Song", shown(R.id.track_title));
        press(R.id.prev);
        assertEquals("Second Song", shown(R.id.track_title));
        // Letting one track length plus half a second pass ends Second Song, so the player moves
        // on to Third Song by itself.
        host.advance(Duration.ofMillis(AppHost.TRACK_MS + 500));
        assertEquals("Third Song", shown(R.id.track_title));

        // The player's last foreground notification must name the playing track, and its tap
        // intent must open Audio357488 with fromNotification set.
        final Notification notification = shadowOf(player()).getLastForegroundNotification();
        assertEquals("Third Song", notification.extras.getString(Notification.EXTRA_TITLE));
        final Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio357488.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        // Stop from the options menu empties the title, shows Play again and takes the player out
        // of the foreground.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.step();
        assertTrue(visible(R.id.play));
        assertEquals("", shown(R.id.track_title));
        assertTrue(shadowOf(player()).isForegroundStopped());

        // Play on a screen whose list has not come yet leaves the player's list alone.
        final Playlist list = player().getPlaylist();
        host.launch(Audio357612.class).findViewById(R.id.play).performClick();
        host.step();
        // assertSame rather than assertEquals, because the check is that the player still holds
        // the very same Playlist object.
        assertSame(list, player().getPlaylist());
    }

    @Test
    public void repeatAndShuffleButtonsDecideWhatFollows() {
        openSongsAndRadio();
        // One press repeats the current song, as the toast says. After the first track's length it
        // is still First Song, and the player is still playing.
        press(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        host.advance(Duration.ofMillis(AppHost.TRACK_MS + 500));
        assertEquals("First Song", shown(R.id.track_title));
        assertTrue(player().isPlaying());

        // A second press on repeat switches to repeating all tracks.
        press(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        press(R.id.indicator_shuffle);
        final Playlist list = player().getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
        // Shuffle keeps the playing track first in the order, at index 0, so Next plays the track
        // that the order puts second.
        assertEquals(0, list.order[0]);
        press(R.id.next);
        assertEquals(list.getItem(list.order[1]).title, shown(R.id.track_title));
        // The choices outlive the app: a new start plays with them.
        host.close();
        host = new AppHost();
        openSongsAndRadio();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
    }

    @Test
    public void shareSendsThePlayingTrackOrTheRow() {
        openSongsAndRadio();
        host.tap(root, "Second Song");
        // Share from the options menu sends the playing track's title as plain text.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Second Song", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing from a row's context menu uses that row rather than the playing track, and for a
        // remote song it appends the song's address after the title.
        host.chooseContextItem(screen, AppHost.contextMenu(root, "Download Song"), "Share");
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Download Song http://localhost:8357/audio/remote-1.wav",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
