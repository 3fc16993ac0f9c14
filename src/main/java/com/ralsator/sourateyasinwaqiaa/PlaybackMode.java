/*
 * Picks one of two ways to play a remote track.
 */
package com.ralsator.sourateyasinwaqiaa;

/**
 * How the episode screens play a remote track: STREAM plays it from the network, DOWNLOAD
 * fetches it into the audio cache first and then plays the downloaded file.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
