/*
 * Shows a Playlist in a RecyclerView and hands a row's tap and context-menu creation back to the
 * owner through two callback interfaces, each given the row's adapter position. The adapter keeps
 * no copy of the tracks, so every count, bind and getItem reads the current Playlist object.
 * setPlaylist replaces that object and redraws every row. A null playlist counts as zero rows.
 */
package com.Jalbetro.bestsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist, each from the given layout with TextViews title and description. A tap
 * plays the row's track, a long press opens its context menu; the current track's row is
 * activated.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Gets the adapter position of the tapped row, read when the tap happens rather than when the
     * row was bound.
     */
    public interface ItemClickListener {
        void playTrackAt(int position);
    }

    /**
     * Fills the menu the framework is building for a long-pressed row at the given adapter
     * position.
     */
    public interface ContextMenuListener {
        void buildContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int layoutRes;
    /**
     * May be null until setPlaylist is called. It is not final because setPlaylist swaps it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener menuListener, Playlist playlist, int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    /**
     * notifyDataSetChanged rebinds every row, because nothing here compares the old list with the
     * new one.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when no playlist is set. Otherwise the result is whatever Playlist.getItem returns for
     * that position.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is 0, so the RecyclerView binds no rows and onBindViewHolder
        // never reads a null playlist.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row's layout parameters come from it. attachToRoot is false
        // because the RecyclerView adds the row itself.
        return new RowHolder(inflater.inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set on every bind, to false as well as true, because a recycled holder would otherwise
        // keep the highlight of the row it showed before.
        holder.itemView.setActivated(playlist.getCurrentIndex() == position);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        /**
         * The listeners are set once per holder, not on each bind. The position is looked up only
         * when an event arrives.
         */
        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while the row is being removed;
            // the listener receives that value as it is.
            clickListener.playTrackAt(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.buildContextMenu(menu, getAdapterPosition());
        }
    }
}
