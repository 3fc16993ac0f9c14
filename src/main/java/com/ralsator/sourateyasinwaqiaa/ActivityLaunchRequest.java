/*
 * Pairs an activity with the intent it should start, so both can be passed around as one value.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.app.Activity;
import android.content.Intent;

/**
 * An activity to start from another one.
 */
public class ActivityLaunchRequest {
    public final Activity activity;
    public final Intent intent;

    public ActivityLaunchRequest(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }
}
