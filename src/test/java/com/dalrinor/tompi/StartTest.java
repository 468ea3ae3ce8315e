/*
 * Checks the four audio screens through AppHost. open launches Activity000, taps a title and
 * follows the activity that the tap started. The first test needs no server: it matches each title
 * to a screen class by index, then checks that Up starts Activity000 and finishes the screen. The
 * second test starts the content server, because some rows are remote, waits for each screen's
 * list and then checks every title and the seek bar.
 */
package com.dalrinor.tompi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.ContentServer;

/**
 * The home screen opens each audio screen, Up goes back home, and each screen shows its playlist
 * with the music controls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class StartTest {

    private final AppHost host = new AppHost();

    @After
    public void close() {
        host.close();
    }

    private Activity open(String title) {
        final Activity home = host.launch(Activity000.class);
        host.tap(home.getWindow().getDecorView(), title);
        return host.followStartedActivity(home);
    }

    @Test
    public void homeOpensEachScreenAndUpGoesBack() {
        final String[] titles = {"Evening Podcast", "Songs and Radio", "Morning Podcast", "Radio and Podcast"};
        // Entry i here must belong to titles[i]; reordering only one of the two arrays breaks the
        // class assertion.
        final Class<?>[] screens = {Audio357458.class, Audio357488.class, Audio357612.class, Audio357642.class};
        for (int i = 0; i < titles.length; i++) {
            final Activity screen = open(titles[i]);
            assertEquals(screens[i], screen.getClass());
            assertEquals(titles[i], screen.getActionBar().getTitle().toString());
            // android.R.id.home is the action bar's Up item.
            shadowOf(screen).clickMenuItem(android.R.id.home);
            // Up starts Activity000 and finishes this screen, rather than only finishing it.
            assertEquals(Activity000.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void eachScreenShowsItsTracks() throws Exception {
        ContentServer.ensureRunning();
        // The first entry of each row is the home title to tap, and the rest are the tracks that
        // screen must list.
        final String[][] tracks = {{"Evening Podcast", "Dusk", "Night", "Episode One"},
                {"Songs and Radio", "First Song", "Download Song", "Live Radio"},
                {"Morning Podcast", "Sunrise", "Breakfast", "Episode One"},
                {"Radio and Podcast", "Intro", "Live Radio", "Episode Two"}};
        for (String[] screenTracks : tracks) {
            final Activity screen = open(screenTracks[0]);
            // Only the last track of the row is awaited, for example Episode One for Evening
            // Podcast; the loop below then looks up every track by its text.
            host.runUntil("the tracks of " + screenTracks[0], () -> AppHost.visibleText(
                    screen.getWindow().getDecorView()).contains(screenTracks[screenTracks.length - 1]));
            final View root = screen.getWindow().getDecorView();
            for (int i = 1; i < screenTracks.length; i++) {
                AppHost.findText(root, screenTracks[i]);
            }
            assertTrue(root.findViewById(R.id.seekbar).isShown());
        }
    }
}
