/*
 * Shows the podcast settings screen and keeps list summaries in step with their chosen entries.
 * The play-mode summary is filled in each time the fragment resumes, and between onResume and
 * onPause the fragment listens to the default shared preferences, so a changed ListPreference
 * shows its new entry.
 */
package com.mivorio.dev137436.app264701;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements android.content.SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    /**
     * Loads the preference screen and looks up the list preference for the play mode.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // onResume reads this field's entry, so the key must name a ListPreference in
        // podcast_preferences.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            // Pairs with the registration in onResume so no change callbacks reach a paused
            // fragment.
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Keys not on this screen give null, which fails the instanceof test and is skipped.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            preference.setSummary(((ListPreference) preference).getEntry());
        }
    }
}
