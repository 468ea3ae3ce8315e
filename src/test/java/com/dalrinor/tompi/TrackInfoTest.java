/*
 * Tests the Track info item of an audio row's context menu. row polls the screen's RecyclerView
 * adapter until an item with the title appears and scrolls to it. trackInfo then opens the row's
 * context menu, picks Track info and waits for either a new toast or a showing dialog with a
 * title_text view. It returns the dialog text without OK, or null when a toast came. The tests
 * cover a bundled file's tags, a screen turned during the lookup, a file that can't be read, and
 * the rules for a live stream's status page, served by a local HttpServer.
 */
package com.dalrinor.tompi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * A row's Track info shows the track's tags, or the live stream's status figures.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class TrackInfoTest {

    /**
     * Expected for every failed lookup: a status page that can't be read, and a server that can't
     * be reached.
     */
    private static final String TOAST = "Unable to get track info.";

    private final AppHost host = new AppHost();

    @After
    public void close() {
        host.close();
    }

    /** The screen's list item titled so, scrolled into view. */
    private AudioItem row(Activity screen, String title) {
        final RecyclerView list = screen.findViewById(R.id.recycler);
        // A one-element array, because the lambda can only capture effectively final locals; it
        // carries the match out of runUntil.
        final AudioItem[] found = new AudioItem[1];
        host.runUntil("the row " + title, () -> {
            final AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
            // The adapter can still be null before the list is set up; the loop then doesn't run,
            // and runUntil keeps polling.
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                // found[0] is overwritten for every item checked, so it holds the match only once
                // the lambda has returned true.
                found[0] = adapter.getItem(i);
                if (title.equals(found[0].title)) {
                    list.scrollToPosition(i);
                    return true;
                }
            }
            return false;
        });
        // Gives the scroll time to lay the row out before its view is looked up by title.
        host.advance(Duration.ofMillis(100));
        return found[0];
    }

    /** Long-presses the row and picks Track info; returns the info dialog's text, or null after a toast. */
    private String trackInfo(Activity screen, String title) {
        row(screen, title);
        // The count is taken before the action, so that only a toast shown by this lookup ends the
        // wait as a failure, not one shown earlier in the test.
        final int toasts = ShadowToast.shownToastCount();
        host.chooseContextItem(screen, AppHost.contextMenu(screen.getWindow().getDecorView(), title), "Track info");
        host.runUntil("the track info", () -> ShadowToast.shownToastCount() > toasts
                || ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        if (ShadowToast.shownToastCount() > toasts) {
            return null;
        }
        final AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        // The OK button's text is removed, so the result is just the title followed by label and
        // value lines; the dialog is then closed with OK.
        final String text = AppHost.visibleText(info.getWindow().getDecorView()).replace("OK\n", "");
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return text;
    }

    @Test
    public void bundledTrackShowsItsTags() {
        // Built with buildActivity rather than AppHost, so the test holds the controller and can
        // save the state and destroy the screen itself.
        final ActivityController<Audio357612> shown = Robolectric.buildActivity(Audio357612.class).setup();
        final Audio357612 screen = shown.get();
        assertEquals("Sunrise\nArtist\nEarly Birds\nAlbum\nMorning Podcast\nYear\n2023\n"
                + "Description\nA bright tone to wake up to.\n", trackInfo(screen, "Sunrise"));

        // Turned while the info is looked up: the new screen asks again before its list is back,
        // and shows what it has without the list's folder.
        row(screen, "Sunrise");
        final ContextMenuBuilder menu = AppHost.contextMenu(screen.getWindow().getDecorView(), "Sunrise");
        // Calls onContextItemSelected directly, so the state is saved straight after the pick,
        // with nothing run in between.
        for (int i = 0; i < menu.size(); i++) {
            if ("Track info".equals(String.valueOf(menu.getItem(i).getTitle()))) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        final Bundle state = new Bundle();
        // Saving the state and then fully tearing the screen down stands for a rotation;
        // setup(state) below recreates the screen from that Bundle.
        shown.saveInstanceState(state).pause().stop().destroy();
        final ActivityController<Audio357612> turned = Robolectric.buildActivity(Audio357612.class).setup(state);
        // The owner check keeps a dialog of the destroyed screen from ending the wait.
        host.runUntil("the track info", () -> ShadowDialog.getLatestDialog().getOwnerActivity() == turned.get()
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        // This text is compared straight from the view, so OK stays in it; no Artist, Album or
        // Year lines appear.
        assertEquals("Sunrise\nDescription\nA bright tone to wake up to.\nOK\n",
                AppHost.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        // This controller isn't AppHost's, so the test tears it down itself.
        turned.pause().stop().destroy();
    }

    @Test
    public void trackWithNothingToReadShowsTitleAndDescription() {
        final Activity screen = host.launch(Audio357488.class);
        // The item is pointed at a file that doesn't exist, so no tags can be read and only the
        // title and the description are shown.
        row(screen, "Second Song").uri = "missing.mp3";
        assertEquals("Second Song\nDescription\nA short bundled tone in C.\n", trackInfo(screen, "Second Song"));
    }

    /**
     * The status page's line in order: listeners, status, peak, max, unique, bitrate, song (the
     * rest, commas and all). A page that answers without a readable status line gives the failure
     * toast and is remembered, so the stream then shows without status and the page is not asked
     * for again. A server that cannot be reached is not remembered: it may come back.
     */
    @Test
    public void statusPageRules() throws Exception {
        // One-element arrays let the test change the page between lookups and read how often the
        // handler was called.
        final String[] page = {"<html><body>3,1,5,20,2,128,Song, with a comma</body></html>"};
        final int[] asked = {0};
        // Port 0 lets the system pick a free loopback port, which is read back through getAddress
        // below.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            asked[0]++;
            final byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        final Audio357488 screen = host.launch(Audio357488.class);
        final AudioItem live = row(screen, "Live Radio");
        // The server handles only /7.html, so every status figure must come from that page on this
        // host and port.
        live.uri = "http://localhost:" + server.getAddress().getPort() + "/stream";
        try {
            assertEquals("Live Radio\n\nSong, with a comma\nStream\nOnline\nListeners: 3 (2 unique)\nPeak listeners: 5\n"
                    + "Max listeners: 20\nBitrate: 128 kbps\nDescription\nA live radio stream.\n", trackInfo(screen, "Live Radio"));

            // The first page has no figures at all; the second has x in the peak field, so one
            // field that isn't a number makes the line as bad as no line.
            for (String bad : new String[] {"<html><body>Not here</body></html>", "<html><body>3,1,x,20,2,128,Song</body></html>"}) {
                // Cleared before each page, so the check below sees only what this lookup
                // remembered.
                screen.lastBadHtml = null;
                page[0] = bad;
                assertNull(trackInfo(screen, "Live Radio"));
                assertEquals(TOAST, ShadowToast.getTextOfLatestToast());
                // The screen remembers the bad page under the stream's URI.
                assertEquals(bad, live.uri, screen.lastBadHtml);
            }
            assertEquals("Live Radio\nDescription\nA live radio stream.\n", trackInfo(screen, "Live Radio"));
            // Three requests: the good page and the two bad ones; the last lookup asked nothing
            // and showed the stream without status.
            assertEquals(3, asked[0]);
        } finally {
            server.stop(0);
        }
        // Cleared so that the null checked below comes from this lookup against the stopped
        // server.
        screen.lastBadHtml = null;
        assertNull(trackInfo(screen, "Live Radio"));
        assertEquals(TOAST, ShadowToast.getTextOfLatestToast());
        assertNull(screen.lastBadHtml);
    }
}
