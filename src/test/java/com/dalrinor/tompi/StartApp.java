/*
 * Runs the app on the JVM as a start command rather than as a check: it makes sure the local
 * content server is running and launches Activity000 through AppHost. It then saves a screenshot
 * and prints the screen's visible text. When the tap property is set, it taps that text, follows
 * the activity the tap started, lets it settle and shows that screen the same way.
 */
package com.dalrinor.tompi;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import server.ContentServer;

/**
 * The start command (README): starts the stand-in content server, launches the home screen in
 * Robolectric, writes a screenshot and prints what the screen shows. -Dtap="a title" then taps
 * that text and shows the next screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ContentServer.ensureRunning();
        final AppHost host = new AppHost();
        Activity screen = host.launch(Activity000.class);
        final File dir = new File(System.getProperty("screenshots", "target/screenshots"));
        dir.mkdirs();
        show(screen, new File(dir, "home.png"));
        final String tap = System.getProperty("tap");
        if (tap != null && !tap.isEmpty()) {
            host.tap(screen.getWindow().getDecorView(), tap);
            screen = host.followStartedActivity(screen);
            // Long.getLong reads the settle system property, so -Dsettle=3000 gives a slow screen
            // more time; without it, 1000 is passed.
            host.settle(Long.getLong("settle", 1000));
            // The second screenshot is named after the activity class, for example
            // Audio357458.png, so it never overwrites home.png.
            show(screen, new File(dir, screen.getClass().getSimpleName() + ".png"));
        }
        host.close();
    }

    private static void show(Activity screen, File file) throws Exception {
        // 360 by 640 pixels matches the w360dp-h640dp-mdpi qualifier, where one dp is one pixel.
        AppHost.screenshot(screen, file, 360, 640);
        System.out.println("== " + screen.getClass().getSimpleName() + " (screenshot " + file + ")");
        System.out.print(AppHost.visibleText(screen.getWindow().getDecorView()));
    }
}
