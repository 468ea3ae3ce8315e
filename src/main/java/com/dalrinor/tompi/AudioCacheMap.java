package com.dalrinor.tompi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's records, by url. Still to be completed.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String filename, boolean success);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public StatusListener statusListener;
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String url) {
        final CacheItem item = url != null ? items.get(url) : null;
        return item != null ? item : CacheItem.empty();
    }

    public boolean isDownloaded(String url) {
        return getItem(url).state == CacheItem.CacheState.DOWNLOADED;
    }

    public String getFilePath(String url) {
        return getItem(url).fileName;
    }

    public CacheItem.CacheState getState(String url) {
        return getItem(url).state;
    }

    public void setState(String url, CacheItem.CacheState state) {
        record(url).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(url, state);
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
        return "";
    }

    public String newFilePath(String url) {
        return getDirectory() + "/" + Integer.toHexString(url.hashCode());
    }

    private CacheItem record(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }
}
