package com.ralsator.sourateyasinwaqiaa;

import android.app.Activity;

/**
 * Stand-in for the ad service: this build has no ad network, so no ad is ever shown.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Nothing to release: no ad is loaded. */
    public static void onActivityStop(Activity activity) {
    }
}
