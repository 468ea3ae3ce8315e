/*
 * Keeps an in-memory map of cached audio downloads, keyed by URL, for the cache file that is
 * currently selected. It coordinates separate loader, saver, updater and downloader services
 * through local broadcasts. selectFile and switchCache swap maps and start the loader, and the
 * loader's replies merge the records collected meanwhile. download starts the downloader and puts
 * the service in the foreground, and the receivers update item states, count finished downloads
 * and save the map once the last one ends. A static registry hands maps between components by file
 * name, and two timestamps decide whether unsaved changes exist.
 */
package com.dalrinor.tompi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheCallbacks
{
    /**
     * Shared by every instance of this class and keyed by cache file name. It is created on the
     * first registerCache call, so findCache returns null until then. As a ConcurrentHashMap it
     * rejects null keys and values, which the checks in registerCache keep out.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Set in onCreate. Every broadcast method and receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * An optional second listener: statusListener forwards each state change to it whenever it is
     * not null.
     */
    private StatusListener listener;

    /**
     * Counts downloads started by download that have not yet ended. Each end reply that still
     * counts its key decrements it once, and reaching zero saves the map and stops the service.
     */
    private int activeDownloads = 0;
    /**
     * Wall-clock millis of the latest change to the current map, stamped by statusListener and by
     * loads. It starts at zero, and 0 > 0 is false, so a fresh service is not dirty.
     */
    private long lastChangeTime;
    /**
     * Assigned only from saveStartTime when a SAVED reply matches savingFile.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * URLs with a download in flight. The set is null rather than empty, so every reader checks
     * for null, and each removal that empties it sets it back to null.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the cache file whose records cacheMap holds. It stays empty until the first
     * selectFile, which then merges into the existing map instead of replacing it.
     */
    private String currentFile = "";
    /**
     * A load deferred until the running save ends. The save replies start and clear it, and
     * startLoader clears it when it starts that same name.
     */
    private String pendingFile = "";
    /**
     * Name that the non-merging loader is working on. startLoader drops a repeat request for it,
     * and CANCELLED, FILE_NOT_FOUND and ERROR replies act only on this name. preload does not set
     * it.
     */
    private String loadingFile;
    /**
     * Name passed to the running saver, or empty when no save is running. Saver replies are
     * matched against it.
     */
    private String savingFile;

    /**
     * Turns the map's delete results into DELETED or ERROR broadcasts. switchCache and
     * adoptLoadedCache attach it to any map that becomes current.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDelete(String key, String filename, boolean success)
        {
            if (success)
                broadcastDeleted(key, filename);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
        }
    };

    /**
     * The map for currentFile. It is replaced by switchCache and adoptLoadedCache and is null
     * after onDestroy, which is why the public accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Attached to the current map. Every state change stamps lastChangeTime, so any status change,
     * not only a new record, makes isDirty true and leads to a later save.
     */
    private StatusListener statusListener = new StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);

            if (listener != null)
                listener.onStatusChanged(key, state);
        }
    };

    /**
     * A null cache removes the entry for that name, and a null or empty name is ignored. Entries
     * stay until they are removed, so maps of files that are no longer current remain reachable
     * here.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() == 0)
            return;

        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<>();

        if (cacheRegistry != null)
        {
            if (cache != null)
                cacheRegistry.put(filename, cache);
            else
                cacheRegistry.remove(filename);
        }
    }

    public static AudioCacheMap findCache(String filename)
    {
        if (filename == null || filename.length() == 0 || cacheRegistry == null)
            return null;

        return cacheRegistry.get(filename);
    }

    /**
     * Saves the current map under currentFile. startSaver turns this into a no-op when currentFile
     * is empty or a save of that name is still running.
     */
    private void saveIfChanged()
    {
        if (isDirty())
        {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Writes a persistent flag for the name, which preload checks, so a file that was found
     * missing or already merged is not loaded for merging again. apply writes the preferences
     * asynchronously.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() == 0)
            return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Returns without starting when the name is empty, the map is null, or a save of the same name
     * is still outstanding. In that last case, changes made since then are written only by a later
     * save.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() == 0 || cache == null || filename.equals(savingFile))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the same name that is handed to the saver, so findCache can
        // look it up by that name.
        registerCache(filename, cache);

        intent.putExtra("com.dalrinor.tompi.extra.FILENAME", filename);

        // A second save of the same name is refused until SAVED, CANCELLED or ERROR clears this.
        savingFile = filename;
        // A change made while the saver writes may not be in the file, so a save counts from here.
        saveStartTime = System.currentTimeMillis();
        // On Android O and later, ContextCompat uses startForegroundService, which requires the
        // saver to call startForeground soon after it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * If no map is registered under newFile, a fresh empty map, or with a merge the current map,
     * is made current, registered and filled by the loader. When the loader's LOADED arrives,
     * switchCache runs again with a merge. If the registry then holds a different, loaded map,
     * the in-memory records are merged into it. If the entry is still this same map, the merge is
     * skipped.
     */
    private void switchCache(String newFile, boolean mergeAndDelete)
    {
        AudioCacheMap newCache = findCache(newFile);
        if (newCache == null)
        {
            // We switched to a new file, but apparently don't have the corresponding cache records in memory
            // Create a new cache, unless the records in memory are to be merged, and load its
            // records from disk
            if (!mergeAndDelete || cacheMap == null)
                cacheMap = new AudioCacheMap(mapListener);
            // Re-attached on every switch, because the map may have been detached in onDestroy or
            // may have been created without the listener.
            cacheMap.statusListener = statusListener;

            // Registered before the loader starts, so the LOADED reply's own switchCache call
            // finds an entry under this name.
            registerCache(newFile, cacheMap);
            startLoader(newFile);
        }
        else
        {
            // A map taken from the registry may have been built elsewhere or detached earlier, so
            // both listeners are attached before it becomes current.
            newCache.deleteListener = mapListener;
            newCache.statusListener = statusListener;

            if (mergeAndDelete && cacheMap != null && newCache != cacheMap)
                newCache.mergeFrom(cacheMap);
            cacheMap = newCache;
        }
        // currentFile changes last, so the LOADED handler's currentFile check matches only the
        // file selected most recently.
        currentFile = newFile;
    }

    /**
     * Strictly greater: a change stamped in the same millisecond as the start of a completed save
     * counts as saved. Only a SAVED reply advances lastSaveTime, so a cancelled or failed save
     * leaves the cache dirty for the next attempt.
     */
    private boolean isDirty()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Folds a map loaded for merging into the current one and retires its source file. It returns
     * false, doing nothing, for an empty name, the current file, or a name with no registered map.
     * Otherwise the current map's records are merged into the loaded map, which becomes current
     * and is registered under currentFile. The source file is then deleted in the background,
     * flagged as not found and dropped from the registry.
     */
    private boolean adoptLoadedCache(String filename)
    {
        if (filename == null || filename.length() == 0 || filename.equals(currentFile))
            return false;

        AudioCacheMap cache = findCache(filename);
        if (cache == null)
            return false;

        if (cache != null)
        {
            cache.deleteListener = mapListener;
            cache.statusListener = statusListener;

            if (cache != cacheMap && cacheMap != null)
                cache.mergeFrom(cacheMap);
            cacheMap = cache;

            registerCache(currentFile, cacheMap);
        }

        // Use a background task to delete the file
        File file = getFileStreamPath(filename);
        String filePath = file.getAbsolutePath();
        if (file.exists())
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
            {
                @Override
                public final void onResult(boolean success)
                {
                    // Nothing to do here
                }
            }).execute(filePath);

        // Make sure this file is not merged again
        markNotFound(this, filename);

        // After this the old name has no entry, and its records live only in the map now
        // registered under currentFile.
        if (filename != null && filename.length() > 0 && cacheRegistry != null)
            cacheRegistry.remove(filename);

        return true;
    }

    /**
     * Built once and reused by download and by the progress handler, so settings made by one, such
     * as the progress bar, stay on the builder for the next build. The channel id must match the
     * one onCreate creates.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        return notificationBuilder;
    }

    /**
     * Always saves the current map, whatever name it is given. A SAVE_CACHE intent with a FILENAME
     * therefore writes cacheMap under that name.
     */
    private void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * ArraySet ignores duplicates, so a DOWNLOADING reply for a key that is already pending leaves
     * the set unchanged.
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(key);
    }

    // BROADCASTS

    final void broadcastError()
    {
        // Sends an empty FILE extra, so receivers cannot tell which item failed, unlike
        // broadcastErrorMessage.
        Intent broadcast = new Intent();
        broadcast.setAction("com.dalrinor.tompi.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalrinor.tompi.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastStatusChange(String key, CacheItem.CacheState state)
    {
        // The state is sent as its enum name, which a receiver can turn back into a value with
        // CacheState.valueOf.
        Intent broadcast = new Intent();
        broadcast.setAction("com.dalrinor.tompi.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalrinor.tompi.extra.STATUS", state.name());
        broadcast.putExtra("com.dalrinor.tompi.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dalrinor.tompi.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalrinor.tompi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dalrinor.tompi.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalrinor.tompi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dalrinor.tompi.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalrinor.tompi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * FROM_URI carries the item key and TO_PATH the local file, the same pair that DELETED uses.
     */
    final void broadcastDownloaded(String key, String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dalrinor.tompi.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalrinor.tompi.extra.FROM_URI", key);
        broadcast.putExtra("com.dalrinor.tompi.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String key, String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dalrinor.tompi.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalrinor.tompi.extra.FROM_URI", key);
        broadcast.putExtra("com.dalrinor.tompi.extra.TO_PATH", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String key, String errorMessage)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dalrinor.tompi.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalrinor.tompi.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.dalrinor.tompi.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcast);
    }

    // LOADER

    final void startLoader(String filename)
    {
        if (filename == null || filename.length() == 0 || filename.equals(loadingFile))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dalrinor.tompi.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        // When this start fulfils the deferred request, clearing it stops the save replies from
        // starting the same load again.
        if (filename.equals(pendingFile))
            pendingFile = "";
    }

    /**
     * Loads another cache file in the background so that its records can be merged into the
     * current map. Files flagged by markNotFound and the current file are skipped. The loader is
     * told MERGE_AND_DELETE and loadingFile is not set, so this load neither blocks nor is blocked
     * by startLoader. The receiver routes replies by that extra.
     */
    public final void preload(String filename)
    {
        if (filename.length() == 0)
            return;

        boolean notFound = false;
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + filename, false);
        }
        if (notFound || filename.equals(currentFile))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dalrinor.tompi.extra.FILENAME", filename);
        intent.putExtra("com.dalrinor.tompi.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Switches the service to another cache file, and selecting the same file returns at once.
     * When no file was selected before, the records gathered so far are kept by switching with a
     * merge. Otherwise the current map is registered and saved under its old name before the
     * switch.
     */
    public final void selectFile(String filename)
    {
        if (filename.length() == 0)
            return;

        if (cacheMap != null)
        {
            if (filename.equals(currentFile))
                return;

            if (currentFile == null || currentFile.length() <= 0)
            {
                switchCache(filename, true);
                return;
            }

            // Registering before the save keeps the outgoing map reachable by name. Returning to
            // this file later then reuses that map from memory instead of starting a new empty
            // one.
            registerCache(currentFile, cacheMap);
            saveCache(currentFile);
        }
        switchCache(filename, false);
    }

    /**
     * Handles replies from the loader service. Replies marked MERGE_AND_DELETE go to
     * adoptLoadedCache or markNotFound. The others act only when the name matches currentFile, for
     * LOADED, or loadingFile, for the rest, so replies for a file the service has moved away from
     * are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalrinor.tompi.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String file = intent.getStringExtra("com.dalrinor.tompi.extra.FILENAME");
                if (file != null && file.length() > 0)
                {
                    if (intent.getBooleanExtra("com.dalrinor.tompi.extra.MERGE_AND_DELETE", false))
                    {
                        // Adopt the cache from the shared instance
                        if (adoptLoadedCache(file))
                        {
                            // The adopted records are new to the current map, so stamping the
                            // change makes isDirty true and the next save writes them.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    }
                    else
                    {
                        // A LOADED reply for a file that is no longer current is ignored and
                        // leaves loadingFile set.
                        if (file.equals(currentFile))
                        {
                            // Merge the cache in memory into the one loaded from disk
                            switchCache(file, true);
                            if (file.equals(pendingFile))
                                pendingFile = "";

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            // Cleared last, so a LOAD_CACHE request for the same name can start a
                            // fresh load afterwards.
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.dalrinor.tompi.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String file = intent.getStringExtra("com.dalrinor.tompi.extra.FILENAME");
                if (file != null && file.equals(loadingFile))
                {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }
            else if ("com.dalrinor.tompi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String file = intent.getStringExtra("com.dalrinor.tompi.extra.FILENAME");
                if (intent.getBooleanExtra("com.dalrinor.tompi.extra.MERGE_AND_DELETE", false))
                {
                    // A merge source that does not exist is flagged, so preload does not ask for
                    // it again.
                    markNotFound(AudioCacheService.this, file);
                }
                else if (file != null && file.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.dalrinor.tompi.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra("com.dalrinor.tompi.extra.FILENAME");
                // An error during a merge load is dropped without flagging the file, so a later
                // preload tries that file again.
                if (!intent.getBooleanExtra("com.dalrinor.tompi.extra.MERGE_AND_DELETE", false))
                {
                    if (file != null && file.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    public final void setPinned(String url, boolean value)
    {
        if (cacheMap != null)
            cacheMap.setPinned(url, value);
    }

    /**
     * Returns CacheItem.empty() instead of null once onDestroy has cleared the map.
     */
    public final CacheItem getItem(String url)
    {
        return (cacheMap != null) ? cacheMap.getItem(url) : CacheItem.empty();
    }

    public final boolean contains(String key)
    {
        return (cacheMap != null) ? cacheMap.contains(key) : false;
    }

    public final boolean isCached(String url)
    {
        return (cacheMap != null) ? cacheMap.isDownloaded(url) : false;
    }

    /**
     * Returns an empty string when there is no current map.
     */
    public final String getFilePath(String url)
    {
        return (cacheMap != null) ? cacheMap.getFilePath(url) : "";
    }

    // DOWNLOADER

    public final void cancelDownload(String url)
    {
        if (cacheMap == null || url == null || url.length() == 0)
            return;

        CacheItem.CacheState state = cacheMap.getState(url);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
        {
            Intent intent = new Intent("com.dalrinor.tompi.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.dalrinor.tompi.extra.FROM_URI", url);
            intent.putExtra("com.dalrinor.tompi.extra.TIMESTAMP", System.currentTimeMillis());
            // Tagged with the current cache file name in the same way as download, so the reply is
            // matched against currentFile.
            intent.putExtra("com.dalrinor.tompi.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    /**
     * Starts a download with no overwrite, no autoplay and no ready callback.
     */
    public final boolean queueDownload(String url)
    {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the url is already pending, already cached with its file present, or a new
     * download has started. It returns false when there is no map, the url is empty, or CachePrefs
     * does not allow caching. A record marked downloaded whose file is gone falls through and is
     * downloaded again to a newly made path.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent onReady)
    {
        // A pending url returns true before any other check, so overwrite or autoplay requests for
        // it are dropped and onReady is not sent.
        if (isPending(url))
            return true;

        if (cacheMap != null && url != null && url.length() > 0)
        {
            // Check if the item is already cached, unless it is to be overwritten
            if (!overwrite && cacheMap.isDownloaded(url))
            {
                String toPath = cacheMap.getFilePath(url);
                File file = new File(toPath);

                if (file.exists())
                {
                    // Setting READY goes through statusListener, so it also stamps lastChangeTime
                    // and sends a STATUS_CHANGE broadcast.
                    cacheMap.setState(url, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.dalrinor.tompi.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dalrinor.tompi.extra.FROM_URI", url);
                    intent.putExtra("com.dalrinor.tompi.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);

                    return true;
                }
            }

            // If not, start a new download
            if (CachePrefs.isAllowed())
            {
                // Now start the file downloader
                cacheMap.setState(url, CacheItem.CacheState.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                // The path is stored in the record before the downloader starts, so getFilePath
                // returns it while the download is running.
                String toPath = cacheMap.newFilePath(url);
                cacheMap.setFilePath(url, toPath);

                // Now run the downloader service
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dalrinor.tompi.extra.FROM_URI", url);
                intent.putExtra("com.dalrinor.tompi.extra.TO_PATH", cacheMap.getFilePath(url));
                intent.putExtra("com.dalrinor.tompi.extra.ACCEPT_HEADER", "audio/*");

                intent.putExtra("com.dalrinor.tompi.extra.AUTOPLAY", autoplay);
                // Lets the receiver decide on arrival whether the reply belongs to the file that
                // is current then, which may have changed through selectFile in the meantime.
                intent.putExtra("com.dalrinor.tompi.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.dalrinor.tompi.extra.TIMESTAMP", System.currentTimeMillis());

                if (onReady != null)
                    intent.putExtra("com.dalrinor.tompi.extra.AUTOPLAY_INTENT", onReady);

                // The downloader is always sent OVERWRITE false. The overwrite argument only skips
                // the already-cached check above.
                intent.putExtra("com.dalrinor.tompi.extra.OVERWRITE", false);

                ArrayList<String> unacceptedMimeTypes = new ArrayList<String>();
                unacceptedMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.dalrinor.tompi.extra.UNACCEPTABLE_MIME_TYPES", unacceptedMimeTypes);

                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Only a download that starts counts as active and puts the service in the
                // foreground, started, so that it outlives the screens' bindings. The receivers
                // below decrement the counter when a tracked download ends, is cancelled or fails.
                ++activeDownloads;
                startService(new Intent("com.dalrinor.tompi.AudioCache.action.START", null, this, AudioCacheService.class));
                // Uses the same notification id that the PROGRESS handler later reposts under, so
                // progress updates replace this notification.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                addPendingDownload(url);
                return true;
            }
        }

        return false;
    }

    final boolean isPending(String url)
    {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Handles downloader replies. A reply applies to the current map when its download was started
     * for currentFile, or when the current map also holds the key, so a url cached under several
     * files is updated in the map held in memory. Only replies that still count, because they
     * belong to the current file or their key is pending, decrement activeDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.dalrinor.tompi.extra.AUDIO_CACHE_FILENAME");
            // Compared with currentFile when the reply arrives, so a download started before a
            // selectFile counts as not current.
            boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentFile);
            // Update the cache map when downloading

            if ("com.dalrinor.tompi.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.dalrinor.tompi.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.contains(key)))
                {
                    String toPath = intent.getStringExtra("com.dalrinor.tompi.extra.TO_PATH");
                    cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(key);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dalrinor.tompi.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dalrinor.tompi.extra.FROM_URI", key);
                    broadcast.putExtra("com.dalrinor.tompi.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            // Update the cache map and let listeners know
            if ("com.dalrinor.tompi.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.dalrinor.tompi.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (isCurrent || cacheMap.contains(key))
                    {
                        String toPath = intent.getStringExtra("com.dalrinor.tompi.extra.TO_PATH");
                        cacheMap.setPinned(key, true);
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                        // For another cache file, the updater's SAVED reply starts playback.
                        if (isCurrent && intent.getBooleanExtra("com.dalrinor.tompi.extra.AUTOPLAY", false))
                        {
                            PendingIntent onReady = intent.getParcelableExtra("com.dalrinor.tompi.extra.AUTOPLAY_INTENT");
                            if (onReady != null)
                            {
                                try
                                {
                                    onReady.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // Computed before the key leaves pendingDownloads, because isPending turns
                        // false after the removal.
                        boolean wasActiveDownload = isCurrent || isPending(key);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, toPath);
                        if (wasActiveDownload)
                        {
                            --activeDownloads;
                            // The counter is clamped at zero. When the last tracked download ends,
                            // pending changes are saved, the notification is removed and the
                            // service stops once no screen is bound.
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                                stopSelf();
                            }
                        }
                    }

                    // Example: a download for file A finishes after selectFile switched to B. If
                    // B's map holds the key, the counter drops above and the key leaves the
                    // pending set, so the updater's SAVED reply finds it not pending and only
                    // broadcasts. If B lacks the key, it stays pending and the updater's reply
                    // does the decrement, so the download is counted off once.
                    if (!isCurrent)
                    {
                        // File is not current, but might be in another cache record :-(
                        // Use the audio file cache updater to do the job in the background
                        String toPath = intent.getStringExtra("com.dalrinor.tompi.extra.TO_PATH");
                        if (cacheFilename != null && cacheFilename.length() > 0 && (key != null && key.length() > 0 && toPath != null && toPath.length() > 0))
                        {
                            Intent updaterIntent = new Intent("com.dalrinor.tompi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.dalrinor.tompi.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.dalrinor.tompi.extra.KEY", key);
                            updaterIntent.putExtra("com.dalrinor.tompi.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.dalrinor.tompi.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.dalrinor.tompi.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.contains(key)))
                {
                    long bytes = intent.getLongExtra("com.dalrinor.tompi.extra.PROGRESS_BYTES", 0);
                    // The casts to int keep only the low 32 bits, so sizes above 2147483647 bytes
                    // do not fit in the progress bar.
                    int total = (int)intent.getLongExtra("com.dalrinor.tompi.extra.TOTAL_BYTES", 0);
                    String filename = intent.getStringExtra("com.dalrinor.tompi.extra.TO_PATH");
                    String shortname = "";
                    if (filename != null)
                    {
                        // Takes the part after the last '/', or after the last backslash when
                        // there is no '/'. For example "/x/audio/track.mp3" gives "track.mp3", and
                        // a name without separators is used whole.
                        int slash = filename.lastIndexOf('/');
                        if (slash < 0)
                            slash = filename.lastIndexOf('\\');
                        shortname = (slash >= 0) ? filename.substring(slash + 1) : filename;
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(shortname)
                            .setProgress(total, (int)bytes, false)
                            .build();
                    // Posted under the id given to startForeground, so it replaces the service's
                    // foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.dalrinor.tompi.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.dalrinor.tompi.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (isCurrent || cacheMap.contains(key))
                    {
                        // A cancelled item stays in the map with the CANCELLED state, and the
                        // change stamps lastChangeTime.
                        cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || isPending(key))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                                stopSelf();
                            }
                        }
                    }
                }
            }
            else if ("com.dalrinor.tompi.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.dalrinor.tompi.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (isCurrent || cacheMap.contains(key))
                    {
                        cacheMap.setState(key, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.dalrinor.tompi.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader is forwarded with the key.
                        // Otherwise only the generic ERROR with an empty FILE extra is sent.
                        if (errorMessage != null && errorMessage.length() > 0)
                            broadcastErrorMessage(key, errorMessage);
                        else
                            broadcastError();

                        if (isCurrent || isPending(key))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                                stopSelf();
                            }
                        }
                    }
                }
            }
        }
    }

    // SAVER

    public final void setProgress(String url, int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress(url, progress);
    }

    /**
     * A state change made here also passes through statusListener and so stamps lastChangeTime.
     */
    public final void setStatus(String url, CacheItem.CacheState state)
    {
        if (cacheMap != null)
            cacheMap.setState(url, state);
    }

    /**
     * Acts only on replies whose name equals savingFile. Each such reply clears savingFile so that
     * the next save of that name can start, and then starts any load deferred in pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalrinor.tompi.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String file = intent.getStringExtra("com.dalrinor.tompi.extra.FILENAME");
                if (file != null && file.equals(savingFile))
                {
                    // Uses the save's start time, not its end time. Example: a save starts at
                    // 1000, a change at 1005 and SAVED at 1010 gives lastSaveTime 1000, and 1005 >
                    // 1000 keeps the cache dirty.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(file);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.dalrinor.tompi.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String file = intent.getStringExtra("com.dalrinor.tompi.extra.FILENAME");
                if (file != null && file.equals(savingFile))
                {
                    // A cancelled save leaves lastSaveTime unchanged, so the cache stays dirty.
                    broadcastCancelled(file);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.dalrinor.tompi.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra("com.dalrinor.tompi.extra.FILENAME");
                if (file != null && file.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies to the SET_DOWNLOADED requests sent for downloads whose cache file was not
     * current. Only keys that are still pending are counted off activeDownloads here. Keys already
     * settled by FileDownloaderReceiver only get the DOWNLOADED broadcast on SAVED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalrinor.tompi.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.dalrinor.tompi.extra.KEY");
                if (key == null || key.length() == 0)
                    return;

                String path = intent.getStringExtra("com.dalrinor.tompi.extra.PATH");

                if (intent.getBooleanExtra("com.dalrinor.tompi.extra.AUTOPLAY", false))
                {
                    PendingIntent onReady = intent.getParcelableExtra("com.dalrinor.tompi.extra.AUTOPLAY_INTENT");
                    if (onReady != null)
                    {
                        try
                        {
                            onReady.send();
                        }
                        catch (PendingIntent.CanceledException e)
                        {
                            // Can ignore
                        }
                    }
                }

                if (isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                        stopSelf();
                    }
                }
                else
                    broadcastDownloaded(key, path);
            }
            else if ("com.dalrinor.tompi.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.dalrinor.tompi.extra.KEY");
                if (key == null || key.length() == 0)
                    return;

                // A cancelled or failed update sends no DOWNLOADED broadcast; only the pending set
                // and the counter are settled.
                if (isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                        stopSelf();
                    }
                }
            }
            else if ("com.dalrinor.tompi.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.dalrinor.tompi.extra.KEY");
                if (key == null || key.length() == 0)
                    return;

                if (isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                        stopSelf();
                    }
                }
            }
        }
    }

    /**
     * Returns false when there is no map, the url is empty, caching is not allowed or the record
     * is not downloaded. An empty path returns true with no change, and a missing file only resets
     * the record to unpinned and READY. Otherwise the file is deleted in the background and true
     * is returned before the result is known, with DELETED or ERROR following.
     */
    public final boolean deleteCached(String url)
    {
        if (cacheMap == null || url == null || url.length() == 0 || !CachePrefs.isAllowed())
            return false;

        if (!cacheMap.isDownloaded(url))
            return false;

        final String filePath = cacheMap.getFilePath(url);
        if (filePath == null || filePath.length() == 0)
            return true;

        File file = new File(filePath);
        if (!file.exists())
        {
            cacheMap.setPinned(url, false);
            cacheMap.setState(url, CacheItem.CacheState.READY);
            return true;
        }

        // The callback is keyed by the url, and updates the map that holds the record, even when
        // the service has moved to another map or been destroyed by then.
        final AudioCacheMap map = cacheMap;
        new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
        {
            @Override
            public final void onResult(boolean success)
            {
                if (success)
                {
                    map.setPinned(url, false);
                    map.setState(url, CacheItem.CacheState.READY);
                    broadcastDeleted(url, filePath);
                }
                else
                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
            }
        }).execute(filePath);

        return true;
    }

    // SERVICE

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder around this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must come before anything that broadcasts or registers a receiver.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Static, so the audio directory under the app's cache dir is shared by every
        // AudioCacheMap in the process. download creates it with mkdirs before use.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();

        // Channels exist from Android O on. The id must match the builder's "audio_cache", or
        // notifications posted with it are not shown on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);

            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            // Low importance with no lights, vibration or badge, and hidden on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);

        }

        // The field initializer normally supplies the map. It is replaced only when it is null or
        // the shared EMPTY_MAP.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
            cacheMap = new AudioCacheMap(mapListener);
        cacheMap.statusListener = statusListener;

        // Each receiver is registered once per instance, guarded by its null check, and onDestroy
        // unregisters and clears it.
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.dalrinor.tompi.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dalrinor.tompi.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dalrinor.tompi.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.dalrinor.tompi.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dalrinor.tompi.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.dalrinor.tompi.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dalrinor.tompi.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dalrinor.tompi.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Reset along with the registration, so a stale name cannot make a later reply
                // match.
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.dalrinor.tompi.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dalrinor.tompi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dalrinor.tompi.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dalrinor.tompi.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalrinor.tompi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dalrinor.tompi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dalrinor.tompi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first, so no reply can change the map or the counters while the
        // service is torn down.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile before the final save means a save still running for the same
            // name does not block that last save.
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Just in case we didn't save the most recent changes..
        saveIfChanged();

        // When the map is dirty, the final save has already registered it in the static registry
        // under currentFile, so it stays reachable by name after its listeners are detached and
        // the field is cleared.
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        // Only the default behaviour; the maps are not released on low memory.
        super.onLowMemory();
    }

    /**
     * Dispatches the actions of start intents. START does nothing here: download sends it only to
     * make the service started, so it keeps running after clients unbind. START_NOT_STICKY means
     * the service is not recreated for this start if the process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.dalrinor.tompi.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.dalrinor.tompi.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.dalrinor.tompi.extra.FILENAME");
            // Without a FILENAME the current file is used. If that is empty too, startSaver
            // receives an empty name and does nothing.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;

            // ONLY_IF_CHANGED makes the save depend on isDirty. Without it the current map is
            // saved even when nothing has changed.
            if (!intent.getBooleanExtra("com.dalrinor.tompi.extra.ONLY_IF_CHANGED", false) || isDirty())
            {
                saveCache(filename);
            }
        }
        else if (action.equals("com.dalrinor.tompi.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.dalrinor.tompi.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;

            // An empty name, or the name already loading, makes startLoader return without
            // starting.
            startLoader(filename);
        }
        else if (action.equals("com.dalrinor.tompi.AudioCache.action.SET_ITEM"))
        {
            // Nothing is done for this action
        }
        else if (action.equals("com.dalrinor.tompi.AudioCache.action.DOWNLOAD"))
        {
            String url = intent.getStringExtra("com.dalrinor.tompi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dalrinor.tompi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dalrinor.tompi.extra.AUTOPLAY", false);
            PendingIntent onReady = intent.getParcelableExtra("com.dalrinor.tompi.extra.AUTOPLAY_INTENT");
            // The result is discarded, so a refused request, such as one made while caching is not
            // allowed, has no visible effect.
            download(url, overwrite, autoplay, onReady);
        }
        else if (action.equals("com.dalrinor.tompi.AudioCache.action.DELETE"))
        {
            String url = intent.getStringExtra("com.dalrinor.tompi.extra.FROM_URI");
            deleteCached(url);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Keeps the default behaviour; removing the app's task does not stop the service here.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind, instead of onBind, when clients bind
        // again.
        return true;
    }
}
