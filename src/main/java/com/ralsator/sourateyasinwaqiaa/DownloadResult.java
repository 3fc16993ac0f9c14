package com.ralsator.sourateyasinwaqiaa;

/**
 * The result of a download.
 */
public class DownloadResult {
}
