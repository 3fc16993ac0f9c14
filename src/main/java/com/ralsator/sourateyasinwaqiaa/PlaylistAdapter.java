/*
 * Binds a Playlist to RecyclerView rows, reading cache status and a saved time for each item from
 * an optional CacheHandle. Taps and long presses are forwarded with the row's position at event
 * time to two listeners supplied by the owner. setPlaylist and setCacheHandle swap their source
 * and rebind every row. A null playlist or handle is allowed and simply shows less.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item: its title, cache status and saved position; the current track is
 * marked. A tap opens the episode, a long press fills the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface RowClickListener extends ItemListeners.ItemClickListener {
    }

    public interface RowMenuListener extends ItemListeners.ItemContextListener {
    }

    /** Holds the three text views of a row. */
    public static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;
        final TextView time;

        RowHolder(View itemView) {
            super(itemView);
            // The row layout passed to the adapter must contain views with these three ids;
            // otherwise the fields are null and binding fails.
            title = (TextView) itemView.findViewById(R.id.row_title);
            status = (TextView) itemView.findViewById(R.id.row_status);
            time = (TextView) itemView.findViewById(R.id.row_time);
        }
    }

    private final Context context;
    private final RowClickListener clickListener;
    private final RowMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null, in which case the list is shown empty.
     */
    private Playlist playlist;
    /**
     * May be null, in which case rows show no status and no time.
     */
    private CacheHandle cacheHandle;

    PlaylistAdapter(Context context, RowClickListener clickListener, RowMenuListener menuListener,
                    Playlist playlist, CacheHandle cacheHandle, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheHandle = cacheHandle;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since any item or the current index may have changed.
        notifyDataSetChanged();
    }

    void setCacheHandle(CacheHandle cacheHandle) {
        this.cacheHandle = cacheHandle;
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView attaches the row itself.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, so it follows inserts and moves;
                // while the row is being removed it is RecyclerView.NO_POSITION (-1), and that
                // value is passed on as it is.
                clickListener.openEpisode(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                // Uses the same position lookup at the moment the context menu opens.
                menuListener.populateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Out-of-range positions leave the row's views as they were.
        if (item == null) {
            return;
        }
        // Falls back to the uri when the title is null or empty.
        holder.title.setText(item.title == null || item.title.isEmpty() ? item.uri : item.title);
        holder.status.setText(cacheHandle == null ? "" : cacheHandle.getStatus(item.uri).getLabel(context));
        // The cache index is formatted as milliseconds; 0 or less, including the -1 used when
        // there is no handle, leaves the time blank.
        int index = cacheHandle == null ? -1 : cacheHandle.getCacheIndex(item.uri);
        holder.time.setText(index > 0 ? FormatUtils.formatMilliseconds(index) : "");
        // Only the row at currentIndex is activated; with -1, no row is.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
