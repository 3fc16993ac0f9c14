/*
 * Tries each pattern in order with a new strict US-locale SimpleDateFormat, and returns the date
 * from the first pattern that consumes the whole trimmed text; empty or unmatched text gives null.
 */
package com.ralsator.sourateyasinwaqiaa;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads feed dates: RFC 822 (with or without weekday, zone name or offset) and ISO 8601.
 */
public final class DateParser {
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm zzz",
            "EEE, d MMM yyyy HH:mm:ss",
            "d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss",
            "EEE, d MMM yyyy",
            "d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /** The date, or null for null or text that no pattern reads whole. */
    static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict mode rejects out-of-range fields such as day 32 instead of rolling them into
            // the next month.
            format.setLenient(false);
            // Patterns with no zone field read the time as UTC rather than the device zone, so a
            // bare yyyy-MM-dd value lands at midnight UTC.
            if (!pattern.contains("z") && !pattern.contains("Z") && !pattern.contains("X")) {
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            // The end check stops a short pattern from accepting a prefix: "d MMM yyyy" can parse
            // the front of a text that carries a time, but leaves the index short of its end.
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
