package com.ralsator.sourateyasinwaqiaa;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Listens for preference changes only between onResume and onPause, so changes are handled only
 * while the screen is shown.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    /**
     * Inflates the preference screen of this fragment and looks up the default play mode
     * preference.
     */
    @Override
    public final void a() {
        PreferenceScreen prefScreen;
        boolean result = false;

        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        if ((prefScreen =
             this.a.a(d_3,
                      b())
        ) != (this.a).c) {
            if ((this.a).c != null) {
                (this.a).c.l();
            }

            (this.a).c = prefScreen;
            result = true;
        }

        if (result && prefScreen != null) {
            this.b = true;
            if (this.c && !this.e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // The cast throws unless the screen holds a ListPreference under DEFAULT_PLAY_MODE, the
        // key that getDefaultPlayMode reads.
        playModePreference =
                (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on a() having set playModePreference, and throws if that lookup found nothing.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(android.content.SharedPreferences prefs,
                                          String key) {
        Preference pref = a( key );

        // Keys with no preference fail instanceof on null. Those, like any preference that is not
        // a ListPreference, are ignored.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
