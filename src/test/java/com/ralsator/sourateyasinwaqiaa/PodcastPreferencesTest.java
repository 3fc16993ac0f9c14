/*
 * Checks that the play mode is STREAM before any choice, that choosing DOWNLOAD in the preference
 * screen stores it where getDefaultPlayMode reads it, and that the entry's summary follows the new
 * value.
 */
package com.ralsator.sourateyasinwaqiaa;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import android.support.v7.widget.Toolbar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void choosingDownloadStoresItAndShowsTheEntry() {
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));

        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Runs pending main-thread work so the preference fragment is attached and can be found by
        // its container id.
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Settings", toolbar.getTitle().toString());

        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", mode.getSummary().toString());

        // Sets the value in code rather than by clicking a list entry, so both the summary and the
        // stored mode are checked straight after.
        mode.setValue("DOWNLOAD");

        assertEquals("Download, then play", mode.getSummary().toString());
        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }
}
