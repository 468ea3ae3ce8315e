/*
 * Keeps an ordered list of AudioItems with a current index and moves through it with next and
 * previous, following the order array instead of list order when shuffle mode is on. The order is
 * drawn lazily, the first time it is needed after shuffle mode is set or the track count changes.
 * Three nested classes produce lists: PlaylistBuilder from a screen's resource arrays,
 * PlaylistExpander from the same arrays with RSS feeds fetched into tracks, and PlaylistLoader
 * from a saved JSON file, which it also writes. Mode and metadata fields are public and set
 * directly by these helpers.
 */
package com.dalrinor.tompi;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One screen's list of tracks and streams, with the playing position and the shuffle and repeat
 * modes. id is the list's path, such as "Audio357488/playlist_1": its first part is the asset
 * folder of the bundled tracks. Copies of the same list share the id.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistLoadMode { AUTOMATIC }

    /**
     * MANUAL is the user's Next; END_OF_TRACK is the player moving on when a track ends.
     */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    public final String id;
    public String name;
    public String folder;
    public String ownerName;
    public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 when no track is chosen.
     */
    public int currentIndex = -1;
    /**
     * Where the current track was left, in milliseconds.
     */
    public int position;

    public String title;
    public String author;
    public String description;
    public String image;
    public String playlistType;
    public boolean sharedPlaylist;
    public int maxItems;
    public String genre;
    public String sourceDir;
    public String sourcePath;
    public String sourceUri;
    public String sourceType;

    /**
     * The track list itself; the builders hand in a fresh copy, and its size is compared with
     * order's length to tell when order is stale.
     */
    final List<AudioItem> items;
    /**
     * The play order while shuffled, as indexes into items; null plays in list order.
     */
    int[] order;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        // folder is the text before the first slash: "Audio357488/playlist_1" gives "Audio357488";
        // no slash, or a slash at the start, gives "", and a null id leaves folder null.
        if (id != null) {
            final int slash = id.indexOf('/');
            folder = slash > 0 ? id.substring(0, slash) : "";
        }
        // A non-empty list starts on its first track; an empty one keeps -1.
        if (!items.isEmpty()) {
            currentIndex = 0;
        }
    }

    /**
     * True when an entry of the arrays is a feed, which only the manager's EXPAND turns into tracks.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesResId);
        final String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array's end; a feed entry whose file is empty does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.ItemType.fromName(types[i]) == AudioItem.ItemType.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A shuffled list keeps its own play order rather than a list of ids.
     */
    public static boolean usesShuffleListIds() {
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index that is not in the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The >= 0 test keeps -1 from matching when no track is chosen.
        return index >= 0 && index == currentIndex;
    }

    /**
     * The key that the audio cache keeps the track's record under.
     */
    public String getItemKey(int index) {
        final AudioItem item = getItem(index);
        // Null both for an index outside the list and for an item without a uri.
        return item != null ? item.uri : null;
    }

    /**
     * Looks for this very item; -1 when it is not in the list.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with ==, so an equal but distinct item gives -1; indexOfUri matches by uri
            // instead.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items without a uri are skipped, so a null argument always gives -1; among
            // duplicates the first match wins.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True for any copy of this list, whatever its tracks now are; false for null.
     */
    public boolean isSameList(Playlist other) {
        // Two different objects with null ids never match.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    public boolean isSameInstance(Object other) {
        return other == this;
    }

    public boolean hasSameOrder(Playlist other) {
        // Arrays.equals counts two null orders as equal, so two unshuffled lists match; the tracks
        // are not compared.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Draws a new play order that starts with the current track, so playing goes on from it.
     */
    public void shuffle() {
        final List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is held out of the draw and put first: with three tracks and
            // current 1 the order is [1, 0, 2] or [1, 2, 0]. With no valid current track every
            // index is shuffled.
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // Redraws when there is no order or the track count differs, so every entry stays a valid
        // index. Turning shuffle off and on again with the same count keeps the old order; only a
        // direct shuffle() call draws afresh then.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return true;
    }

    private int orderIndexOf(int index) {
        if (!isShuffled()) {
            return index;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        // -1 for an index not in the order, such as currentIndex -1; next then goes to play
        // position 0, and previous to the last.
        return -1;
    }

    private int indexAt(int orderIndex) {
        // orderIndex must be within 0..size-1; next and previous pass only such values.
        return isShuffled() ? order[orderIndex] : orderIndex;
    }

    /**
     * Moves to the next track in play order. At the end of a track, repeating one track stays on
     * it; past the last track the list starts again with repeat all or at the user's Next, and
     * otherwise nothing moves and false is returned.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK holds only at a track's end; a manual Next still moves on, and with no valid
        // current track the ordinary path below runs.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        final int at = orderIndexOf(currentIndex);
        // Example, sequential, three tracks: current 2 gives at 2 and 3 is past the end, so MANUAL
        // or ALL_TRACKS wraps to index 0, while END_OF_TRACK with OFF returns false and leaves 2.
        // Shuffled with order [2, 0, 1] and current 2, at is 0 and the next index is 0.
        if (at + 1 < items.size()) {
            currentIndex = indexAt(at + 1);
        } else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = indexAt(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track in play order, from the first to the last.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        final int at = orderIndexOf(currentIndex);
        // Repeat mode is not consulted: with order [2, 0, 1] and current 2, at is 0, so it wraps
        // to play position 2, which is index 1.
        currentIndex = indexAt(at > 0 ? at - 1 : items.size() - 1);
    }

    /**
     * The entry of a screen's four arrays as an item.
     */
    static AudioItem newItem(String file, String title, String description, String type) {
        // The argument order differs from AudioItem's constructor, which takes the type first,
        // then file, title and description.
        return new AudioItem(AudioItem.ItemType.fromName(type), file, title, description);
    }

    /**
     * Makes a screen's list from its arrays; the screens use it for lists without feeds, which
     * only the manager's EXPAND turns into tracks.
     */
    public static class PlaylistBuilder {
        public String path;
        public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] types = resources.getStringArray(typesResId);
            // Runs by files' length, so the other three arrays need at least as many entries. Each
            // call appends, and feed entries become plain items with nothing fetched.
            for (int i = 0; i < files.length; i++) {
                items.add(newItem(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        public Playlist build() {
            String name = path;
            // name is the path's last part: "Audio357488/playlist_1" gives "playlist_1"; a path
            // with no slash is its own name, and null stays null.
            if (path != null && path.lastIndexOf('/') >= 0) {
                name = path.substring(path.lastIndexOf('/') + 1);
            }
            // The items are copied, so filling the builder further does not change lists already
            // built; the constructor then sets currentIndex 0 for a non-empty list.
            final Playlist playlist = new Playlist(path, name, new ArrayList<>(items));
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerName = ownerName;
            return playlist;
        }
    }

    /**
     * Reads and writes a saved playlist file in the app's files, as JSON: the list's id, name,
     * modes, position, metadata and items, and the time it was saved. One loader serves one load
     * or one save. A manager cancels a load from the main thread by setting state to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * volatile so that a CANCELLED written by another thread is seen by the checks inside
         * load's loops.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the loaded or saved file was saved, in epoch milliseconds.
         */
        public long timestamp;
        /**
         * Set by the one-argument constructor for save, or by a finished load.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when it cannot be
         * read as a playlist. A cancel stops the load between reads and between items, with no list.
         */
        public void load(Context context, String fileName) throws IOException {
            // Any earlier state, CANCELLED included, is replaced, so a cancel counts only if it is
            // set after this line.
            state = LoadState.RUNNING;
            try (Reader in = new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8)) {
                final StringBuilder text = new StringBuilder();
                final char[] buffer = new char[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // A cancel returns at once; the finally keeps CANCELLED, and playlist and
                    // timestamp keep their earlier values.
                    if (state == LoadState.CANCELLED) {
                        return;
                    }
                    text.append(buffer, 0, n);
                }
                // The get calls throw JSONException for a missing or unconvertible key, and
                // valueOf below throws IllegalArgumentException for an unknown mode name; both
                // become the IOException at the catch. The opt calls return null for absent
                // optional text.
                final JSONObject json = new JSONObject(text.toString());
                final JSONArray array = json.getJSONArray("items");
                final List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    if (state == LoadState.CANCELLED) {
                        return;
                    }
                    items.add(readItem(array.getJSONObject(i)));
                }
                final Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null), items);
                loaded.ownerName = json.optString("ownerName", null);
                // Replaces the index the constructor chose from the item count.
                loaded.currentIndex = json.getInt("currentIndex");
                loaded.position = json.getInt("position");
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.title = json.optString("title", null);
                loaded.author = json.optString("author", null);
                loaded.description = json.optString("description", null);
                loaded.image = json.optString("image", null);
                loaded.playlistType = json.optString("playlistType", null);
                loaded.sharedPlaylist = json.getBoolean("sharedPlaylist");
                loaded.maxItems = json.getInt("maxItems");
                loaded.genre = json.optString("genre", null);
                loaded.sourceDir = json.optString("sourceDir", null);
                loaded.sourcePath = json.optString("sourcePath", null);
                loaded.sourceUri = json.optString("sourceUri", null);
                loaded.sourceType = json.optString("sourceType", null);
                timestamp = json.getLong("timestamp");
                // The list is stored and DONE set only after every field has parsed, so a failure
                // part-way leaves the previous playlist in place.
                playlist = loaded;
                state = LoadState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(fileName + " is not a saved playlist", e);
            } finally {
                // Any exit while still RUNNING ends as FAILED: a FileNotFoundException from
                // openFileInput, a read error, or a wrapped parse error.
                if (state == LoadState.RUNNING) {
                    state = LoadState.FAILED;
                }
            }
        }

        /**
         * Writes the list given to the constructor, stamped with the time now.
         */
        public void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            try {
                final Playlist p = playlist;
                final JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    // org.json's put drops a key whose value is null, so null fields are left out
                    // of the file and read back through the opt defaults.
                    items.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri)
                            .put("title", item.title).put("description", item.description).put("url", item.url)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("author", item.author).put("source", item.source).put("license", item.license));
                }
                // Taken before writing, so timestamp holds the same stamp that goes into the file.
                timestamp = System.currentTimeMillis();
                final JSONObject json = new JSONObject().put("id", p.id).put("name", p.name)
                        .put("ownerName", p.ownerName).put("currentIndex", p.currentIndex).put("position", p.position)
                        .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                        .put("title", p.title).put("author", p.author).put("description", p.description)
                        .put("image", p.image).put("playlistType", p.playlistType)
                        .put("sharedPlaylist", p.sharedPlaylist).put("maxItems", p.maxItems).put("genre", p.genre)
                        .put("sourceDir", p.sourceDir).put("sourcePath", p.sourcePath).put("sourceUri", p.sourceUri)
                        .put("sourceType", p.sourceType).put("items", items).put("timestamp", timestamp);
                // MODE_PRIVATE replaces any file of that name.
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                // Wrapped so callers handle only IOException; a write error passes through as it
                // is, and in both cases the finally marks FAILED.
                throw new IOException(e);
            } finally {
                if (state == LoadState.RUNNING) {
                    state = LoadState.FAILED;
                }
            }
        }

        private static AudioItem readItem(JSONObject json) throws JSONException {
            final AudioItem item = new AudioItem(AudioItem.ItemType.valueOf(json.getString("type")),
                    json.getString("uri"), json.optString("title", null), json.optString("description", null));
            // url keeps what the constructor gave when absent; artist through license become ""
            // when absent, while title and description become null. type and uri are required.
            item.url = json.optString("url", item.url);
            item.artist = json.optString("artist");
            item.album = json.optString("album");
            item.year = json.optString("year");
            item.author = json.optString("author");
            item.source = json.optString("source");
            item.license = json.optString("license");
            return item;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * The loaded list; null until a load has finished.
         */
        public Playlist getPlaylist(Context context) {
            // With the one-argument constructor this returns that list even before any load.
            return playlist;
        }
    }

    /**
     * Rebuilds a list from a screen's arrays, replacing each feed entry (an RSS 2.0 address) by
     * the tracks it lists, one remote item per enclosure. A feed that cannot be read adds no
     * tracks: the rest of the list still comes, and a later expansion (Refresh) tries it again.
     * cancel() may come from another thread; the expansion then stops between entries or while
     * a feed is read.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * running, pending and cancelled are volatile so that another thread polling them, or
         * calling cancel, sees the latest values.
         */
        private volatile boolean running;
        private volatile boolean pending = true;
        private volatile boolean cancelled;

        /**
         * Start values copied by build; build keeps currentIndex only if it is valid in the
         * expanded list.
         */
        public int currentIndex = -1;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public int position;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String author;
        public String description;
        public String image;
        public String playlistType;
        public boolean sharedPlaylist;
        public int maxItems;
        public String genre;
        public String sourceDir;
        public String sourcePath;
        public String sourceUri;
        public String sourceType;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            // pending clears on the first call. A cancel set beforehand makes the loop add
            // nothing; titles, descriptions and types must be at least as long as files.
            pending = false;
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                if (AudioItem.ItemType.fromName(types[i]) == AudioItem.ItemType.FEED) {
                    addFeed(files[i]);
                } else {
                    items.add(newItem(files[i], titles[i], descriptions[i], types[i]));
                }
            }
            // Reached after a cancel too, so running ends false whenever addItems returns
            // normally.
            running = false;
            return this;
        }

        private void addFeed(String address) {
            final List<AudioItem> tracks = new ArrayList<>();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(address).openConnection();
                final XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser work it out from the document.
                parser.setInput(connection.getInputStream(), null);
                String title = null;
                String description = null;
                String url = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // A cancel returns before addAll, so a half-read feed adds none of its tracks;
                    // the finally still disconnects.
                    if (cancelled) {
                        return;
                    }
                    if (event == XmlPullParser.START_TAG) {
                        switch (parser.getName()) {
                            case "item":
                                // The channel's own title and description come before the items.
                                title = description = url = null;
                                break;
                            case "title":
                                // nextText reads the element's text and leaves the parser on its
                                // end tag.
                                title = parser.nextText();
                                break;
                            case "description":
                                description = parser.nextText();
                                break;
                            case "enclosure":
                                url = parser.getAttributeValue(null, "url");
                                break;
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && url != null) {
                        tracks.add(new AudioItem(AudioItem.ItemType.REMOTE, url, title, description));
                    }
                }
                // Added in one go after the whole feed has parsed, so a parse error part-way adds
                // nothing from this feed.
                items.addAll(tracks);
            } catch (IOException | XmlPullParserException e) {
                // Only logged; the entry adds nothing, and the loop in addItems goes on with the
                // next entry.
                Log.w("Playlist", "feed " + address + " not read", e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        public Playlist build() {
            // The items are copied, so build after a cancel gives the partial list.
            final Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
            // An index outside the expanded list keeps the constructor's choice: with 3 tracks a
            // saved 5 becomes 0, and with no tracks it stays -1.
            playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : playlist.currentIndex;
            playlist.shuffleMode = shuffleMode;
            playlist.position = position;
            playlist.repeatMode = repeatMode;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.image = image;
            playlist.playlistType = playlistType;
            playlist.sharedPlaylist = sharedPlaylist;
            playlist.maxItems = maxItems;
            playlist.genre = genre;
            playlist.sourceDir = sourceDir;
            playlist.sourcePath = sourcePath;
            playlist.sourceUri = sourceUri;
            playlist.sourceType = sourceType;
            return playlist;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }
}
