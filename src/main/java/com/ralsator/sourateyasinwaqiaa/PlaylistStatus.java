/*
 * Values are grouped by task phase: loading, expanding feeds and saving, each with an in-progress
 * value and its outcomes.
 */
package com.ralsator.sourateyasinwaqiaa;

/**
 * Status of a playlist manager's task. The names are stored in the managers' preferences and
 * sent as the extra STATUS, so they must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
