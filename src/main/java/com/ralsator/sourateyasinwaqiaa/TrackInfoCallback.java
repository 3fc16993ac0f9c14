/*
 * Single-method callback that hands over a TrackInfo of file tags.
 */
package com.ralsator.sourateyasinwaqiaa;

/**
 * Receives the tags of a file.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
