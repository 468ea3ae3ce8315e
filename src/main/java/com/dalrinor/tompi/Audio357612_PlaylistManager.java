/*
 * Runs load, expand and save requests for a playlist, one at a time, on the IntentService worker
 * thread, choosing the work by the intent action. Each step records a PlaylistStatus in the status
 * field and in private shared preferences, so the static helpers can report progress from any
 * context. Results go out as local broadcasts carrying the filename, the playlist id or the status
 * name. A successful load or expansion replaces the static currentPlaylist, which callers read and
 * write through the static accessors. A cancel request is handled in onStartCommand on the main
 * thread, which flags it and cancels the active loader or expander while the worker is still using
 * them.
 */
package com.dalrinor.tompi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalrinor.tompi.Playlist.PlaylistExpander;
import com.dalrinor.tompi.Playlist.PlaylistLoader;
import com.dalrinor.tompi.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A limited-lifetime Service, which loads a playlist file in the background,
 * optionally expands the current playlist from resource arrays,
 * and saves a playlist in the background.
 * 
 * <p>
 * This class is also an holder for the Audio357612.PlaylistManager status and the reference
 * to the currently in-memory playlist.
 * </p>
 *
 */
public class Audio357612_PlaylistManager extends IntentService {
	/**
	 * Preferences file that holds only the STATUS key; readStatus and setStatus must use this same
	 * name.
	 */
	private static final String PREFS_NAME = "com.dalrinor.tompi.Audio357612.PlaylistManager";
    private static final String ACTION_PREFIX = "com.dalrinor.tompi.Audio357612.PlaylistManager.";
    private static final String BROADCAST_PREFIX = "com.dalrinor.tompi.Audio357612.PlaylistManager.broadcast.";
    private static final String EXTRA_PREFIX = "com.dalrinor.tompi.PlaylistManager.";

    /**
     * onHandleIntent picks its branch from these actions; ACTION_CANCEL does its work in
     * onStartCommand instead.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them, and every
     * one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * createLoadIntent stores 0 here, which turns off the freshness check in loadPlaylist; when
     * the extra is absent, onHandleIntent uses one day (86400000 ms).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String STATUS = "STATUS";

    /**
     * Static, so it outlives this service instance; ACTION_EXPAND and ACTION_SAVE both work on
     * whatever it holds.
     */
    private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand, on the main thread, marks the loader or expander cancelled
	 * while the worker thread is using it.
	 */
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistExpander expander = null;
	/**
	 * Set only in onStartCommand and never cleared in this class, so after a cancel every later
	 * load on this instance is reported as CANCELLED_LOADING.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the value persisted by setStatus; broadcastError and the not-loaded broadcast send
	 * this field's name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * True while a manager lives in this process; a stored status of work under way is stale
	 * without one.
	 */
	private static volatile boolean running;
	/**
	 * Assigned in onCreate; every broadcast goes through it.
	 */
	private LocalBroadcastManager localBroadcast;

    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * string supplied to the super constructor is used to give a name to the
     * IntentService's background thread.
     */
    public Audio357612_PlaylistManager() {
        super("Audio357612_PlaylistManager");
    }

    /**
     * With a max age of 0, a saved file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent i = new Intent(ACTION_LOAD, null, context, Audio357612_PlaylistManager.class);
    	i.putExtra(EXTRA_FILENAME, filename);
    	i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

    /**
     * Returns null on cancel, failure, stale data, a missing file or an I/O error. On cancel the
     * status set by the caller is left as it is; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	loader = new PlaylistLoader();
    	if (loader != null) {
	        try {
	        	// The time is taken before loading, so a slow load does not make the file look
	        	// older. For example, with maxAge 86400000 and a file saved two days earlier,
	        	// freshness is 172800000, so the result is STALE. A timestamp in the future gives
	        	// a negative freshness, which is also STALE.
	        	long now = System.currentTimeMillis();
	    		loader.load(this, filename);
	    		// A failure sets ERROR_LOADING, but a cancelled load returns without touching the
	    		// status.
	    		if (loader.isFailed())
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		if (loader.isCancelled() || loader.isFailed())
	    			return playlist;
	    		long freshness = now - loader.timestamp;
	    		if (maxAge > 0 && (freshness < 0 || freshness > maxAge)) {
	        		setStatus(PlaylistStatus.STALE);
	    			return null;
	    		}
				playlist = loader.getPlaylist(this);
	    		setStatus(PlaylistStatus.FRESH);
	    		// AudioService is told about the playlist before onHandleIntent stores it in
	    		// currentPlaylist.
	    		AudioService.onPlaylistLoaded(playlist);
	    	} catch (FileNotFoundException fnf) {
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
    	}
    	return playlist;
	}

	/**
	 * Gives UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for a stored
	 * name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS))
        	status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		// Work cut off when the process died is not under way any more.
		if (!running && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING
				|| status == PlaylistStatus.SAVING))
			status = PlaylistStatus.UNKNOWN;
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Wraps the playlist in a PlaylistLoader to write it. On success the status becomes SAVED and
	 * a saved broadcast carries the filename; on a null or empty argument, or on an IOException,
	 * the status becomes ERROR_SAVING and an error broadcast is sent.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
    		setStatus(PlaylistStatus.SAVED);
    		Intent bcast = new Intent();
    		bcast.setAction(BROADCAST_PLAYLIST_SAVED);
    		bcast.addCategory(Intent.CATEGORY_DEFAULT);
            bcast.putExtra(EXTRA_FILENAME, filename);
    		localBroadcast.sendBroadcast(bcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * The field is set before the preferences, and commit writes synchronously, so readStatus sees
	 * the new value as soon as this returns. The wait happens on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            Editor editor = settings.edit();
            if (editor != null) {
        		editor.putString(STATUS, status.name());
				editor.commit();
			}
        }
	}

	/**
	 * Sends the current status field, so callers must call setStatus before this. The filename and
	 * playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String pid) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	bcast.putExtra(EXTRA_FILENAME, filename);
        if (pid != null)
        	bcast.putExtra(EXTRA_PLAYLIST_ID, pid);
		localBroadcast.sendBroadcast(bcast);		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, so readStatus keeps reporting LOADING, EXPANDING or
		// SAVING while this instance lives.
		running = true;
		localBroadcast = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file write is not cut off; a load or
		// expansion that is running or pending is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = LoadState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		// From here on, readStatus treats a persisted LOADING, EXPANDING or SAVING status as
		// UNKNOWN.
		running = false;
		super.onDestroy();
	}

	/**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. 
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// The expander checked here can be left over from an earlier expansion handled by this
			// same instance.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {
	    		Intent bcast = new Intent();
	    		bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    		bcast.addCategory(Intent.CATEGORY_DEFAULT);
	            bcast.putExtra(EXTRA_STATUS, status.name());
	            bcast.putExtra(EXTRA_FILENAME, filename);
	    		localBroadcast.sendBroadcast(bcast);
			} else if (playlist != null) {
				Intent bcast = new Intent();
	    		bcast.setAction(BROADCAST_PLAYLIST_LOADED);
	    		bcast.addCategory(Intent.CATEGORY_DEFAULT);
	            // currentPlaylist is replaced before the broadcast is sent, so receivers that read
	            // it see the new playlist.
	            currentPlaylist  = playlist;
	            bcast.putExtra(EXTRA_FILENAME, filename);
	            bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    		localBroadcast.sendBroadcast(bcast);
	    	}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works on a snapshot, so a later setCurrentPlaylist does not change the playlist
			// being expanded.
			Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String pid = playlistToExpand != null ? playlistToExpand.id : null;
			// All four array ids have to be supplied. An absent extra reads as 0, which is not a
			// valid resource id, so getStringArray fails on it.
			int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a filename other than the empty string.
            boolean saveSpecified = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist newPlaylist = null;
			// A cancel that arrived before this point skips the expansion entirely.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand != null ? playlistToExpand.id : null);
				return;
			} else if (playlistToExpand != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
					if (expander != null) {
						String files[] = res.getStringArray(filesId);
						String titles[] = res.getStringArray(titlesId);
						String descriptions[] = res.getStringArray(descriptionsId);
						String trackTypes[] = res.getStringArray(trackTypesId);
						// The new playlist keeps the old one's title, author, description and
						// image along with its id and name.
						expander.title = playlistToExpand.title;
						expander.author = playlistToExpand.author;
						expander.description = playlistToExpand.description;
						expander.image = playlistToExpand.image;
						newPlaylist = expander.addItems(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel during addItems or build is checked first, so a cancelled expansion is
			// never stored even if it produced a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pid);
			} else if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
	        	// Receives the expanded playlist, and is called before currentPlaylist is
	        	// swapped.
	        	AudioService.onPlaylistExpanded(newPlaylist);
				if (newPlaylist != null) {
		    		Intent bcast = new Intent();
		    		bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    		bcast.addCategory(Intent.CATEGORY_DEFAULT);
			    	currentPlaylist = newPlaylist;
			    	bcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		    		localBroadcast.sendBroadcast(bcast);
		    	}
		    	// The save runs on the same thread after the swap, so the status goes from
		    	// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
		    	if (saveSpecified)
			    	savePlaylist(newPlaylist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, pid);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever the static currentPlaylist holds; when it is null, savePlaylist
			// reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
		    savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	    	return;
		} else if (ACTION_CANCEL.equals(action)) {
			// The cancel work was already done in onStartCommand; the queued copy of the intent
			// has nothing left to do.
			return;
		}
	}

	/**
	 * Handles the cancel action: sets the cancelled property, cancels any running
	 * load or expansion and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it can reach a loader or
		// expander that the worker is busy with. The intent is still passed to super, which queues
		// it for onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
