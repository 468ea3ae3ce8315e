package com.dalrinor.tompi;

import android.content.Context;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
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

    final List<AudioItem> items;
    /**
     * The play order while shuffled, as indexes into items; null plays in list order.
     */
    int[] order;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        if (id != null) {
            final int slash = id.indexOf('/');
            folder = slash > 0 ? id.substring(0, slash) : "";
        }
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
        return index >= 0 && index == currentIndex;
    }

    /**
     * The key that the audio cache keeps the track's record under.
     */
    public String getItemKey(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Looks for this very item; -1 when it is not in the list.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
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
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    public boolean isSameInstance(Object other) {
        return other == this;
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Draws a new play order that starts with the current track, so playing goes on from it.
     */
    public void shuffle() {
        final List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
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
        return -1;
    }

    private int indexAt(int orderIndex) {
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
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        final int at = orderIndexOf(currentIndex);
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
        currentIndex = indexAt(at > 0 ? at - 1 : items.size() - 1);
    }

    /**
     * The entry of a screen's four arrays as an item.
     */
    static AudioItem newItem(String file, String title, String description, String type) {
        return new AudioItem(AudioItem.ItemType.fromName(type), file, title, description);
    }

    /**
     * Makes a screen's list from its arrays, without feeds.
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
            for (int i = 0; i < files.length; i++) {
                items.add(newItem(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        public Playlist build() {
            String name = path;
            if (path != null && path.lastIndexOf('/') >= 0) {
                name = path.substring(path.lastIndexOf('/') + 1);
            }
            final Playlist playlist = new Playlist(path, name, new ArrayList<>(items));
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerName = ownerName;
            return playlist;
        }
    }

    /**
     * Reads and writes a saved playlist file in the app's files.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the loaded file was saved, in epoch milliseconds.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String fileName) throws IOException {
            throw new FileNotFoundException(fileName);
        }

        public void save(Context context, String fileName) throws IOException {
            throw new IOException("not written yet");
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

        public Playlist getPlaylist(Context context) {
            return playlist;
        }
    }

    /**
     * Rebuilds a list from a screen's arrays, replacing each feed entry by the tracks it lists.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean pending = true;
        private volatile boolean cancelled;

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
            for (int i = 0; i < files.length; i++) {
                if (AudioItem.ItemType.fromName(types[i]) != AudioItem.ItemType.FEED) {
                    items.add(newItem(files[i], titles[i], descriptions[i], types[i]));
                }
            }
            return this;
        }

        public Playlist build() {
            final Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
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
