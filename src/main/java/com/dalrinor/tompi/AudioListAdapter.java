/*
 * Binds a Playlist's entries to RecyclerView rows, labelling them with the player state held on
 * the playlist and the cache records of the attached AudioCacheService. setPlaylist and
 * setCacheService redraw every row. Taps and long presses report getAdapterPosition to the
 * screen's listeners. The long-press menu first receives the screen's own entries and then, only
 * when a cache service is attached, the player and cache entries from addStateEntries.
 */
package com.dalrinor.tompi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items as rows: title, description, the player's state on the current row
 * and the track's cache state. A tap and a long press are passed on to the screen with the row's
 * index; on a screen that keeps the download cache the long press menu then gets the player and
 * cache entries that fit the row.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onRowClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Inflated for every row; it must hold the three view ids that RowHolder looks up.
     */
    private final int rowLayout;
    private Playlist playlist;
    /**
     * Null until setCacheService is called. Until then rows show CacheItem.empty()'s state and
     * long presses add no state entries.
     */
    private AudioCacheService cacheService;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The rows show the records of the cache service that the screen is connected to.
     */
    public void setCacheService(AudioCacheService cacheService) {
        this.cacheService = cacheService;
        notifyDataSetChanged();
    }

    private boolean isCached(AudioItem item) {
        // Looked up by item.uri, which for a remote track equals its url.
        return cacheService != null && cacheService.isCached(item.uri);
    }

    private CacheItem getCacheItem(AudioItem item) {
        return cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty();
    }

    /**
     * Null when there is no row at the index.
     */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // playlist is not checked here: with no list getItemCount is 0, so no row is bound.
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        final String playerState = playlist.isCurrentIndex(position) ? playlist.playerState.name() : "";
        // A downloaded copy shows as such whatever the player has done with it since.
        final String cacheState = context.getResources().getStringArray(R.array.audio_cache_states)[
                (isCached(item) ? CacheItem.CacheState.DOWNLOADED : getCacheItem(item).state).ordinal()];
        // Example: Playing with an empty cache label shows "Playing", Paused with label X shows
        // "Paused · X", and a row that is not current shows only its cache label.
        holder.status.setText(playerState.isEmpty() || cacheState.isEmpty()
                ? playerState + cacheState : playerState + " · " + cacheState);
    }

    /**
     * Adds the entries that fit the row's state, under the group ids that the screens'
     * onContextItemSelected handles: 14 play, 16 pause, 17 stop, 18 reset position and, for a
     * track that can be downloaded, 11 download and play, 12 download, 13 cancel download or
     * 19 delete the download.
     */
    private void addStateEntries(ContextMenu menu, int index) {
        final AudioItem item = getItem(index);
        if (item == null) {
            return;
        }
        // The current row counts as active unless it is Stopped, so Preparing and Paused count
        // too: a paused current row offers play, stop and reset position.
        final boolean active = playlist.isCurrentIndex(index) && playlist.playerState != AudioService.PlaybackState.Stopped;
        if (active && playlist.playerState == AudioService.PlaybackState.Playing) {
            menu.add(16, index, 0, R.string.button_pause);
        } else {
            menu.add(14, index, 0, R.string.button_play);
        }
        if (active) {
            menu.add(17, index, 0, R.string.menu_stop);
            menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
        }
        // Only REMOTE tracks get download entries; the rest stop after the player entries.
        if (!item.isCacheable() || item.type.isLiveStream()) {
            return;
        }
        final CacheItem cached = getCacheItem(item);
        // A downloaded copy offers delete before the record's state is consulted, matching the
        // label in onBindViewHolder.
        if (isCached(item)) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        } else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        } else {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.audio_row_title);
            description = view.findViewById(R.id.audio_row_description);
            status = view.findViewById(R.id.audio_row_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed
            // or the data is changing, and it is passed on as it is.
            clickListener.onRowClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // The screen's entries go in first, so with the same order 0 they appear above the
            // state entries.
            menuListener.onCreateRowContextMenu(menu, getAdapterPosition());
            // Only the screens that keep the download cache handle the player and cache entries.
            if (cacheService != null) {
                addStateEntries(menu, getAdapterPosition());
            }
        }
    }
}
