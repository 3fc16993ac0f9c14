/*
 * Holds one cached audio entry as public mutable fields whose defaults are no file, status NONE
 * and no resume position; Status maps each state to its localized status-line text.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.content.Context;

/**
 * One entry of the audio cache.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, READY, CANCELLED, ERROR;

        /** The status-line text, "" for NONE. */
        public String getLabel(Context context) {
            // NONE reaches the default branch, as would any status added without its own case, so
            // such a status shows as empty text.
            switch (this) {
                case QUEUED: return context.getString(R.string.status_queued);
                case DOWNLOADING: return context.getString(R.string.status_downloading);
                case DOWNLOADED: return context.getString(R.string.status_downloaded);
                case PLAYING: return context.getString(R.string.status_playing);
                case STREAMING: return context.getString(R.string.status_streaming);
                case PAUSED: return context.getString(R.string.status_paused);
                case STOPPED: return context.getString(R.string.status_stopped);
                case READY: return context.getString(R.string.status_ready);
                case CANCELLED: return context.getString(R.string.status_cancelled);
                case ERROR: return context.getString(R.string.status_error);
                default: return "";
            }
        }
    }

    /** A finished download lies at filePath. */
    public boolean downloaded;
    /** Absolute path of the cache file, "" when none. */
    public String filePath = "";
    public Status status = Status.NONE;
    /** Resume position in milliseconds, -1 when none. */
    public int cacheIndex = -1;

    /** A new entry with the defaults. */
    public static CacheItem get() {
        // Same as calling the constructor; each call returns a distinct item.
        return new CacheItem();
    }

    /**
     * Copies all four fields into a new item, so later changes to the copy's fields don't reach
     * the original; the path string is shared, which is harmless since String is immutable.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.filePath = filePath;
        item.status = status;
        item.cacheIndex = cacheIndex;
        return item;
    }
}
