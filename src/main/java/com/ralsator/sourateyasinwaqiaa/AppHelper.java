/*
 * Looks up the app's label and the labels of its screens. Screens are indexed by their position in
 * the activity_000_classes string array, and an index is turned into a label through the
 * PackageManager.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Names of the app and of its screens.
 */
public final class AppHelper {
    private AppHelper() {
    }

    /** Index of the context's class in activity_000_classes, -1 when absent. */
    static int getAppNameIndex(Context context) {
        return getActivityIndex(context, context.getClass().getName());
    }

    /** The application's label; the index does not change it. */
    static String getAppName(Context context, int appNameIndex) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** Index of className in activity_000_classes, -1 when absent. */
    static int getActivityIndex(Context context, String className) {
        // A linear search over the array; a class that appears twice gives its first index.
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }

    /** Label of the activity at index of activity_000_classes, "" when out of range. */
    static String getActivityLabel(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // Guards against -1 from getActivityIndex as well as any index past the end.
        if (index < 0 || index >= classes.length) {
            return "";
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            return packageManager.getActivityInfo(new ComponentName(context, classes[index]), 0)
                    .loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // A class name in the array that the manifest does not declare also gives "".
            return "";
        }
    }
}
