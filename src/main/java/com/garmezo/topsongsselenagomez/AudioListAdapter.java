/*
 * RecyclerView adapter that draws a Playlist's tracks and routes row taps and long presses to the
 * screen. Rows are inflated from the given layout id, and each row's listeners are set once, when
 * the row is created; they read the row's adapter position at the moment an event happens. The
 * long-press menu combines the screen's entries with track entries chosen by cache support and by
 * whether the row is the current track.
 */
package com.garmezo.topsongsselenagomez;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the given row layout: the title in android.R.id.text1 (bold for
 * the current track) and the description in android.R.id.text2. A tap and a long press (the
 * row's context menu) go to the screen's listeners with the row position; the context menu then
 * gets the cache and playback entries that every screen handles by group id.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the two text views once per row, so binding does not search the view tree.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(android.R.id.text1);
            description = row.findViewById(android.R.id.text2);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null, and then the list is empty. setPlaylist replaces it.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also moves the bold style to the new current track.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at this position, or null.
     */
    public Object getItem(int position) {
        // Returns Object, so callers cast it to AudioItem.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, RecyclerView adds the row itself, and parent only supplies the
        // layout params.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, so a row that was reused or moved since
                // binding reports where it is now. It is RecyclerView.NO_POSITION while the row's
                // change is pending.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                // The screen's own entries are added before the track entries.
                menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
                addTrackEntries(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    /**
     * Group 11 download and play, 12 download, 13 cancel and 19 delete for a file that can be
     * cached; 16 pause, 17 stop and 18 back to the start on the current row, 14 play on any other.
     * The item id is the position.
     */
    private void addTrackEntries(ContextMenu menu, int position) {
        AudioItem item = (AudioItem) getItem(position);
        // A position with no item, as when there is no playlist, adds no entries.
        if (item == null) {
            return;
        }
        // isCacheable is true only for URL sources, and STREAM is the only live source, so live
        // streams get no download entries.
        if (item.isCacheable() && !item.source.isLive()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
        // playlist is non-null here, because getItem returned an item.
        if (playlist.isCurrent(position)) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Binding is asked only for positions below getItemCount, which is 0 without a playlist,
        // so playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // NORMAL is set explicitly because a recycled row may still be bold from the track it
        // showed before.
        holder.title.setTypeface(null, playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }
}
