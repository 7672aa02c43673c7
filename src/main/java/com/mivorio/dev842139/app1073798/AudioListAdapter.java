package com.mivorio.dev842139.app1073798;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.LayoutRes;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title, description, and a status line with the current track's
 * playing or paused state and the track's download state. A click plays the row; a long press
 * opens its context menu, whose items carry the row position as item id and the action as group
 * id, so the activity's onContextItemSelected decodes them.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClicked(int position);
    }

    /**
     * Adds the screen's own entries after the adapter's playback and download entries.
     */
    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener contextMenuListener, Playlist playlist, @LayoutRes int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Redraws the rows when the cache service tells of a track's new download state, or that its
     * cache file has loaded.
     */
    private final BroadcastReceiver cacheStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1073798.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.mivorio.dev842139.app1073798.AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheStatusReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheStatusReceiver);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null for a position the playlist does not hold.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        String status = item != null ? getStatusText(position, item) : "";
        holder.status.setText(status);
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The download state kept in the shared cache file's map; an empty item when there is none.
     */
    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        return cache != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    private static boolean isDownloaded(CacheItem cacheItem) {
        return cacheItem.pinned || cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED;
    }

    private static boolean isDownloading(CacheItem cacheItem) {
        return cacheItem.status == CacheItem.CacheItemStatus.QUEUED || cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADING;
    }

    /**
     * The playlist's playback state when the row is its current track, otherwise null.
     */
    private AudioService.PlaybackState getPlaybackState(int position) {
        return playlist != null && playlist.isCurrentIndex(position) ? playlist.playbackState : null;
    }

    private String getStatusText(int position, AudioItem item) {
        String text = "";
        AudioService.PlaybackState state = getPlaybackState(position);
        if (state == AudioService.PlaybackState.Playing) {
            text = context.getString(R.string.row_status_playing);
        } else if (state == AudioService.PlaybackState.Paused) {
            text = context.getString(R.string.row_status_paused);
        }
        CacheItem cacheItem = getCacheItem(item);
        String download = "";
        if (isDownloaded(cacheItem)) {
            download = context.getString(R.string.row_status_downloaded);
        } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADING) {
            download = context.getString(R.string.row_status_downloading);
        } else if (cacheItem.status == CacheItem.CacheItemStatus.QUEUED) {
            download = context.getString(R.string.row_status_queued);
        }
        if (text.length() > 0 && download.length() > 0) {
            text = text + ", ";
        }
        return text + download;
    }

    /**
     * Only the entries that fit the row: play unless it is the current track while playing;
     * pause while it plays; stop and restart while it plays or is paused; download for a
     * downloadable file not yet held; cancel while queued or downloading; delete once downloaded.
     */
    private void addTrackEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        AudioService.PlaybackState state = getPlaybackState(position);
        boolean playing = state == AudioService.PlaybackState.Playing;
        boolean paused = state == AudioService.PlaybackState.Paused;
        if (!playing) {
            menu.add(14, position, Menu.NONE, R.string.menu_play);
        }
        if (playing) {
            menu.add(16, position, Menu.NONE, R.string.menu_pause);
        }
        if (playing || paused) {
            menu.add(17, position, Menu.NONE, R.string.menu_stop);
            menu.add(18, position, Menu.NONE, R.string.menu_restart);
        }
        CacheItem cacheItem = getCacheItem(item);
        boolean downloaded = isDownloaded(cacheItem);
        boolean downloading = isDownloading(cacheItem);
        if (item.isDownloadable() && !item.playerType.isStream() && !downloaded && !downloading) {
            menu.add(11, position, Menu.NONE, R.string.menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.menu_download);
        }
        if (downloading) {
            menu.add(13, position, Menu.NONE, R.string.menu_cancel_download);
        }
        if (downloaded) {
            menu.add(19, position, Menu.NONE, R.string.menu_delete_download);
        }
    }

    /**
     * The row's long press opens its context menu in the activity's window, so a chosen item goes
     * to the activity's onContextItemSelected.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        TrackViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            status = row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            // Also makes the row long-clickable.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onTrackClicked(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            addTrackEntries(menu, position);
            if (contextMenuListener != null) {
                contextMenuListener.onCreateTrackContextMenu(menu, position);
            }
        }
    }
}
