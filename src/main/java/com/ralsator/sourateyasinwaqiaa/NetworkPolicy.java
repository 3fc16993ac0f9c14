/*
 * Answers whether a download may start by checking only that shared external storage is in the
 * MEDIA_MOUNTED state, so read-only or absent storage gives false.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.os.Environment;

/**
 * When downloads may run.
 */
public final class NetworkPolicy {
    private NetworkPolicy() {
    }

    /** Downloads need external storage mounted read-write; no other policy in this build. */
    static boolean isDownloadAllowed() {
        return isExternalStorageAvailable();
    }

    static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
