/*
 * Callbacks for the end of a download: a result on success, or a message and code on failure.
 */
package com.ralsator.sourateyasinwaqiaa;

/**
 * Holder of the download listener.
 */
public interface Downloader {
    interface DownloadListener {
        void onDownloaded(DownloadResult result);

        void onDownloadError(String errMsg, int errCode);
    }
}
