/*
 * Runs on the IntentService's worker thread, one intent at a time. It parses the named app-private
 * cache file into a map, registers that map with AudioCacheService, and reports the outcome as a
 * local broadcast whose action ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one cache file from app storage and registers its map with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.ralsator.sourateyasinwaqiaa.extra.FILENAME";
    private static final String BROADCAST = "com.ralsator.sourateyasinwaqiaa.AudioCacheLoader.broadcast.";

    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String name = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try (InputStream in = openFileInput(name)) {
            AudioCacheMap map = AudioCacheMap.read(in);
            // If the service was destroyed while the file was being read, the map is dropped and
            // not registered.
            if (destroyed) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(name, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        // The action is the prefix plus the result, for example
        // "...AudioCacheLoader.broadcast.LOADED", so receivers filter on the outcome they want.
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, name);
        // The merge flag is copied only when the request carried it, so a receiver can tell
        // "absent" apart from false.
        if (intent.hasExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE)) {
            broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                    intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
