/*
 * Removes dialog 3 from Podcast27345 and shows a long unable_to_get_track_info toast; because it
 * touches the UI, it must run on the main thread.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.widget.Toast;

final class Podcast27345_TrackInfoErrorRunnable
	implements Runnable {

	Podcast27345_TrackInfoErrorRunnable(Podcast27345 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Podcast27345 podcast;
}
