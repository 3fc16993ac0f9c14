/*
 * Repeats a runnable on the main looper every 500 ms: start() posts tick once with that delay, and
 * tick runs the runnable and then reposts itself, while stop() removes the pending tick.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every 500 ms on the main thread between start() and stop().
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            runnable.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable runnable) {
        this.runnable = runnable;
    }

    void start() {
        // The running flag keeps a second start() from posting a second tick chain, which would
        // run the runnable twice per interval.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
