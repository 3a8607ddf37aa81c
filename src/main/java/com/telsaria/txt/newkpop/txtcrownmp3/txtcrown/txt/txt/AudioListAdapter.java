/*
 * Binds each track of a Playlist to a row inflated from the layout the caller passes in. Each row
 * gets the track's title and description, and the row at the playlist's current index gets the
 * theme's highlight colour. Taps and long presses go back to the owner through the two listener
 * interfaces as adapter positions, and the owner turns a position into a track with getItem.
 * setPlaylist replaces the whole list and rebinds every row. A null playlist shows no rows.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    /**
     * Called with the tapped row's adapter position, taken at tap time, so a row that moved since
     * it was bound still reports its current track.
     */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * The owner adds the menu entries for the long-pressed row's position; the chosen entry then
     * comes back through the window's context-menu handling.
     */
    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private Playlist playlist;
    private final int rowLayoutId;
    /**
     * Read once from the theme's colorControlHighlight in the constructor, so a theme change later
     * has no effect on an existing adapter.
     */
    private final int currentTrackColor;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
        currentTrackColor = ThemeUtils.getAttrColor(context, R.attr.colorControlHighlight);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row rather than a range, which also moves the highlight when the current
        // index changes along with the list.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Returns null without a playlist; otherwise returns whatever Playlist.getItem gives for
        // the position.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item shows empty text, so a recycled row never keeps an earlier track's title.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // Every bind sets the background, either highlight or transparent, so a recycled row does
        // not carry the highlight of the track it showed before. Rows exist only after
        // getItemCount returned more than 0, which needs a playlist.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ? currentTrackColor : Color.TRANSPARENT);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            itemView.setOnClickListener(this);
            // The long press opens the window's context menu, so the chosen item reaches the
            // activity's onContextItemSelected.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
