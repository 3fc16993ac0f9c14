/*
 * Keeps only a weak reference, so holding the binder does not stop the service object from being
 * garbage collected; serviceRef.get() can return null.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service; they reach the service through serviceRef.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
