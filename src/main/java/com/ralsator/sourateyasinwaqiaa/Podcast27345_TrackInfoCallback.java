/*
 * Takes looked-up TrackInfo for an item and fills the Podcast27345 track-info fields. Title and
 * description come from the item, artist, album and year come from the result or are blank when it
 * is null, and shoutcast is always blank. It then removes dialog 3 and shows dialog 2.
 */
package com.ralsator.sourateyasinwaqiaa;

final class Podcast27345_TrackInfoCallback
	implements TrackInfoCallback {

	Podcast27345_TrackInfoCallback(Podcast27345 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		Podcast27345.resetTrackInfo(podcast);
		podcast.trackInfoTitle = item.title;
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast27345.prepareTrackInfoFields(podcast);
		podcast.showingTrackInfo = true;
		// Unlike Podcast27345_ItemInfoRunnable, this calls hideTrackInfo after the fields are
		// prepared rather than before.
		Podcast27345.hideTrackInfo(podcast);
		podcast.showDialog(2);
	}

	final Podcast27345 podcast;
	final AudioItem item;
}
