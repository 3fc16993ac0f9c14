/*
 * Shows the preference screen from XML and keeps each list preference's summary set to its chosen
 * entry. The change listener is registered in onResume and removed in onPause, so it only runs
 * while the fragment is visible; onResume refreshes the play mode summary to cover changes made
 * while paused.
 */
package com.ralsator.sourateyasinwaqiaa;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Looked up in onCreatePreferences and used in onResume to set the summary.
     */
    private ListPreference playModePreference;

    /**
     * Inflates the preference screen of this fragment and looks up the default play mode
     * preference.
     */
    @Override
    public void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        playModePreference =
                (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // Removed here to match the registration in onResume, so that no callbacks arrive
            // while paused.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on onCreatePreferences having set playModePreference, and throws if that lookup found nothing.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // Registered after the summary is set, so later changes update it through
            // onSharedPreferenceChanged.
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(android.content.SharedPreferences prefs,
                                          String key) {
        // Keys that match no preference on this screen, or that are not list preferences, are
        // ignored by the instanceof test below.
        Preference pref = findPreference( key );

        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            // getEntry gives the label shown to the user for the new value, not the stored value.
            pref.setSummary(listPref.getEntry());
        }
    }
}
