/*
 * Launches the app through AppHost and checks the launcher screen. It must be a Podcast5269 whose
 * action bar shows its title resource, and whose recycler holds one row per entry of the
 * track-titles array, with the first row showing the first title.
 */
package com.mivorio.dev137436.app264701;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    @Test
    public void launcherShowsEveryEpisode()
    {
        AppHost.install();
        Activity activity = AppHost.launch().get();

        assertEquals(Podcast5269.class, activity.getClass());
        assertEquals(activity.getString(R.string.Podcast5269_activity_title),
                ((Podcast5269) activity).getSupportActionBar().getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Podcast5269_track_titles);
        // The adapter and its rows appear only after launch. The test waits until the item count
        // equals the titles array length and at least one child is laid out before it reads row 0.
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == titles.length
                && list.getChildCount() > 0);
        assertEquals(titles[0], ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }
}
