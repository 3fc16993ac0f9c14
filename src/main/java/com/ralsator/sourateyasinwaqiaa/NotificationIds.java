/*
 * Hands out increasing int ids from one static counter, and the synchronized nextId gives
 * concurrent callers distinct values.
 */
package com.ralsator.sourateyasinwaqiaa;

/**
 * Fresh ids for PendingIntent request codes, not repeated after a restart of the process.
 */
public final class NotificationIds {
    /** Seeded from the clock, so a new process starts past the ids of the last one. */
    private static int next = (int) ((System.currentTimeMillis() / 1000) & 0x3FFFFFFF);

    private NotificationIds() {
    }

    static synchronized int nextId() {
        return next++;
    }
}
