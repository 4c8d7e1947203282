/*
 * Runs Podcast5269_PlaylistManager both by launching the list and by starting the service directly
 * with run(), which sends an action plus file-name and max-age extras. Results are read through
 * two channels. getStatus() gives the LoadState, and broadcasts() gives the suffixes of the
 * manager's broadcast actions in the order they were sent. setUp clears the shared current
 * playlist so that each test starts with nothing loaded.
 */
package com.mivorio.dev137436.app264701;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Package prefix shared by the service's action, extra names and broadcast actions.
     */
    private static final String PREFIX = "com.mivorio.dev137436.app264701.";
    private static final String FILE = "Podcast5269_playlist.json";
    private Application app;

    @Before
    public void setUp()
    {
        AppHost.install();
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static, so it is reset to keep one test's playlist from leaking
        // into the next.
        Podcast5269_PlaylistManager.setCurrentPlaylist(null);
    }

    /** The first start expands the arrays and saves them; the second loads the file. */
    @Test
    public void firstStartExpandsAndSavesSecondStartLoads()
    {
        ActivityController<? extends Activity> first = AppHost.launch();
        AppHost.waitFor(() -> broadcasts().contains("PLAYLIST_SAVED"));
        AppHost.pump(50);
        // On a clean start, no file loads, so the arrays are expanded and then saved, in exactly
        // that order.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertRows((Podcast5269) first.get());

        // Broadcasts are cleared before the stop and again before the second launch, so only the
        // second launch's broadcasts are inspected.
        shadowOf(app).clearBroadcastIntents();
        first.pause().stop().destroy(); // the list saves its playlist when it stops
        AppHost.waitFor(() -> broadcasts().contains("PLAYLIST_SAVED"));
        shadowOf(app).clearBroadcastIntents();
        Podcast5269 second = (Podcast5269) AppHost.launch().get();
        // Rows are read only once the adapter exists.
        AppHost.waitFor(() -> second.recyclerView.getAdapter() != null);
        assertEquals("PLAYLIST_LOADED", broadcasts().get(0));
        assertRows(second);
    }

    /** SAVE then LOAD keeps the playlist, FRESH within the age limit, STALE after. */
    @Test
    public void savedPlaylistLoadsFreshThenStale()
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("owner.Screen", "Screen");
        // Two items, the second of type LIVE_STREAM. The current index and the first item's artist
        // are changed from their built values, so the reload has to preserve changed fields.
        builder.setData(new String[]{"https://a/1.mp3", "https://a/2.mp3"}, new String[]{"One", "Two"},
                new String[]{"first", "second"}, new String[]{"REMOTE", "LIVE_STREAM"});
        Playlist saved = builder.build();
        saved.setCurrentIndex(1);
        saved.items.get(0).artist = "artist";
        Podcast5269_PlaylistManager.setCurrentPlaylist(saved);
        run("SAVE", FILE, 0);
        AppHost.waitFor(() -> status() == LoadState.SAVED);

        Podcast5269_PlaylistManager.setCurrentPlaylist(null);
        // 60000 ms is far longer than the time since the save, so the file counts as FRESH and is
        // loaded.
        run("LOAD", FILE, 60000);
        AppHost.waitFor(() -> broadcasts().contains("PLAYLIST_LOADED"));
        assertEquals(LoadState.FRESH, status());
        Playlist loaded = Podcast5269_PlaylistManager.getCurrentPlaylist();
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(saved.items, loaded.items);
        assertTrue(loaded.isSameAs(saved));

        // A 1 ms limit is already exceeded by the time this runs, so the same file is STALE and
        // PLAYLIST_NOT_LOADED is broadcast.
        run("LOAD", FILE, 1);
        AppHost.waitFor(() -> broadcasts().contains("PLAYLIST_NOT_LOADED"));
        assertEquals(LoadState.STALE, status());
    }

    /** The error paths the manager codes. */
    @Test
    public void errorAndCancelPathsEndInTheirStates() throws Exception
    {
        // Text that is not a playlist, written to the file LOAD reads, to force ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput(FILE, 0))
        {
            out.write("not a playlist".getBytes());
        }
        run("LOAD", FILE, 0);
        AppHost.waitFor(() -> status() == LoadState.ERROR_LOADING);

        // EXPAND is expected to broadcast ERROR and leave ERROR_EXPANDING as the state.
        run("EXPAND", FILE, 0);
        AppHost.waitFor(() -> broadcasts().contains("ERROR"));
        assertEquals(LoadState.ERROR_EXPANDING, status());

        // A playlist built from the application context is made current so that SAVE has something
        // to write; the save is expected to end in ERROR_SAVING.
        Podcast5269_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).build());
        run("SAVE", "", 0);
        AppHost.waitFor(() -> status() == LoadState.ERROR_SAVING);
    }

    /**
     * Builds an explicit intent to the manager, starts it, then pumps 20 ms so the work can begin
     * before the caller starts waiting.
     */
    private void run(String action, String file, long maxAge)
    {
        Intent intent = new Intent(PREFIX + "Podcast5269.PlaylistManager.action." + action, null, app,
                Podcast5269_PlaylistManager.class);
        intent.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", file);
        intent.putExtra(PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        app.startService(intent);
        AppHost.pump(20);
    }

    private LoadState status()
    {
        return Podcast5269_PlaylistManager.getStatus(app);
    }

    /**
     * Keeps only manager broadcasts, shortened to the text after the last dot; for example an
     * action ending in ".PlaylistManager.broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
     */
    private List<String> broadcasts()
    {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
        {
            String action = intent.getAction();
            if (action != null && action.contains(".PlaylistManager.broadcast."))
            {
                actions.add(action.substring(action.lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    private void assertRows(Podcast5269 activity)
    {
        String[] titles = app.getResources().getStringArray(R.array.Podcast5269_track_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.Podcast5269_track_descriptions);
        RecyclerView list = activity.recyclerView;
        // The layout is 4000 px tall, so every row gets a bound view holder; without that,
        // positions past the first screen would have none.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++)
        {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            assertEquals(titles[i], ((TextView) row.itemView.findViewById(R.id.title)).getText().toString());
            assertEquals(descriptions[i],
                    ((TextView) row.itemView.findViewById(R.id.description)).getText().toString());
        }
    }
}
