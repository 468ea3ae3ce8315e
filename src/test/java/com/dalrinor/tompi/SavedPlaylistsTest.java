/*
 * Tests the four per-screen playlist managers through the intents the screens send them and the
 * local broadcasts they answer with. The constructor registers one receiver for every manager's
 * result actions and reduces each broadcast to its last action word plus its STATUS extra, adding
 * it to heard. waitToHear runs the host until heard equals an exact list, so every check also
 * fixes how many answers came and in what order. Manager builds a screen's intents, array ids and
 * file name from its screen name. writeSaved writes a real saved list and then rewrites its
 * timestamp to set its age. The last tests drive Playlist.PlaylistLoader and
 * Playlist.PlaylistExpander directly.
 */
package com.dalrinor.tompi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Supplier;

import server.ContentServer;

/**
 * Saved playlists: the screens' start, stop and Refresh through the PlaylistManagers, then the
 * rules the four managers rest on (age limit, missing and unreadable files, cancel, save errors),
 * driven by intents as the screens send them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class SavedPlaylistsTest {

    /**
     * Prefix of every extra key the managers read and write, such as FILENAME, STATUS and
     * MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.dalrinor.tompi.PlaylistManager.extra.";
    /**
     * Id of the saved list that the Audio357612 screen is made to load in the next-start test.
     */
    private static final String LIST_ID = "Audio357612/playlist_826337_495624_357612";
    /**
     * One day in milliseconds. Saved lists are dated a minute either side of it, and the tests
     * expect a plain LOAD to take the younger one and answer STALE for the older one.
     */
    private static final long DAY_MS = 86400000L;

    /** A manager, its static current list and the fields it carries over an expansion. */
    private static final class Manager {
        final String screen;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        /**
         * Names of public Playlist fields that an expansion must copy from the current list to the
         * expanded one; each manager is checked on its own four.
         */
        final String[] carried;

        Manager(String screen, Consumer<Playlist> setCurrent, Supplier<Playlist> current, String... carried) {
            this.screen = screen;
            this.setCurrent = setCurrent;
            this.current = current;
            this.carried = carried;
        }

        /**
         * The file this manager saves to and loads from, in the app's files directory.
         */
        String file() {
            return screen + "_playlist.json";
        }

        /**
         * Reads a generated string array id by reflection. For example, Audio357612 with "titles"
         * reads R.array.Audio357612_track_titles, so no per-screen code is needed.
         */
        int array(String name) throws ReflectiveOperationException {
            return R.array.class.getField(screen + "_track_" + name).getInt(null);
        }

        /**
         * Both the action name and the target class come from the screen name, so the intent goes
         * explicitly to that screen's own manager service.
         */
        Intent intent(Context context, String action) throws ClassNotFoundException {
            return new Intent("com.dalrinor.tompi." + screen + ".PlaylistManager.action." + action, null, context,
                    Class.forName("com.dalrinor.tompi." + screen + "_PlaylistManager"));
        }

        /** EXPAND from the screen's arrays, then SAVE, as the screens send it. */
        Intent expand(Context context) throws ReflectiveOperationException {
            // The four arrays travel as resource ids, not values. SAVE_AFTER_EXPANDING makes the
            // tests expect PLAYLIST_SAVED right after PLAYLIST_EXPANDED, with the list saved to
            // file().
            return intent(context, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                    .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                    .putExtra(EXTRA + "FILENAME", file()).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }
    }

    /**
     * Each manager's current list sits behind static getters and setters, which are passed here as
     * method references; every manager is given a different set of carried fields to check.
     */
    private static final Manager[] MANAGERS = {
            new Manager("Audio357458", Audio357458_PlaylistManager::setCurrentPlaylist,
                    Audio357458_PlaylistManager::getCurrentPlaylist, "playlistType", "sharedPlaylist", "maxItems", "genre"),
            new Manager("Audio357488", Audio357488_PlaylistManager::setCurrentPlaylist,
                    Audio357488_PlaylistManager::getCurrentPlaylist, "currentIndex", "shuffleMode", "position", "repeatMode"),
            new Manager("Audio357612", Audio357612_PlaylistManager::setCurrentPlaylist,
                    Audio357612_PlaylistManager::getCurrentPlaylist, "title", "author", "description", "image"),
            new Manager("Audio357642", Audio357642_PlaylistManager::setCurrentPlaylist,
                    Audio357642_PlaylistManager::getCurrentPlaylist, "sourceDir", "sourcePath", "sourceUri", "sourceType"),
    };

    private final AppHost host = new AppHost();
    /** The managers' broadcasts in order, as "PLAYLIST_SAVED" or "ERROR ERROR_SAVING". */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    /**
     * Registered in the constructor, before any test sends an intent, so no answer is missed. A
     * single filter takes the five result actions of all four managers.
     */
    public SavedPlaylistsTest() {
        final IntentFilter filter = new IntentFilter();
        for (Manager manager : MANAGERS) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.dalrinor.tompi." + manager.screen + ".PlaylistManager.broadcast." + name);
            }
        }
        // Lets broadcasts that carry the default category match: an intent only matches a filter
        // that names every category the intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String status = intent.getStringExtra(EXTRA + "STATUS");
                // Keeps the text after the last dot. For example, an action ending in
                // broadcast.PLAYLIST_NOT_LOADED with STATUS NOT_FOUND is stored as
                // "PLAYLIST_NOT_LOADED NOT_FOUND".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private void waitToHear(String... broadcasts) {
        // Waits for exact equality, so an extra, missing or reordered answer keeps the wait going.
        // The description includes what was heard, for the message if the wait gives up.
        host.runUntil(Arrays.toString(broadcasts) + ", heard " + heard, () -> heard.equals(Arrays.asList(broadcasts)));
    }

    /**
     * Saves through the real loader so the file has the format that load expects. It then replaces
     * the first timestamp value with now minus age; for example, a day plus a minute makes the
     * list stale.
     */
    private static void writeSaved(Context context, String file, Playlist playlist, long age) throws Exception {
        // The file is written here and read back on the next line, so the timestamp can be edited
        // in place.
        new Playlist.PlaylistLoader(playlist).save(context, file);
        final File saved = new File(context.getFilesDir(), file);
        final String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replaceFirst("\"timestamp\":\\d+",
                "\"timestamp\":" + (System.currentTimeMillis() - age)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds a list of remote items whose titles also name their files, for example title "a" for
     * a.wav on the local content server. Each item's description is left empty.
     */
    private static Playlist list(String id, String... titles) {
        final List<AudioItem> items = new ArrayList<>();
        for (String title : titles) {
            items.add(new AudioItem(AudioItem.ItemType.REMOTE, "http://localhost:8357/audio/" + title + ".wav", title, ""));
        }
        return new Playlist(id, "saved", items);
    }

    /** Every public field of the list and of its items, so two lists can be compared whole. */
    private static String describe(Playlist playlist) throws IllegalAccessException {
        final StringBuilder text = new StringBuilder();
        for (Field field : Playlist.class.getFields()) {
            text.append(field.getName()).append('=').append(field.get(playlist)).append(' ');
        }
        for (AudioItem item : playlist.items) {
            for (Field field : AudioItem.class.getFields()) {
                text.append(field.getName()).append('=').append(field.get(item)).append(' ');
            }
        }
        return text.toString();
    }

    private static MenuItem refreshItem(Audio357612 screen) {
        // Refresh is looked up in the toolbar's menu. Its action view is the spinner while an
        // expansion runs, and null otherwise.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void freshStartExpandsTheFeedAndStopSavesTheList() throws Exception {
        // The feed episodes that the expansion fetches are served by the local content server.
        ContentServer.ensureRunning();
        // An expansion that a killed process left unfinished holds nothing up.
        host.app.getSharedPreferences("com.dalrinor.tompi.Audio357612.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        // With no saved file the load answers NOT_FOUND, so the screen expands its own arrays and
        // then saves the result.
        final Audio357612 screen = host.launch(Audio357612.class);
        waitToHear("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        final String text = AppHost.visibleText(screen.getWindow().getDecorView());
        // The feed row Morning Feed must be replaced by its episodes. The trailing newline makes
        // each title match only as a whole line of text.
        assertTrue(text, text.contains("Sunrise\n") && text.contains("Breakfast\n") && text.contains("Episode One\n")
                && text.contains("Episode Two\n") && !text.contains("Morning Feed"));
        assertNull("the spinner is gone", refreshItem(screen).getActionView());

        final File saved = new File(host.app.getFilesDir(), "Audio357612_playlist.json");
        // The file is deleted first, so that its return, heard as a second PLAYLIST_SAVED after
        // close, proves that closing saves the list again.
        assertTrue(saved.delete());
        host.close();
        waitToHear("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED");
        assertTrue(saved.exists());
    }

    @Test
    public void nextStartLoadsTheSavedListAndRefreshExpandsItAgain() throws Exception {
        ContentServer.ensureRunning();
        // Dated a minute short of a day, so the plain LOAD still takes it.
        writeSaved(host.app, "Audio357612_playlist.json", list(LIST_ID, "Saved Episode"), DAY_MS - 60000);
        final Audio357612 screen = host.launch(Audio357612.class);
        // The screen saves what it loaded, so the list's day starts again.
        waitToHear("PLAYLIST_LOADED", "PLAYLIST_SAVED");
        final View root = screen.getWindow().getDecorView();
        AppHost.findText(root, "Saved Episode");

        // Refresh expands the screen's arrays again, even though a list was loaded.
        AppHost.findText(root, "Refresh").performClick();
        assertNotNull("the spinner turns in Refresh's place", refreshItem(screen).getActionView());
        // The expansion is followed by a save, and the spinner must be gone once that save is
        // heard.
        waitToHear("PLAYLIST_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertNull(refreshItem(screen).getActionView());
        final String text = AppHost.visibleText(root);
        assertTrue(text, text.contains("Refresh\n") && text.contains("Episode One\n"));
    }

    @Test
    public void loadTakesOnlyAReadableListYoungerThanTheMaxAge() throws Exception {
        // Each manager in turn gets a missing file, a stale file, the stale file with no age
        // limit, a fresh file and then a cut-off file. heard is cleared at the end so the next
        // manager's expected list starts empty.
        for (Manager manager : MANAGERS) {
            final String id = manager.screen + "/playlist";
            final String file = manager.file();
            final Intent load = manager.intent(host.app, "LOAD").putExtra(EXTRA + "FILENAME", file);
            host.app.startService(load);
            waitToHear("PLAYLIST_NOT_LOADED NOT_FOUND");
            // Dated a minute past a day, so the plain LOAD that follows answers STALE.
            writeSaved(host.app, file, list(id, "a"), DAY_MS + 60000);
            host.app.startService(load);
            // Max age 0 takes a list of any age.
            host.app.startService(new Intent(load).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
            // Both LOADs are sent before the wait, and their answers must come in the order the
            // intents were sent.
            waitToHear("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED");
            // A loaded list becomes the manager's current list, as read through its static getter.
            assertEquals(id, manager.current.get().id);

            writeSaved(host.app, file, list(id, "b"), DAY_MS - 60000);
            host.app.startService(load);
            waitToHear("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED",
                    "PLAYLIST_LOADED");
            // The title "b" shows that the fresh file replaced the list loaded earlier from the
            // stale one.
            assertEquals(manager.screen, "b", manager.current.get().getItem(0).title);
            // Overwrites the file with JSON that stops after its first key, so reading it fails
            // and the answer is ERROR_LOADING.
            try (OutputStream out = host.app.openFileOutput(file, Context.MODE_PRIVATE)) {
                out.write("{\"id\":".getBytes(StandardCharsets.UTF_8));
            }
            host.app.startService(load);
            waitToHear("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED",
                    "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED ERROR_LOADING");
            heard.clear();
        }
    }

    @Test
    public void expandReplacesFeedsKeepsTheCarriedFieldsAndSavesWhatLoadGivesBack() throws Exception {
        ContentServer.ensureRunning();
        // One player service is used for all four managers; each round gives it a new list.
        final AudioService player = host.service(AudioService.class);
        for (Manager manager : MANAGERS) {
            final Playlist source = list(manager.screen + "/playlist", "old");
            // Every String field except id gets a value that names the field, so any one of them
            // dropped by the expansion shows up in the carried check.
            for (Field field : Playlist.class.getFields()) {
                if (field.getType() == String.class && !field.getName().equals("id")) {
                    field.set(source, field.getName() + " of the list");
                }
            }
            // The remaining carried fields get values other than their defaults, so that copying
            // them can be seen.
            source.sharedPlaylist = true;
            source.maxItems = 7;
            source.currentIndex = 1;
            source.position = 1500;
            source.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            source.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            manager.setCurrent.accept(source);
            // The player plays the list's current track, a bundled one, with no screen open.
            final Playlist.PlaylistBuilder playing = new Playlist.PlaylistBuilder(host.app).fromResources(host.app,
                    manager.array("files"), manager.array("titles"), manager.array("descriptions"), manager.array("types"));
            playing.path = source.id;
            playing.shuffleMode = source.shuffleMode;
            playing.repeatMode = source.repeatMode;
            player.setPlaylist(playing.build());
            // Plays the track at the source's current index, using the player's own play action.
            host.app.startService(new Intent(player.getPlayAction(), null, host.app, AudioService.class)
                    .putExtra("com.dalrinor.tompi.extra.TRACK_INDEX", source.currentIndex));
            host.app.startService(manager.expand(host.app));
            waitToHear("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
            // One more step after the broadcasts, so that the player's switch to the expanded list
            // has taken place before the checks.
            host.step();
            assertSame("the player takes the expanded list", manager.current.get(), player.getPlaylist());
            assertEquals("in the modes it played in", source.shuffleMode + " " + source.repeatMode,
                    player.getPlaylist().shuffleMode + " " + player.getPlaylist().repeatMode);
            final String[] titles = host.app.getResources().getStringArray(manager.array("titles"));
            final String[] types = host.app.getResources().getStringArray(manager.array("types"));
            final List<String> expected = new ArrayList<>();
            // Expected items in the arrays' order: each feed entry becomes the two remote episodes
            // Episode One and Episode Two, and every other entry keeps its title and type.
            for (int i = 0; i < titles.length; i++) {
                if (types[i].equals("feed")) {
                    expected.addAll(Arrays.asList("Episode One remote", "Episode Two remote"));
                } else {
                    expected.add(titles[i] + " " + types[i]);
                }
            }
            final Playlist expanded = manager.current.get();
            final List<String> shown = new ArrayList<>();
            for (AudioItem item : expanded.items) {
                shown.add(item.title + " " + item.type.name().toLowerCase(Locale.ROOT));
            }
            assertEquals(expected, shown);
            assertEquals(source.id, expanded.id);
            // Each carried field, read by reflection, must be equal on the source and the expanded
            // list.
            for (String name : manager.carried) {
                final Field field = Playlist.class.getField(name);
                assertEquals(manager.screen + " " + name, field.get(source), field.get(expanded));
            }

            // Loading the saved file again must give back every public field of the list and of
            // its items, so a save followed by a load loses nothing.
            host.app.startService(manager.intent(host.app, "LOAD").putExtra(EXTRA + "FILENAME", manager.file()));
            waitToHear("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED");
            assertEquals(describe(expanded), describe(manager.current.get()));
            heard.clear();
        }
    }

    @Test
    public void saveReportsAMissingListOrAFileThatCannotBeWritten() throws Exception {
        // Uses the Audio357458 manager; neither failure needs the content server.
        final Manager manager = MANAGERS[0];
        final Intent save = manager.intent(host.app, "SAVE").putExtra(EXTRA + "FILENAME", manager.file());
        // With no current list there is nothing to write, so SAVE answers ERROR_SAVING.
        manager.setCurrent.accept(null);
        host.app.startService(save);
        waitToHear("ERROR ERROR_SAVING");
        manager.setCurrent.accept(list(manager.screen + "/playlist", "a"));
        // A directory in place of the file makes the write fail, which gives the second
        // ERROR_SAVING.
        assertTrue(new File(host.app.getFilesDir(), manager.file()).mkdirs());
        host.app.startService(save);
        waitToHear("ERROR ERROR_SAVING", "ERROR ERROR_SAVING");
    }

    @Test
    public void cancelStopsAnExpansionAndALoad() throws Exception {
        // Uses the Audio357642 manager, without the content server.
        final Manager manager = MANAGERS[3];
        final Playlist source = list(manager.screen + "/playlist", "old");
        manager.setCurrent.accept(source);
        // CANCEL reaches the manager on the main thread while EXPAND waits for or runs on its worker.
        host.app.startService(manager.expand(host.app));
        host.app.startService(manager.intent(host.app, "CANCEL"));
        // Only the first answer is checked, because the answers that may follow the cancel are not
        // fixed here.
        host.runUntil("an answer", () -> !heard.isEmpty());
        assertEquals("ERROR CANCELLED_EXPANDING", heard.get(0));
        // A cancelled expansion leaves the current list as it was and saves no file.
        assertEquals(source, manager.current.get());
        assertFalse(new File(host.app.getFilesDir(), manager.file()).exists());

        // The flag stays set: each manager answers a later expansion with one cancel, and goes on.
        for (Manager each : MANAGERS) {
            heard.clear();
            each.setCurrent.accept(source);
            host.app.startService(each.intent(host.app, "CANCEL"));
            host.app.startService(each.expand(host.app));
            // The SAVE after the cancelled expansion is still answered with PLAYLIST_SAVED, which
            // shows that the manager carries on; the list it saves is the source that was set just
            // before.
            host.app.startService(each.intent(host.app, "SAVE").putExtra(EXTRA + "FILENAME", each.file()));
            waitToHear("ERROR CANCELLED_EXPANDING", "PLAYLIST_SAVED");
        }

        // Drives a loader directly. Its read hook sets the loader's state to CANCELLED while the
        // bytes are being read, so the load must end cancelled and give no list.
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A second loader writes the two-item file that the cancelled loader then reads.
        new Playlist.PlaylistLoader(list("Audio357642/playlist", "a", "b")).save(host.app, "list.json");
        loader.load(new ContextWrapper(host.app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                return new FileInputStream(new File(getFilesDir(), name)) {
                    @Override
                    public int read(byte[] buffer, int offset, int length) throws IOException {
                        // The manager's main thread cancels while the file is read.
                        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                        return super.read(buffer, offset, length);
                    }
                };
            }
        }, "list.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(host.app));
    }

    @Test
    public void expanderStopsReadingAFeedOnCancelAndSkipsAFeedThatCannotBeRead() throws Exception {
        // The two latches order the threads: the server sends one item, the test cancels, and only
        // then is the rest of the feed sent.
        final CountDownLatch firstPartSent = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        final String item = "<item><title>%s</title><enclosure url=\"http://localhost/%s.wav\"/></item>";
        // Port 0 lets the system pick a free port.
        try (ServerSocket server = new ServerSocket(0)) {
            final Thread feed = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    final OutputStream out = socket.getOutputStream();
                    // A raw HTTP response whose RSS stops after the first item; the rest waits on
                    // the cancelled latch.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/rss+xml\r\nConnection: close\r\n\r\n"
                            + "<rss version=\"2.0\"><channel><title>Slow</title>" + String.format(item, "One", "one"))
                            .getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    firstPartSent.countDown();
                    cancelled.await();
                    out.write((String.format(item, "Two", "two") + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
                } catch (IOException | InterruptedException e) {
                    // The expander may hang up first.
                }
            });
            feed.start();
            final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio357458/playlist", "slow");
            // addItems runs on its own thread because it blocks while it reads the slow feed. The
            // asset after the feed is never reached before the cancel.
            final Thread worker = new Thread(() -> expander.addItems(
                    new String[] {"http://localhost:" + server.getLocalPort() + "/feed.xml", "a.wav"},
                    new String[] {"Feed", "A"}, new String[] {"", ""}, new String[] {"feed", "asset"}));
            worker.start();
            firstPartSent.await();
            expander.cancel();
            cancelled.countDown();
            // Timed joins, so that a thread that never ends does not hold the test up forever.
            worker.join(10000);
            feed.join(10000);
            assertFalse(expander.isRunning());
            // After a cancel the expander is stopped and builds an empty list, without even the
            // item already read.
            assertEquals(0, expander.build().size());
        }

        final int closedPort;
        // The server socket is closed straight away, so nothing listens on the port it took and
        // the feed request is refused.
        try (ServerSocket server = new ServerSocket(0)) {
            closedPort = server.getLocalPort();
        }
        final Playlist playlist = new Playlist.PlaylistExpander("Audio357458/playlist", "no feed").addItems(
                new String[] {"a.wav", "http://localhost:" + closedPort + "/feed.xml"},
                new String[] {"A", "Feed"}, new String[] {"", ""}, new String[] {"asset", "feed"}).build();
        // The feed that cannot be read is skipped, and the asset placed before it is kept.
        assertEquals(1, playlist.size());
        assertEquals("A", playlist.getItem(0).title);
    }
}
