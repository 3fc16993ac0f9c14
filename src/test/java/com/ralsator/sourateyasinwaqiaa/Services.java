/*
 * A static registry of running services, keyed by class and shared across all calls in a test.
 * Every entry point first calls reset, which clears the registry and the app's static state when
 * Robolectric hands out a new application, that is, when a new test starts. get creates a service
 * once and registers its binder for the intents the app binds with. pump then drains the intents
 * started so far and passes each to that service's onStartCommand.
 */
package com.ralsator.sourateyasinwaqiaa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper standing in for the system's service manager: Robolectric only records the
 * services that the app starts, so this creates each one once and hands it its intents, and
 * binds clients to the services they ask for.
 */
final class Services {
    /**
     * The application last seen; a different instance means a new test has begun.
     */
    private static Application app;
    private static final Map<Class<?>, Service> running = new HashMap<>();
    /**
     * Not cleared by reset, so start ids keep rising across tests in the same run.
     */
    private static int startId;

    private Services() {
    }

    private static void reset() {
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            running.clear();
            try {
                // Each test starts as a new process would: the support library's one
                // LocalBroadcastManager, the registered cache maps and the managers' lists go.
                java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // Clears the registered map for each cache file name used by the app.
            for (String name : new String[] {"audio_cache.dat", "Podcast27344_cache.dat", "Podcast27345_cache.dat"}) {
                AudioCacheService.registerMap(name, null);
            }
            Podcast27345_PlaylistManager.setLoadedPlaylist(null);
            Podcast27344_PlaylistManager.setCurrentPlaylist(null);
        }
    }

    /** The running instance of the service, created (and made bindable) when missing. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T get(Class<T> type) {
        reset();
        Service service = running.get(type);
        // A service that stopped itself is created again, so a later start or bind reaches a live
        // instance.
        if (service == null || shadowOf(service).isStoppedBySelf()) {
            // create runs only onCreate; intents reach the service later through pump.
            service = Robolectric.buildService(type, new Intent(app, type)).create().get();
            running.put(type, service);
            // Binds match the intent's action too: the app binds with none or with START.
            IBinder binder = service.onBind(new Intent(app, type));
            // All three intents map to the same binder, so a bind succeeds whichever of these
            // actions it carries.
            for (String action : new String[] {null, "com.ralsator.sourateyasinwaqiaa.audio.action.START",
                    "com.ralsator.sourateyasinwaqiaa.AudioCache.action.START"}) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(action, null, app, type), new ComponentName(app, type), binder);
            }
        }
        return (T) service;
    }

    /** Hands every intent started so far to its service. */
    @SuppressWarnings("unchecked")
    static void pump() {
        reset();
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop ends once all queued
        // starts are handed over.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getAction() == null && intent.getExtras() == null) {
                continue; // Robolectric lists bindService(BIND_AUTO_CREATE) among started services
            }
            try {
                Class<? extends Service> type = (Class<? extends Service>)
                        Class.forName(intent.getComponent().getClassName());
                get(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }
}
