package com.ralsator.sourateyasinwaqiaa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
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
    private static Application app;
    private static final Map<Class<?>, Service> running = new HashMap<>();
    private static int startId;

    private Services() {
    }

    private static void reset() {
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            running.clear();
            try {
                // The support library keeps one LocalBroadcastManager per process; a new test
                // starts with a new one, as a new process would.
                java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The running instance of the service, created (and made bindable) when missing. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T get(Class<T> type) {
        reset();
        Service service = running.get(type);
        if (service == null || shadowOf(service).isStoppedBySelf()) {
            service = Robolectric.buildService(type, new Intent(app, type)).create().get();
            running.put(type, service);
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, type), service.onBind(new Intent(app, type)));
        }
        return (T) service;
    }

    /** Hands every intent started so far to its service. */
    @SuppressWarnings("unchecked")
    static void pump() {
        reset();
        Intent intent;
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
