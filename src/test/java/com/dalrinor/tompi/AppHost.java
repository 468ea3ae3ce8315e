/*
 * The constructor clears static state the app keeps across instances, installs Robolectric hooks
 * for media length and tag reading, and registers the two bindable services, so a new AppHost
 * starts the app the way a fresh process would. Each service exists once per host and receives
 * both binds and started intents. step is the basic unit of progress: it runs queued main-thread
 * work and delivers started services. settle, runUntil and advance repeat it, mixing real sleeps
 * for background threads with fake clock time. The view helpers search only shown views, depth
 * first, and each interaction ends with a step so its effects are visible at once.
 */
package com.dalrinor.tompi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android system's part for the app under Robolectric: creates each service once,
 * hands started intents to it, answers binds with the service's own binder, runs the main
 * looper while the app's background threads work, and opens the activities the app starts.
 * Also drives the screens as a user does: tap, long press, screenshots and the visible text.
 */
public class AppHost {

    /** Every track plays this long under Robolectric's media player. */
    public static final int TRACK_MS = 2000;
    /** The live stream of the arrays; it plays on as a stream does. */
    public static final String LIVE_STREAM = "http://localhost:8357/stream";

    /**
     * Robolectric's application, which every shadow lookup here goes through.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so each service type has one instance per host.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Every activity launched here, kept so that close can tear them all down.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Increases by one for each delivered intent, so the first delivered intent gets startId 1.
     */
    private int startId;

    public AppHost() {
        // Clearing the singleton makes the next getInstance build a fresh manager with no
        // receivers left over from an earlier host.
        resetStatic(LocalBroadcastManager.class, "mInstance");
        resetStatic(AudioCacheService.class, "cacheRegistry");
        // resetStatic sets each boolean flag back to false, so no manager appears to be running.
        for (Class<?> manager : new Class<?>[] {Audio357458_PlaylistManager.class, Audio357488_PlaylistManager.class,
                Audio357612_PlaylistManager.class, Audio357642_PlaylistManager.class}) {
            resetStatic(manager, "running");
        }
        // The live stream reports Integer.MAX_VALUE ms, so it never ends within a test; every
        // other source lasts TRACK_MS and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(
                source.equals(DataSource.toDataSource(LIVE_STREAM)) ? Integer.MAX_VALUE : TRACK_MS, 0));
        // From here on, each data source opened from a file descriptor is named by what readTags
        // returns.
        DataSource.setFileDescriptorTransform(AppHost::readTags);
        // serveBinding creates these services now through service(), before any test code runs.
        serveBinding(AudioService.class, "com.dalrinor.tompi.audio.action.START",
                "com.dalrinor.tompi.audio.action.PLAY");
        serveBinding(AudioCacheService.class, "com.dalrinor.tompi.AudioCache.action.START");
    }

    /**
     * Names a bundled track's data source (an asset opened as a descriptor) by its offset, and
     * tells the metadata retriever the ID3v2.3 tags that the track carries there.
     */
    private static String readTags(FileDescriptor fd, long offset) {
        // The same name is returned whether or not tags are found, so the player and the retriever
        // agree on the source.
        final String source = "asset@" + offset;
        // Maps the ID3v2.3 frame IDs for artist, album and year to the retriever's keys; all other
        // frames are skipped.
        final Map<String, Integer> keys = Map.of("TPE1", MediaMetadataRetriever.METADATA_KEY_ARTIST,
                "TALB", MediaMetadataRetriever.METADATA_KEY_ALBUM, "TYER", MediaMetadataRetriever.METADATA_KEY_YEAR);
        try {
            // The descriptor stays the app's: a stream made from it does not close it.
            final FileChannel file = new FileInputStream(fd).getChannel();
            // The 10-byte ID3 header: "ID3", two version bytes, one flags byte and four size
            // bytes.
            final ByteBuffer header = ByteBuffer.allocate(10);
            file.read(header, offset);
            // A track without an ID3 header registers no metadata.
            if (!"ID3".equals(new String(header.array(), 0, 3, StandardCharsets.ISO_8859_1))) {
                return source;
            }
            // The size is synchsafe, each byte carrying 7 bits; for example, bytes 0, 0, 2, 1 give
            // 2<<7 | 1 = 257 bytes of frames.
            final ByteBuffer tag = ByteBuffer.allocate(header.get(6) << 21 | header.get(7) << 14 | header.get(8) << 7 | header.get(9));
            // The frames start right after the 10-byte header.
            file.read(tag, offset + 10);
            // Each frame is a 10-byte header (4-byte ID, 4-byte size, 2 flag bytes) followed by
            // its body. The loop stops at padding, which starts with a zero byte, or when no full
            // frame header fits.
            for (int at = 0, size; at + 10 < tag.capacity() && tag.get(at) != 0; at += 10 + size) {
                // In v2.3 a frame size is a plain big-endian int, which is ByteBuffer's default
                // order.
                size = tag.getInt(at + 4);
                final Integer key = keys.get(new String(tag.array(), at, 4, StandardCharsets.ISO_8859_1));
                if (key != null) {
                    // The first byte says how the text is written: 1 is UTF-16 with a byte order mark.
                    final String text = new String(tag.array(), at + 11, size - 1, tag.get(at + 10) == 1
                            ? StandardCharsets.UTF_16 : StandardCharsets.ISO_8859_1);
                    // Removes NUL terminators and padding that some taggers leave in the text.
                    ShadowMediaMetadataRetriever.addMetadata(source, key, text.replace("\0", ""));
                }
            }
        } catch (IOException e) {
            // Unchecked so it can escape the transform's callback.
            throw new UncheckedIOException(e);
        }
        return source;
    }

    /**
     * Robolectric's Activity keeps managed dialogs its own way: showDialog prepares a dialog only
     * when it creates it, and removeDialog does not dismiss it. Here the framework's own methods
     * run, so a dialog is prepared each time it is shown, as on a device (robolectric.properties).
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * Robolectric fills this with the activity this shadow stands for.
         */
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // Goes through the Direct reflector so the real Activity code runs and not this shadow
            // again, which would recurse.
            return reflector(Framework.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Framework.class, activity).removeDialog(id);
        }
    }

    /**
     * Direct marks methods that call the class's own code and bypass its shadow.
     */
    @ForType(Activity.class)
    private interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    /**
     * Sets a static field to false if it is boolean, and to null otherwise.
     */
    private static void resetStatic(Class<?> type, String field) {
        try {
            final Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? false : null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test at once instead of leaving stale state
            // behind.
            throw new AssertionError(e);
        }
    }

    /** The running instance of a service, created as the system would on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            // create() runs onCreate only; the service gets intents later through
            // deliverStartedServices or a bind.
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    private void serveBinding(Class<? extends Service> type, String... actions) {
        for (String action : actions) {
            final Intent intent = new Intent(action, null, app, type);
            // onBind runs once per action here, so every matching bindService later gets this same
            // binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(app, type), service(type).onBind(intent));
        }
    }

    /** Hands each intent the app has started a service with to that service. */
    @SuppressWarnings("unchecked")
    public boolean deliverStartedServices() {
        boolean delivered = false;
        Intent intent;
        // Drains the queue, so a service started while another handles its intent is delivered in
        // the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // The intent must name its component explicitly, because the class is found from
                // it.
                final Class<? extends Service> type = (Class<? extends Service>)
                        Class.forName(intent.getComponent().getClassName());
                // Flags are 0, as for a first delivery.
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            delivered = true;
        }
        return delivered;
    }

    /** Runs the main looper and delivers started services once. */
    public void step() {
        // Runs posted work first, because that work may start services.
        shadowOf(Looper.getMainLooper()).idle();
        deliverStartedServices();
        // Runs again so that what the services posted while handling their intents also takes
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app and its background threads work for the given real time. */
    public void settle(long millis) {
        final long end = System.currentTimeMillis() + millis;
        // do-while runs at least one step, even for 0 ms.
        do {
            step();
            // Real sleep, so background threads get time that idling the looper does not give
            // them.
            sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Lets the app work until the condition holds; fails after thirty seconds (a slow machine may take that long). */
    public void runUntil(String what, BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 30000;
        // Steps once before the first check, so work already queued counts.
        step();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
            step();
        }
    }

    /** Moves the app's clock on, as if that much time passed (tracks play on). */
    public void advance(Duration duration) {
        // Moves Robolectric's main-looper clock on and runs the delayed tasks that fall due in
        // between, such as playback progress.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        step();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /** Starts an activity as the launcher or another screen would, and shows it. */
    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, resume and visible.
        final ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        step();
        return controller.get();
    }

    public <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app, type));
    }

    /** Opens the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    public Activity followStartedActivity(Activity from) {
        // Takes the intent off the activity's started queue, so calling this again opens the next
        // one.
        final Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            fail("no activity was started");
        }
        try {
            // The intent is passed through unchanged, so the new activity sees the caller's
            // extras.
            return launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Stops and destroys every activity launched here, as leaving the app does. */
    public void close() {
        for (ActivityController<? extends Activity> controller : activities) {
            // Skips activities that are already destroyed, so calling close twice does no harm.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        step();
    }

    /** The visible view showing exactly this text; fails when there is none. */
    public static View findText(View root, String text) {
        final List<View> found = new ArrayList<>();
        // Matches the whole text exactly; a view that only contains the text does not match.
        collect(root, view -> view instanceof TextView && text.equals(((TextView) view).getText().toString()), found);
        if (found.isEmpty()) {
            fail("no view shows \"" + text + "\" in " + visibleText(root));
        }
        // On several matches, the first in depth-first order wins.
        return found.get(0);
    }

    /** Taps the visible text as a user does: the list row or clickable view holding it. */
    public void tap(View root, String text) {
        View view = findText(root, text);
        while (view != null) {
            final ViewGroup parent = view.getParent() instanceof ViewGroup ? (ViewGroup) view.getParent() : null;
            // The AdapterView check comes before the clickable one, so a list row always goes
            // through the list's item click, as a real tap does.
            if (parent instanceof AdapterView) {
                final AdapterView<?> list = (AdapterView<?>) parent;
                final int position = list.getPositionForView(view);
                // Here view is the list's direct child, the row, so the position and id are the
                // row's.
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                break;
            }
            if (view.isClickable()) {
                view.performClick();
                break;
            }
            // Climbs toward the root; once the parent is no ViewGroup the loop ends with nothing
            // clicked.
            view = parent;
        }
        step();
    }

    /** Long-presses the row showing the text and returns the menu the app builds for it. */
    public static ContextMenuBuilder contextMenu(View root, String text) {
        View view = findText(root, text);
        // Climbs to the nearest long-clickable ancestor, usually the row registered for a context
        // menu.
        while (!view.isLongClickable()) {
            view = (View) view.getParent();
        }
        final ContextMenuBuilder menu = new ContextMenuBuilder(root.getContext());
        // Runs the app's context menu creation for that view into the builder.
        view.createContextMenu(menu);
        return menu;
    }

    /** Picks the entry of a row's menu titled so, as a user's tap on it does. */
    public void chooseContextItem(Activity activity, ContextMenuBuilder menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // The first item whose title matches exactly is chosen.
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                // Calls the activity's handler directly, as the framework does when the user picks
                // the item.
                activity.onContextItemSelected(menu.getItem(i));
                step();
                return;
            }
        }
        fail("the menu has no \"" + title + "\"");
    }

    private interface ViewTest {
        boolean accept(View view);
    }

    private static void collect(View view, ViewTest test, List<View> found) {
        // isShown is false when the view or any ancestor is hidden, so the whole subtree is
        // skipped.
        if (!view.isShown()) {
            return;
        }
        // Pre-order: a parent comes before its children, so results follow the layout tree's
        // order.
        if (test.accept(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), test, found);
            }
        }
    }

    /** The texts the screen shows, one a line, top to bottom. */
    public static String visibleText(View root) {
        final List<View> found = new ArrayList<>();
        // Empty text views are left out.
        collect(root, view -> view instanceof TextView && ((TextView) view).getText().length() > 0, found);
        final StringBuilder text = new StringBuilder();
        for (View view : found) {
            text.append(((TextView) view).getText()).append('\n');
        }
        return text.toString();
    }

    /** Lays the window out at the given size and writes it to a PNG file. */
    public static void screenshot(Activity activity, File file, int width, int height) throws IOException {
        final View root = activity.getWindow().getDecorView();
        // EXACTLY forces the window to the given size, whatever the content asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        // ARGB_8888 keeps full colour and alpha.
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
