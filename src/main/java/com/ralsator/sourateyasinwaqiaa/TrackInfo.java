/*
 * Plain holder for artist, album and year tags; each stays null until set.
 */
package com.ralsator.sourateyasinwaqiaa;

/**
 * Tags of a file.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
