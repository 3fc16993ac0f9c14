/*
 * Hides any banner container and starts a requested activity at once; the other calls do nothing.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: this build has no ad network, so no ad is ever shown.
 */
public final class AdManager {
    private AdManager() {
    }

    /** No banner: the container stays empty and hidden. */
    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** No interstitial: the requested activity starts at once. */
    public static void showInterstitial(Activity activity, ActivityLaunchRequest request) {
        request.activity.startActivity(request.intent);
    }

    /** Nothing to pace: no interstitial is shown. */
    public static void resetInterstitial() {
    }

    /** Nothing to release: no ad is loaded. */
    public static void onActivityStop(Activity activity) {
    }
}
