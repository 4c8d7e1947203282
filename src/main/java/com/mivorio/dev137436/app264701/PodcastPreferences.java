/*
 * Hosts PodcastPreferencesFragment under a toolbar whose up arrow closes the screen, and reads the
 * stored default play mode for other code.
 */
package com.mivorio.dev137436.app264701;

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
     * Reads DEFAULT_PLAY_MODE from the default shared preferences, using STREAM when nothing is
     * stored; valueOf throws IllegalArgumentException if the stored text is not a StreamMode name.
     */
    public static StreamMode getDefaultPlayMode(Context context) {
    	StreamMode mode = StreamMode.STREAM;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    	if (sp != null) {
    		mode = StreamMode.valueOf(sp.getString("DEFAULT_PLAY_MODE", StreamMode.STREAM.name()));
    	}
    	return mode;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);

		// replace swaps out whatever fragment the container holds, so a recreated activity shows
		// one fragment rather than stacking a second.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The toolbar must be installed as the action bar before getSupportActionBar can return it
		// for the setup below.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.show();
			supportActionBar.setDisplayShowHomeEnabled(false);
			supportActionBar.setDisplayShowTitleEnabled(true);
			supportActionBar.setDisplayHomeAsUpEnabled(true);
			supportActionBar.setHomeButtonEnabled(true);
			supportActionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes this screen instead of navigating to a parent; the item still goes
		// on to the superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AdBannerHelper.onActivityStopped(this);
	}
}
