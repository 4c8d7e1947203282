/*
 * Drives the episode list through a real launch. Every test first calls launch(), which fills the
 * shared controller, list and recycler fields that the row, menu and marker helpers then read.
 * Playback tests swap playlist item 0 for a local URL. They register that URL with
 * ShadowMediaPlayer or serve it from an HttpServer, so the AudioService and AudioCacheService
 * states can be checked after each menu action or button press.
 */
package com.mivorio.dev137436.app264701;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * The episode list (Podcast5269): a tapped row opens its episode; the play controls; download and
 * delete from a row's menu; a player error; refresh; repeat.
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest
{
    /**
     * Set only by launch(); every helper below needs launch() to have run first.
     */
    private ActivityController<? extends Activity> controller;
    private Podcast5269 list;
    private RecyclerView recycler;

    /**
     * Waits for two laid-out rows and a loaded playlist, because several tests replace playlist
     * item 0 and read row 1 right away.
     */
    private void launch()
    {
        AppHost.install();
        controller = AppHost.launch();
        list = (Podcast5269) controller.get();
        recycler = (RecyclerView) list.findViewById(R.id.recycler);
        AppHost.waitFor(() -> recycler.getChildCount() >= 2
                && AppHost.service(AudioService.class).getPlaylist() != null);
    }

    /**
     * Only positions that currently have a bound view holder work here; any other position makes
     * findViewHolderForAdapterPosition return null and this line throw.
     */
    private View row(int position)
    {
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Builds a row's context menu as a long press does; its entry with that title, or null. */
    private MenuItem menuItem(int position, int title)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(position).createContextMenu(menu);
        MenuItem chosen = null;
        // Titles are compared as resource strings. If two entries share a title, the last one
        // found is returned.
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getTitle().toString().equals(list.getString(title)))
            {
                chosen = menu.getItem(i);
            }
        }
        return chosen;
    }

    /**
     * Fails with the entry's text when the menu does not offer it, then dispatches the item as if
     * the user had chosen it.
     */
    private void contextMenu(int position, int title)
    {
        MenuItem chosen = menuItem(position, title);
        assertNotNull(list.getString(title) + " not offered", chosen);
        list.onContextItemSelected(chosen);
    }

    /**
     * The marker must be visible. The result is the drawable resource id that Robolectric
     * recorded, so callers can compare it with R.drawable ids.
     */
    private int marker(int position)
    {
        ImageView marker = (ImageView) row(position).findViewById(R.id.play_marker);
        assertEquals(View.VISIBLE, marker.getVisibility());
        return shadowOf(marker.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tappingARowOpensThatEpisode()
    {
        launch();

        // Row 1 is used so that the TRACK_INDEX extra is checked against a non-zero value.
        row(1).performClick();

        Intent next = shadowOf(list).peekNextStartedActivity();
        assertEquals(Podcast5269_Episode.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("TRACK_INDEX", -1));
        // AppHost.follow starts the intent that was just recorded, so the episode screen's title
        // can be matched against the titles array at index 1.
        Activity episode = AppHost.follow(list).get();
        assertEquals(list.getResources().getStringArray(R.array.Podcast5269_track_titles)[1],
                ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void playPauseAndStopReachTheServiceAndMarkTheRow()
    {
        launch();
        AudioService service = AppHost.service(AudioService.class);
        // Nothing listens on this address; the shadow player plays it only because of the media
        // info registered below.
        String url = "http://127.0.0.1:8080/episode.mp3";
        service.getPlaylist().items.set(0, new AudioItem(url, "Local episode", null, null, 60,
                AudioItem.Type.REMOTE));
        // Registers the data source with a 60000 ms duration and a 10 ms preparation delay, so
        // Stream reaches the playing state after a short pump.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(60000, 10));

        contextMenu(0, R.string.audio_context_menu_stream);
        AppHost.waitFor(service::isPlaying);
        // Rows redraw after the service state changes, so the looper is pumped before the marker
        // and status are read.
        AppHost.pump(50);
        assertEquals(R.drawable.ic_play_circle_outline_black_24dp, marker(0));
        // The row shows what the player records in the cache.
        assertEquals(list.getString(R.string.cache_status_streaming), status(0));
        // While the episode plays, its menu no longer offers Stream.
        assertNull(menuItem(0, R.string.audio_context_menu_stream));

        // Lets playback advance for 1.5 s so that the cache holds a positive value for the URL
        // when pause is checked.
        AppHost.pump(1500);
        contextMenu(0, R.string.audio_context_menu_pause);
        AppHost.waitFor(service::isPaused);
        AppHost.pump(50);
        assertEquals(R.drawable.ic_pause_circle_outline_black_24dp, marker(0));
        assertTrue(AppHost.service(AudioCacheService.class).getInt(url) > 0);

        // The Play button resumes the paused episode rather than starting another.
        list.findViewById(R.id.play).performClick();
        AppHost.waitFor(service::isPlaying);

        list.findViewById(R.id.stop).performClick();
        AppHost.waitFor(service::isStopped);
        AppHost.pump(50);
        assertEquals(R.drawable.ic_stop_black_24dp, marker(0));
        assertEquals(CacheItem.CacheStatus.STOPPED, AppHost.service(AudioCacheService.class).getType(url));
        // Once stopped, Stream is offered again, unlike the playing case above.
        assertNotNull(menuItem(0, R.string.audio_context_menu_stream));

        // Stopped, Next and Previous move only the current row.
        list.findViewById(R.id.next).performClick();
        // Next moves the current index from 0 to 1 without starting playback, so row 1 gets the
        // stop marker.
        AppHost.waitFor(() -> service.getPlaylist().getCurrentIndex() == 1);
        AppHost.pump(50);
        assertEquals(R.drawable.ic_stop_black_24dp, marker(1));
        list.findViewById(R.id.prev).performClick();
        AppHost.waitFor(() -> service.getPlaylist().getCurrentIndex() == 0);
        assertTrue(service.isStopped());
    }

    @Test
    public void playOnAFreshStartPlaysTheFirstEpisode()
    {
        // Every data source gets a 60000 ms duration and no preparation delay, so whatever item is
        // first can prepare without per-URL setup.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        launch();
        AudioService service = AppHost.service(AudioService.class);

        list.findViewById(R.id.play).performClick();

        AppHost.waitFor(service::isPlaying);
        // With no episode chosen yet, Play starts track 0.
        assertEquals(0, service.currentTrack);
    }

    @Test
    public void downloadThenDeleteFromTheRowMenu() throws Exception
    {
        // Port 0 lets the system pick a free port; the real port is read back when the URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // 20000 zero bytes; only their count matters, because the downloaded file's length is
        // compared with it.
        byte[] audio = new byte[20000];
        server.createContext("/ep.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, audio.length);
            try (OutputStream out = ex.getResponseBody())
            {
                out.write(audio);
            }
        });
        server.start();
        try
        {
            launch();
            AudioCacheService cache = AppHost.service(AudioCacheService.class);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ep.mp3";
            AppHost.service(AudioService.class).getPlaylist().items.set(0,
                    new AudioItem(url, "Local episode", null, null, 60, AudioItem.Type.REMOTE));

            // The download runs in the background. Its end is observed through isCached, and the
            // cache's stored value is then the path of the local copy.
            contextMenu(0, R.string.audio_context_menu_download);
            AppHost.waitFor(() -> cache.isCached(url));
            AppHost.pump(50);
            File copy = new File(cache.getValue(url));
            assertEquals(audio.length, copy.length());
            assertEquals(list.getString(R.string.cache_status_downloaded), status(0));

            // To the episode's page and back, in a device's order: the list keeps the download.
            controller.pause();
            // The row is clicked after the list is paused, then the episode page is followed. The
            // lifecycle then goes: list stopped, page paused, list restarted and resumed, and only
            // then page stopped and destroyed.
            row(0).performClick();
            ActivityController<? extends Activity> page = AppHost.follow(list);
            controller.stop();
            page.pause();
            controller.restart().resume();
            AppHost.pump(100); // the page stops once the list is idle
            page.stop().destroy();
            AppHost.pump(100);
            // The download and the row's Downloaded status must survive that round trip.
            assertTrue(cache.isCached(url));
            assertEquals(list.getString(R.string.cache_status_downloaded), status(0));

            contextMenu(0, R.string.audio_context_menu_delete);
            // Delete removes the file asynchronously, so the test waits on the file itself before
            // it checks the toast and the cache type.
            AppHost.waitFor(() -> !copy.exists());
            AppHost.pump(50);
            assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
            assertEquals(CacheItem.CacheStatus.READY, cache.getType(url));
            // Back in READY, the row shows no status text.
            assertEquals("", status(0));
        } finally
        {
            server.stop(0);
        }
    }

    /**
     * Reads the status label of a bound row; row() must be able to find the position.
     */
    private String status(int position)
    {
        return ((TextView) row(position).findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void playerErrorShowsItsMessageOnTheList()
    {
        launch();
        AudioService service = AppHost.service(AudioService.class);
        // An item the player cannot open, titled "Gone", so the error message can be matched with
        // that title formatted in.
        service.getPlaylist().items.set(0, new AudioItem("http://127.0.0.1:9/none.mp3", "Gone", null,
                null, 0, AudioItem.Type.REMOTE));

        contextMenu(0, R.string.audio_context_menu_stream);
        AppHost.pump(50);

        // The player's error replaces the track title line with the unable-to-play message rather
        // than showing a toast.
        assertEquals(list.getString(R.string.audio_unable_to_play, "Gone"),
                ((TextView) list.findViewById(R.id.track_title)).getText().toString());
        // After the error the service reports Stopped.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void refreshExpandsAgainBehindTheSpinner()
    {
        launch();
        MenuItem refresh = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The playlist is kept by reference, so the refresh can be shown to have replaced the
        // object.
        Playlist before = AppHost.service(AudioService.class).getPlaylist();

        shadowOf(list).clickMenuItem(R.id.refresh);
        // While refresh runs, the menu item carries an action view, the spinner; it is cleared
        // when the new playlist is ready.
        assertNotNull(refresh.getActionView());

        AppHost.waitFor(() -> refresh.getActionView() == null);
        // Identity comparison: the refresh must install a new Playlist instance, not update the
        // old one.
        assertTrue(Podcast5269_PlaylistManager.getCurrentPlaylist() != before);
        assertEquals(list.getResources().getStringArray(R.array.Podcast5269_track_files).length,
                recycler.getAdapter().getItemCount());
    }

    @Test
    public void repeatItemsSetTheModeAndKeepIt()
    {
        launch();

        // The menu item sets both the service playlist's mode and the stored preference.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);

        assertEquals(Playlist.RepeatMode.ALL_TRACKS,
                AppHost.service(AudioService.class).getPlaylist().repeatMode);
        // The mode is stored under this preference file and key as the enum's name.
        assertEquals("ALL_TRACKS", list.getSharedPreferences(
                "com.mivorio.dev137436.app264701.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));

        // The repeat button goes on from the playlist's mode.
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS};
        int[] toasts = {R.string.repeat_is_off, R.string.repeating_current_song, R.string.repeating_all_songs};
        // Each click moves one mode along from the current one. Starting at ALL_TRACKS, three
        // clicks give OFF, then ONE_TRACK, then back to ALL_TRACKS, each with its own toast.
        for (int i = 0; i < modes.length; i++)
        {
            list.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(modes[i], AppHost.service(AudioService.class).getPlaylist().repeatMode);
            assertEquals(list.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
    }
}
