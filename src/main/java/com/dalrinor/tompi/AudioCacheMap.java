/*
 * Keeps one mutable record per url (state, file path, pinned flag, progress) in a concurrent map.
 * Setters create a record on first use, while reads of unknown or null urls fall back to
 * CacheItem.empty() and add nothing. readFrom and writeTo share one binary layout, which the
 * loader, saver and updater use to move records to and from the app's files, and mergeFrom folds
 * one map into another. Only setState reports a change, through statusListener; the other setters
 * change the record silently.
 */
package com.dalrinor.tompi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's records, by url: each track's cache state and downloaded file. The service
 * changes a map on the main thread while the loader, saver, updater and the screens' sync tasks
 * use it on theirs, so the records are kept in a ConcurrentHashMap.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String filename, boolean success);
    }

    /**
     * One shared instance: anything its setters record is seen by every holder of EMPTY_MAP.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * Where downloads go. A map has no Context, so AudioCacheService sets it when it starts.
     */
    static volatile String directory = "";

    public DeleteListener deleteListener;
    public StatusListener statusListener;
    /**
     * ConcurrentHashMap rejects null keys, so the read methods check for null before touching it;
     * a setter given a null url throws NullPointerException.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Takes in the other map's records; where both have a url, the other's record wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // putAll copies references, so afterwards both maps share the same CacheItem objects and a
        // setter on one shows in the other.
        items.putAll(other.items);
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * The record itself, or CacheItem.empty() when there is none.
     */
    public CacheItem getItem(String url) {
        final CacheItem item = url != null ? items.get(url) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * A pinned record keeps its file while its state follows the player (PLAYING, STOPPED...).
     */
    public boolean isDownloaded(String url) {
        final CacheItem item = getItem(url);
        return item.pinned || item.state == CacheItem.CacheState.DOWNLOADED;
    }

    public String getFilePath(String url) {
        return getItem(url).fileName;
    }

    public CacheItem.CacheState getState(String url) {
        return getItem(url).state;
    }

    /**
     * Tells the status listener, which is how the service knows the records changed.
     */
    public void setState(String url, CacheItem.CacheState state) {
        record(url).state = state;
        final StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    public void setPinned(String url, boolean pinned) {
        record(url).pinned = pinned;
    }

    public void setProgress(String url, int progress) {
        record(url).progress = progress;
    }

    public void setFilePath(String url, String path) {
        record(url).fileName = path;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The same path for the same url, so downloading a url again replaces its file. The url's last
     * part is kept so that the file is recognisable, for example in the download notification.
     */
    public String newFilePath(String url) {
        return new File(directory, Integer.toHexString(url.hashCode()) + "-" + url.substring(url.lastIndexOf('/') + 1)).getPath();
    }

    private CacheItem record(String url) {
        // computeIfAbsent creates the record atomically, so two threads writing the same new url
        // end up on one record.
        return items.computeIfAbsent(url, key -> new CacheItem());
    }

    /**
     * Adds the records that writeTo wrote.
     */
    void readFrom(InputStream stream) throws IOException {
        final DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        // A zero or negative count reads nothing. A stream that ends early throws EOFException,
        // and an unknown state name makes valueOf throw IllegalArgumentException.
        for (int count = in.readInt(); count > 0; count--) {
            final String url = in.readUTF();
            final CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.fileName = in.readUTF();
            item.pinned = in.readBoolean();
            item.progress = in.readInt();
            // put replaces an existing record, so reading into a map that already has the url lets
            // the file's record win.
            items.put(url, item);
        }
    }

    /**
     * Writes the count, then url, state name, file, pinned and progress of each record.
     */
    void writeTo(OutputStream stream) throws IOException {
        // writeUTF throws UTFDataFormatException for any string longer than 65535 encoded bytes.
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        // A copy, so that the count matches the records written while others change the map.
        final Map<String, CacheItem> records = new HashMap<>(items);
        out.writeInt(records.size());
        for (Map.Entry<String, CacheItem> entry : records.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.pinned);
            out.writeInt(item.progress);
        }
        // The buffered stream is not closed here, so this flush is what pushes the last bytes into
        // the caller's stream before the caller closes it.
        out.flush();
    }
}
