/*
 * Binder that AudioCacheService hands out to clients; it adds nothing to ServiceBinder.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.app.Service;

/**
 * Binder of AudioCacheService; its clients cast it to ServiceBinder.
 */
public class AudioCacheServiceBinder<T extends Service> extends ServiceBinder<T> {
    public AudioCacheServiceBinder(T service) {
        super(service);
    }
}
