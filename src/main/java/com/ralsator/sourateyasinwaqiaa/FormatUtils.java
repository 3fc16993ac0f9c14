/*
 * Static helpers that turn durations and byte counts into display text, with byte sizes formatted
 * by Android's Formatter and put into caller-supplied format strings.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for times and byte counts.
 */
public final class FormatUtils {
    private FormatUtils() {
    }

    /** "m:ss", or "h:mm:ss" from one hour; "0:00" for zero or less. */
    static String formatMilliseconds(int ms) {
        return formatSeconds(ms <= 0 ? 0 : ms / 1000);
    }

    static String formatSeconds(int s) {
        if (s <= 0) {
            return "0:00";
        }
        // E.g. 3725 s gives 1 hour, 2 minutes and 5 seconds and prints "1:02:05", while 65 s
        // prints "1:05".
        int hours = s / 3600;
        int minutes = (s / 60) % 60;
        int seconds = s % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * format needs two %s slots, filled with the done size and then the total size.
     */
    static String formatDownloadProgress(Context context, long doneBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, doneBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    static String formatDownloadSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** Kilobytes, clamped to int, for progress bars. */
    static int toProgressUnits(long bytes) {
        // E.g. 1536 bytes gives 1, and negative counts give 0.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, bytes / 1024));
    }
}
