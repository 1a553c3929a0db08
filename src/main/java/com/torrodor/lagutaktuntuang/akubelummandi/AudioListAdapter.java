/*
 * Binds a Playlist to a RecyclerView. The row count and contents come from the playlist each time
 * a row is bound, and the current row's marker reads the playlist's playerState, which
 * AudioService updates. The adapter only forwards taps and context menu requests, as adapter
 * positions, to the two listeners; either may be null.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per track of a playlist: a marker for the current track that follows the
 * playlist's player state, the title and the description. A tap reports the row to the
 * ItemClickListener; a long press opens the row's context menu, built by the ContextMenuListener,
 * whose selection reaches the activity's onContextItemSelected.
 */
class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /**
     * Told the position of a tapped row.
     */
    interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of the row at position.
     */
    interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Not final: setPlaylist swaps it and rebinds, and null shows an empty list.
     */
    private Playlist playlist;

    AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                     Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row may change with a new playlist, so all rows are rebound.
        notifyDataSetChanged();
    }

    /**
     * The track at position, null when there is none.
     */
    AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.getCount() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = null;
        String description = null;
        if (item != null) {
            // An untitled or empty-titled item shows its uri instead; a position with no item
            // clears both texts.
            title = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
            description = item.description;
        }
        holder.title.setText(title);
        holder.description.setText(description);
        // Only the row at the playlist's current index gets a marker, chosen by playerState. Every
        // other row is blanked, which matters because holders are reused.
        boolean current = (playlist != null) && (playlist.getCurrentIndex() == position);
        holder.marker.setText(current ? marker(playlist.playerState) : "");
    }

    private static String marker(AudioService.State state) {
        // Preparing, Playing and Paused each have their own symbol; Stopped falls to the default.
        switch (state) {
            case Preparing:
                return "\u2026";
            case Playing:
                return "\u25B6";
            case Paused:
                return "\u2016";
            default:
                return "\u2022";
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView marker;
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            // The row layout must contain row_marker, row_title and row_description; they are
            // looked up once per holder.
            marker = (TextView) view.findViewById(R.id.row_marker);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position in the adapter's latest data, not the
            // position it was bound with.
            if (clickListener != null)
                clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null)
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
