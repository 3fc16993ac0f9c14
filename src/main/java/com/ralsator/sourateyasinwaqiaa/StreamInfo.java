/*
 * Holds the listener counts, bitrate and title read from a server status page. parse() strips
 * markup from the body and fills a new instance from its comma-separated fields, or returns the
 * one shared empty() instance when the body does not fit.
 */
package com.ralsator.sourateyasinwaqiaa;

/**
 * Status of a SHOUTcast server.
 */
public class StreamInfo {
    /**
     * Returned by every empty() call and every failed parse(); all its numbers are 0, so it reads
     * as offline.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    /** 0 offline, other online. */
    public int onlineStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String streamTitle = "";

    static StreamInfo empty() {
        return EMPTY;
    }

    /** The current song title, "" when none. */
    String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Reads the body of a SHOUTcast v1 status page, "current,status,peak,max,unique,bitrate,title"
     * (the title may hold commas); empty() when it is not one.
     */
    static StreamInfo parse(String body) {
        String text = body.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas in the title: "3,1,10,50,7,128,A, B" gives seven fields, the
        // last "A, B". An empty body gives one field and so EMPTY.
        String[] fields = text.split(",", 7);
        if (fields.length < 6) {
            return EMPTY;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.onlineStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        info.streamTitle = fields.length > 6 ? fields[6].trim() : "";
        return info;
    }
}
