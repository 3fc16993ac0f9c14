/*
 * Records one finished download in a named cache file, on the IntentService's worker thread. It
 * prefers the map already registered for that file, otherwise reads it from app storage or starts
 * an empty one. It then sets the entry's path, downloaded flag and DOWNLOADED status, writes the
 * whole map back, and broadcasts SAVED, CANCELLED or ERROR. While it works, the service runs in
 * the foreground with the shared cache notification.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the current one and writes that file
 * back. Started as a foreground service, so it shows its notification at once.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.ralsator.sourateyasinwaqiaa.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.ralsator.sourateyasinwaqiaa.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUTOPLAY = "com.ralsator.sourateyasinwaqiaa.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.ralsator.sourateyasinwaqiaa.extra.AUTOPLAY_INTENT";

    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super queues the intent, so the service is in the foreground while the file
        // is updated.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action only takes the service out of the foreground again.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            stopForeground(true);
            return;
        }
        String file = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String result = "ERROR";
        try {
            // A registered map is changed in place, so its users see the new entry without
            // reloading the file.
            AudioCacheMap map = AudioCacheService.getMap(file);
            if (map == null) {
                try (InputStream in = openFileInput(file)) {
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    // A file that does not exist yet is started as an empty map, so the first
                    // download for a file still gets recorded.
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // setPath creates the entry when it is missing; the flag and the status then update
            // that same entry.
            map.setPath(key, path);
            map.setFlag(key, true);
            // Notifies the map's status listener, if one is set.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(file, Context.MODE_PRIVATE)) {
                map.write(out);
            }
            // CANCELLED means the file was written, but the service was being destroyed by then.
            result = destroyed ? "CANCELLED" : "SAVED";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        stopForeground(true);
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The key is always sent; the path and autoplay data are added only on SAVED.
        broadcast.putExtra(AudioCacheService.EXTRA_KEY, key);
        if ("SAVED".equals(result)) {
            broadcast.putExtra(AudioCacheService.EXTRA_PATH, path);
            // Autoplay defaults to false when the request did not carry it.
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            if (intent.hasExtra(EXTRA_AUTOPLAY_INTENT)) {
                broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (android.os.Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
