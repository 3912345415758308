/*
 * Each row comes from the Playlist held here and is styled from the PlaybackListener, and either
 * may be null: a null playlist gives an empty list, a null listener gives rows with no status
 * text. setPlaylist and setPlaybackListener swap these sources and redraw all rows. Each
 * ViewHolder registers itself for taps and context menus and passes the row's position, read when
 * the event happens, to the two callbacks.
 */
package com.mivorio.dev459376.app967193;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The podcast list's rows: each episode's title, and its cache status or saved position from the
 * playback listener. A tap opens the episode; a long press builds its context menu.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {
    /**
     * Gets the adapter position read at tap time, so it follows moves made since the row was
     * bound.
     */
    public interface OnEpisodeClickListener {
        void openEpisode(int position);
    }

    public interface OnEpisodeContextMenuListener {
        void buildEpisodeContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnEpisodeClickListener clickListener;
    private final OnEpisodeContextMenuListener contextMenuListener;
    /**
     * Null means no rows: getItemCount returns 0 and getItem returns null.
     */
    private Playlist playlist;
    /**
     * Null leaves every row's status empty.
     */
    private PlaybackListener playbackListener;

    public EpisodeAdapter(Context context, OnEpisodeClickListener clickListener,
                          OnEpisodeContextMenuListener contextMenuListener, Playlist playlist,
                          PlaybackListener playbackListener) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.playbackListener = playbackListener;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws the whole list, since any row may now hold another episode.
        notifyDataSetChanged();
    }

    public void setPlaybackListener(PlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Playlist.getItem already returns null for an index out of range.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.episode_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Not null here, because position is below getItemCount, which comes from the same
        // playlist.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // Starts empty so a recycled row never keeps the previous episode's status.
        String status = "";
        if (playbackListener != null) {
            CacheItem.CacheStatus cacheStatus = playbackListener.getStatus(item.uri);
            int progress = playbackListener.getProgress(item.uri);
            // Any status other than NONE or READY wins over a saved position: an episode in such a
            // state with position 90 shows the status label, not the position.
            if (cacheStatus != CacheItem.CacheStatus.NONE && cacheStatus != CacheItem.CacheStatus.READY) {
                status = cacheStatus.getLabel(context);
            } else if (progress > 0) {
                status = context.getString(R.string.played_to, TimeFormatter.formatTime(progress));
            }
        }
        holder.status.setText(status);
    }

    /**
     * Not static, so it can reach the adapter's two listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.episode_title);
            status = (TextView) view.findViewById(R.id.episode_status);
            // Registered once per inflated view; recycled views keep these listeners.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.openEpisode(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.buildEpisodeContextMenu(menu, getAdapterPosition());
        }
    }
}
