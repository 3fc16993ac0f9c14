/*
 * Passes a finished download straight to Podcast27345.showTrackInfo, together with the item it was
 * started for. The error path only stores a message and shows nothing to the user.
 */
package com.ralsator.sourateyasinwaqiaa;

final class Podcast27345_TrackInfoDownloadListener
	implements Downloader.DownloadListener {

	/**
	 * On success this shows track info. On error, only codes -3 and -1 keep the message in
	 * lastBadHtml, and other errors are dropped.
	 */
	Podcast27345_TrackInfoDownloadListener(Podcast27345 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		Podcast27345.showTrackInfo(podcast, item, result);
	}

	@Override
	public final void onDownloadError(String errMsg, int errCode) {
		if (errCode == -3 || errCode == -1)
			podcast.lastBadHtml = errMsg;
	}

	final Podcast27345 podcast;
	final AudioItem item;
}
