/*
 * Groups the two callback interfaces of a playlist row, one for taps and one for filling its
 * context menu; the holder class itself cannot be instantiated.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.view.ContextMenu;

/**
 * The two callbacks of a playlist row.
 */
public final class ItemListeners {
    private ItemListeners() {
    }

    /** A row was tapped; positions below 0 are ignored. */
    public interface ItemClickListener {
        void openEpisode(int position);
    }

    /** Fills a row's context menu: group id = action, item id = position. */
    public interface ItemContextListener {
        void populateContextMenu(ContextMenu menu, int position);
    }
}
