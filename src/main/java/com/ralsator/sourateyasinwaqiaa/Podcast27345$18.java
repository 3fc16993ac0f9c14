package com.ralsator.sourateyasinwaqiaa;

import android.widget.Toast;

final class Podcast27345$18
	implements Runnable {

Podcast27345$18(Podcast27345 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}

	final Podcast27345 podcast;
}
