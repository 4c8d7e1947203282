package com.mivorio.dev137436.app264701;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements android.content.SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    /**
     * Loads the preference screen and looks up the list preference for the play mode.
     */
    @Override
    public final void a()
    {
        // The exception message states the precondition: this must only run after super.onCreate.
        if (a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen preferenceScreen = a.a(d, a.c);
        boolean result = false;
        PreferenceManager preferenceManager = this.a;
        PreferenceScreen oldScreen = preferenceManager.c;
        // The old screen gets l() and is replaced only when the new screen differs, so result is
        // true only on an actual swap.
        if (preferenceScreen != oldScreen) {
            if (oldScreen != null) {
                oldScreen.l();
            }
            preferenceManager.c = preferenceScreen;
            result = true;
        }
        if (result && preferenceScreen != null) {
            b = true;
            // The hasMessages check keeps a second message 1 from being queued while one is still
            // pending.
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // onResume reads this field without a null check, so the screen must contain a
        // ListPreference keyed "DEFAULT_PLAY_MODE".
        playModePreference = (ListPreference) this.a.c.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * The listener is registered here and removed in onPause, so it only hears changes while the
     * fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Changes made while paused are not delivered, so the summary is refreshed from the
        // current value here.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Keys with no preference on this screen, and preferences that are not lists, are ignored.
        Preference preference = a(key);
        if (preference instanceof ListPreference) {
            preference.a(((ListPreference) preference).f());
        }
    }
}
