/*
 * Writes the map AudioCacheService has registered under a file name to that app-private file, on
 * the IntentService's worker thread, then reports SAVED, CANCELLED or ERROR as a local broadcast.
 * While it works, the service runs in the foreground with the shared cache notification.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under a file name to that file in app storage. Started as a
 * foreground service, so it shows its notification at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.ralsator.sourateyasinwaqiaa.extra.FILENAME";
    private static final String BROADCAST = "com.ralsator.sourateyasinwaqiaa.AudioCacheSaver.broadcast.";

    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache services, on the channel AudioCacheService creates. */
    static android.app.Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super queues the intent, so the service is in the foreground before the work
        // starts.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent == null ? null : intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(name);
        // Stays ERROR when the intent has no name or no map is registered under it; nothing is
        // written then.
        String result = "ERROR";
        if (map != null) {
            try (OutputStream out = openFileOutput(name, Context.MODE_PRIVATE)) {
                map.write(out);
                // CANCELLED still means the file was written, but the service was being destroyed
                // by the time the write finished.
                result = destroyed ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // Removes the notification after every intent, whatever the result.
        stopForeground(true);
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
