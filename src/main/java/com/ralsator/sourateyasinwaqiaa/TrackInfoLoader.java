/*
 * Base for background tag loaders. A subclass stores its result in doInBackground and sends it in
 * deliver(), which onPostExecute calls on the main thread unless the task was cancelled or has no
 * listener.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks: the result reaches the listener on the main thread, once, and not
 * after the task was cancelled.
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, Void> {
    /** Each caller overrides the callback it needs. */
    public interface Listener {
        default void onTrackInfoLoaded(StreamInfo info) {
        }

        /**
         * A listener that overrides only onTrackInfoLoaded receives the empty StreamInfo when a
         * tag loader reports.
         */
        default void onTrackInfo(String title, String album, String artist, String year) {
            onTrackInfoLoaded(StreamInfo.empty());
        }
    }

    protected final Listener listener;

    TrackInfoLoader(Listener listener) {
        this.listener = listener;
    }

    /** Calls the listener with the loaded info; runs on the main thread. */
    protected abstract void deliver();

    @Override
    protected void onPostExecute(Void unused) {
        if (!isCancelled() && listener != null) {
            deliver();
        }
    }
}
