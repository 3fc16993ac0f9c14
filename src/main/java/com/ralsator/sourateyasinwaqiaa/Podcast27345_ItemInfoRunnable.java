/*
 * Fills the Podcast27345 track-info fields from the item alone, keeping its title and description
 * and blanking artist, album, year and shoutcast, then replaces dialog 3 with dialog 2. The fields
 * are set before prepareTrackInfoFields runs so that it works on the new values.
 */
package com.ralsator.sourateyasinwaqiaa;

final class Podcast27345_ItemInfoRunnable
	implements Runnable {

	Podcast27345_ItemInfoRunnable(Podcast27345 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast27345.resetTrackInfo(podcast);
		Podcast27345.hideTrackInfo(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast27345.prepareTrackInfoFields(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

	final Podcast27345 podcast;
	final AudioItem item;
}
