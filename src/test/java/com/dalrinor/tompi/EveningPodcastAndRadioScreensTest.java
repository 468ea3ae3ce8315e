/*
 * Opens each screen from the home screen by tapping its title, as a user does, then waits until
 * the feed's episodes are listed before checking anything. The tests read back what a user would
 * see: row titles from the list's AudioListAdapter, the now-playing title, the blinking time and
 * the text of the track info dialog. ContentServer is made sure to run before each test, and the
 * one host is closed after it. Shadow exceptions on the metadata retriever turn a track into one
 * whose info cannot be read.
 */
package com.dalrinor.tompi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;

import server.ContentServer;

/**
 * The two screens "Evening Podcast" (Audio357458) and "Radio and Podcast" (Audio357642), opened
 * from the home screen as a user does: each plays a tapped track and shows a row's track info
 * through its own helpers (StartTest sees them list their tracks); then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class EveningPodcastAndRadioScreensTest {

    private final AppHost host = new AppHost();
    private Activity screen;
    private View root;

    @Before
    public void startServer() throws IOException {
        ContentServer.ensureRunning();
    }

    @After
    public void close() {
        host.close();
    }

    /** Opens the screen from the home screen and waits for its list, the feed's episodes included. */
    private void open(String title) {
        final Activity home = host.launch(Activity000.class);
        host.tap(home.getWindow().getDecorView(), title);
        screen = host.followStartedActivity(home);
        root = screen.getWindow().getDecorView();
        // Matching with the newline means a longer title that only starts with Episode Two does
        // not count.
        host.runUntil("the feed's episodes", () -> AppHost.visibleText(root).contains("Episode Two\n"));
    }

    /** The rows' titles, one a line. */
    private String titles() {
        // Titles come from the adapter, so rows scrolled out of view are listed too.
        final AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        final StringBuilder titles = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.append(adapter.getItem(i).title).append('\n');
        }
        return titles.toString();
    }

    private void playsTappedTrack(String screenTitle, String track) {
        open(screenTitle);
        host.tap(root, track);
        final TextView nowPlaying = screen.findViewById(R.id.track_title);
        // Both must show: the tapped title in the now-playing view and the Playing label.
        host.runUntil(track + " playing", () -> track.equals(nowPlaying.getText().toString())
                && AppHost.visibleText(root).contains("Playing\n"));
        assertEquals(track, host.service(AudioService.class).getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Paused, left and opened again, the screen blinks the time, though its list comes after
        // the service's connection.
        screen.findViewById(R.id.pause).performClick();
        host.step();
        host.close();
        open(screenTitle);
        final View time = screen.findViewById(R.id.time_current);
        // The visibility is read, then read again 500 ms later; a change shows the time is
        // blinking while paused.
        final int shown = time.getVisibility();
        host.advance(Duration.ofMillis(500));
        assertTrue(time.getVisibility() != shown);
    }

    /** Long-presses the row, picks Track info and returns what the info dialog shows. */
    private String trackInfo(String row) {
        // The dialog shown before the menu is kept, so the wait below only ends when a new dialog
        // with a title appears.
        final Dialog before = ShadowDialog.getLatestDialog();
        host.chooseContextItem(screen, AppHost.contextMenu(root, row), "Track info");
        host.runUntil("the track info dialog", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final String text = AppHost.visibleText(dialog.getWindow().getDecorView());
        dialog.dismiss();
        // Drops the OK button's text, leaving the tags alone.
        return text.replace("OK\n", "");
    }

    @Test
    public void eveningPodcastPlaysATappedTrack() {
        playsTappedTrack("Evening Podcast", "Night");
    }

    @Test
    public void eveningPodcastShowsATracksTags() {
        open("Evening Podcast");
        // The screen keeps no download cache, so an episode's menu offers Track info alone.
        assertEquals(1, AppHost.contextMenu(root, "Episode One").size());
        assertEquals("Dusk\nArtist\nThe Night Owls\nAlbum\nEvening Podcast\nYear\n2021\n", trackInfo("Dusk"));
    }

    @Test
    public void radioAndPodcastPlaysATappedTrack() {
        playsTappedTrack("Radio and Podcast", "Outro");
    }

    @Test
    public void radioAndPodcastShowsTagsAndTheStreamsStatus() {
        open("Radio and Podcast");
        assertEquals("Intro\nArtist\nRadio Tompi\nAlbum\nRadio and Podcast\nYear\n2024\n"
                + "Description\nThe opening tone of the show.\n", trackInfo("Intro"));
        final String text = trackInfo("Live Radio");
        // The pattern lets the tune name and listener counts vary from run to run; only the
        // maximum listeners and the bitrate are fixed.
        assertTrue(text, text.matches("Live Radio\n\n\\w+ Tune\nStream\nOnline\nListeners: \\d+ \\(\\d+ unique\\)\n"
                + "Peak listeners: \\d+\nMax listeners: 32\nBitrate: 64 kbps\nDescription\nA live radio stream.\n"));
    }

    @Test
    public void reopenedScreenLoadsItsSavedListInsteadOfExpandingIt() {
        open("Evening Podcast");
        host.close();
        open("Evening Podcast");
        // FRESH on the second opening shows the saved list was loaded, with the feed's episodes
        // after the two local tracks.
        assertEquals(PlaylistStatus.FRESH, Audio357458_PlaylistManager.getStatus(screen));
        assertEquals("Dusk\nNight\nEpisode One\nEpisode Two\n", titles());
    }

    @Test
    public void unreadableTrackGivesAToast() {
        // The retriever throws for the first feed episode's source, so asking Episode One's info
        // must end in the toast.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource("http://localhost:8357/audio/feed-1.wav", new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        open("Evening Podcast");
        host.chooseContextItem(screen, AppHost.contextMenu(root, "Episode One"), "Track info");
        host.runUntil("the toast", () -> "Unable to get track info.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
