/*
 * Hosts the preferences fragment in a screen with a toolbar whose home button closes it, and tells
 * AdManager each time the screen stops. getDefaultPlayMode reads the play mode that the fragment
 * stores in the default shared preferences.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Gets the stored default PlaybackMode from the application's SharedPreferences.
     * @param context The context whose SharedPreferences the stored value will be read from. This is
     *                usually an Activity or Service.
     * @return This returns the stored default PlaybackMode.
     * @see android.content.SharedPreferences
     */
    public static PlaybackMode getDefaultPlayMode(Context context) {
        // STREAM is used when no preferences exist or the key is absent; valueOf throws for a
        // stored string that is not a PlaybackMode name, so the list values must be enum names.
        PlaybackMode playbackMode = PlaybackMode.STREAM;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs != null) {
            playbackMode = PlaybackMode.valueOf(
                    prefs.getString(
                            "DEFAULT_PLAY_MODE",
                            PlaybackMode.STREAM.name()
                    )
            );
        }

        return playbackMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.podcast_preferences_layout);

        // replace, not add, so the container holds one fragment even when the activity is
        // recreated.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
                new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar only if the layout has one; the action bar setup
        // below runs either way.
        if (toolbar != null) {
            this.setSupportActionBar(toolbar);
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled( true );
            ab.setTitle( R.string.options_menu_preferences );
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // Home closes this screen rather than navigating up; the item is still passed to
            // super.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Called on every stop, including when the user leaves with the home button.
        AdManager.onActivityStop(this);
    }
}
