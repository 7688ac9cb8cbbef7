/*
 * Turns a Playlist into RecyclerView rows and row menus. The Playlist is the only data source:
 * getItem and getItemCount read it, stateOf reads its current index and state, and setPlaylist
 * swaps it and redraws every row. Each RowHolder wires its own row, sending taps to the click
 * listener and, on a long press, letting the menu listener fill the menu before addCacheItems
 * appends the cache actions.
 */
package com.studio.myappberkah;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a Playlist: title, description and, on the current track, whether it is playing or
 * paused. A tap goes to the click listener; a long press opens the row's context menu, which the
 * menu listener fills and to which a cacheable track gets the cache actions the screens handle
 * in onContextItemSelected (group = action, item id = row position).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /**
     * A handler tells the action apart only by group id, so a group that the menu listener adds
     * with one of these values would be read as that cache action.
     */
    static final int DOWNLOAD_AND_PLAY = 11;
    static final int DOWNLOAD = 12;
    static final int CANCEL_DOWNLOAD = 13;
    static final int PLAY = 14;
    static final int RESUME = 15;
    static final int PAUSE = 16;
    static final int STOP = 17;
    static final int RESET_PROGRESS = 18;
    static final int DELETE_CACHED_FILE = 19;

    /** The cache file both screens select with AudioCacheService.switchFile. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public interface ItemClickListener {
        void onItemClicked(int position);
    }

    public interface ContextMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * May be null; every reader checks for it and falls back to no rows, no item or Stopped.
     */
    private Playlist playlist;

    /**
     * The row layout must hold an ImageView row_state and TextViews row_title and row_description,
     * because RowHolder looks them up and casts them.
     */
    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Size, items and current index may all differ in the new list, so every row is rebound
        // rather than a single range.
        notifyDataSetChanged();
    }

    /**
     * Null when there is no list or no item at that position.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so onBindViewHolder is never reached without a list.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Blank text for a missing item keeps a recycled row from showing the previous track's
        // title.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");

        AudioService.PlayerState state = stateOf(position);
        // Preparing gets the playing icon too, so the row reacts as soon as a track is started.
        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
            holder.state.setImageResource(R.drawable.ic_row_playing);
            holder.state.setVisibility(View.VISIBLE);
        } else if (state == AudioService.PlayerState.Paused) {
            holder.state.setImageResource(R.drawable.ic_row_paused);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the icon's space, so titles stay aligned across rows.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The list's player state for its current track; Stopped for every other row.
     */
    private AudioService.PlayerState stateOf(int position) {
        // Only the current index carries the list's state: with state Paused and current index 3,
        // row 3 gets Paused and row 2 gets Stopped.
        if (playlist != null && playlist.isCurrentIndex(position)) {
            return playlist.state;
        }
        return AudioService.PlayerState.Stopped;
    }

    /**
     * The cache actions that apply to a downloadable track: what its record in the shared cache
     * map says (downloaded, being downloaded, a saved position) and whether it is playing.
     */
    private void addCacheItems(ContextMenu menu, int position, AudioItem item) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // Without a cache map the track is treated as an empty record.
        CacheItem cacheItem = map != null ? map.getItem(item.uri) : CacheItem.empty();
        AudioService.PlayerState state = stateOf(position);
        boolean playing = state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing;

        // A queued or running download offers only Cancel; Download and Download-and-play appear
        // only for a track not yet downloaded and only when the network check allows it.
        if (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
            menu.add(CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (!cacheItem.downloaded && NetworkUtils.isDownloadAllowed()) {
            menu.add(DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(DOWNLOAD, position, 0, R.string.audio_context_menu_download);
        }

        // Traced per state: Stopped gives Play; Paused gives Resume and Stop; Playing gives Pause
        // and Stop; Preparing gives Stop alone.
        if (state == AudioService.PlayerState.Paused) {
            menu.add(RESUME, position, 0, R.string.audio_context_menu_resume);
        } else if (!playing) {
            menu.add(PLAY, position, 0, R.string.audio_button_play);
        }
        if (state == AudioService.PlayerState.Playing) {
            menu.add(PAUSE, position, 0, R.string.audio_button_pause);
        }
        if (state != AudioService.PlayerState.Stopped) {
            menu.add(STOP, position, 0, R.string.audio_menu_stop);
        }

        // Reset applies to a saved position above zero or to a track that is active now.
        if (cacheItem.position > 0 || playing || state == AudioService.PlayerState.Paused) {
            menu.add(RESET_PROGRESS, position, 0, R.string.audio_context_menu_reset_progress);
        }
        // Delete depends only on the cached file, not on whether the track is playing.
        if (cacheItem.downloaded) {
            menu.add(DELETE_CACHED_FILE, position, 0, R.string.audio_context_menu_delete_cached_file);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final ImageView state;
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            state = (ImageView) row.findViewById(R.id.row_state);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's place at tap time, which can be
            // RecyclerView.NO_POSITION while an update is pending; the listener receives it as is.
            clickListener.onItemClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The listener's items come first, so the cache actions always follow them in the
            // menu.
            menuListener.onCreateRowContextMenu(menu, position);
            AudioItem item = getItem(position);
            // Live streams and tracks that cannot be cached get only the listener's items.
            if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                addCacheItems(menu, position, item);
            }
        }
    }
}
