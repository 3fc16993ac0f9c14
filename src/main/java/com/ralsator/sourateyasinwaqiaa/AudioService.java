package com.ralsator.sourateyasinwaqiaa;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays one playlist.
 */
public class AudioService extends Service {
    public enum State { Playing, Paused, Stopped, Preparing }

    /** The running player, if any; read from the managers' worker threads. */
    private static volatile AudioService instance;

    /** Id of the playlist a PLAY waits for, null when none. */
    private String awaitedPlaylistId;
    private Playlist playlist;

    /**
     * Called on a playlist manager's worker thread with the list it loaded (maybe null): a running
     * player waiting for that list takes it on the main thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(loaded);
                }
            });
        }
    }

    /** Called on a manager's worker thread before an expanded list replaces the old one. */
    static void onPlaylistExpanded(Playlist old) {
    }

    private void playlistArrived(Playlist loaded) {
        if (loaded.id != null && loaded.id.equals(awaitedPlaylistId)) {
            awaitedPlaylistId = null;
            playlist = loaded;
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
