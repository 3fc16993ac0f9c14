/*
 * Read-only lookups into the audio cache by uri, plus the listener type that receives each entry's
 * status changes.
 */
package com.ralsator.sourateyasinwaqiaa;

/**
 * Read view of the audio cache.
 */
public interface CacheHandle {
    /** Told of every status change of a cache entry. */
    interface CacheStatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    /** Resume position in milliseconds, -1 when none. */
    int getCacheIndex(String uri);

    /** NONE when the uri is unknown. */
    CacheItem.Status getStatus(String uri);
}
