/*
 * Opens the preferences screen from the list's menu and checks its action bar title and up option.
 * It changes the play mode through the list dialog, checks that the summary, the stored default
 * preference and getDefaultPlayMode all agree, and then shows that Home closes the screen.
 */
package com.mivorio.dev137436.app264701;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
    @Test
    public void playModeIsChosenShownAndStoredAndUpCloses()
    {
        AppHost.install();
        Activity list = AppHost.launch().get();
        shadowOf(list).clickMenuItem(R.id.preferences);
        // AppHost.follow starts the intent recorded by the menu click and returns the new
        // activity's controller.
        PodcastPreferences activity = (PodcastPreferences) AppHost.follow(list).get();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(activity.getString(R.string.options_menu_preferences), bar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        assertEquals(activity.getString(R.string.prefs_play_mode_stream), summary(fragment));

        // Clicking the only row opens an AlertDialog list; the looper is idled so the dialog
        // exists before it is fetched.
        fragment.getListView().getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the dialog is the download-and-play choice, as the summary check that follows
        // shows.
        shadowOf(dialog.getListView()).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.prefs_play_mode_download_and_play), summary(fragment));

        // The choice is stored in the default shared preferences as the enum name under
        // DEFAULT_PLAY_MODE.
        assertEquals("DOWNLOAD_AND_PLAY", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("DEFAULT_PLAY_MODE", null));
        assertEquals(StreamMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(activity));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    /** The summary shown in the screen's only row. */
    private static String summary(PreferenceFragmentCompat fragment)
    {
        // Reads the summary view of the first list child, which exists only after the fragment's
        // list is laid out.
        View row = fragment.getListView().getChildAt(0);
        return ((TextView) row.findViewById(android.R.id.summary)).getText().toString();
    }
}
