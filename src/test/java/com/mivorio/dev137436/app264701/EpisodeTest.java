/*
 * Opens Podcast5269_Episode on a two-episode playlist and checks what the page shows. It also
 * checks how its play, pause, seek and stop controls follow AudioService, and how the play mode
 * chooses between streaming and downloading. setUp starts a server that returns 20000 bytes of
 * audio for any path and makes every simulated player source last 60000 ms with no preparation
 * delay. It then installs a playlist whose first item has a description, a date and a length of
 * 90, while the second has none of them. Pages are started through open with a TRACK_INDEX extra
 * and switched with newIntent; the service and cache instances come from AppHost.
 */
package com.mivorio.dev137436.app264701;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

/** The episode page: its content, its play controls and the play mode. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeTest
{
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Zero bytes are enough: the simulated player never decodes them, and a download only
            // needs a non-empty audio/mpeg body.
            byte[] body = new byte[20000];
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Any source the player is given plays for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AppHost.install();

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Podcast5269.class.getName(), "Podcast5269");
        builder.items.add(new AudioItem(base + "one.mp3", "First", "About the first",
                "Mon, 06 Jan 2025 10:00:00 +0000", 90, AudioItem.Type.REMOTE));
        builder.items.add(new AudioItem(base + "two.mp3", "Second", null, null, 0, AudioItem.Type.REMOTE));
        // Set before any page opens, so TRACK_INDEX 0 and 1 select these two items.
        Podcast5269_PlaylistManager.setCurrentPlaylist(builder.build());
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private static ActivityController<? extends Activity> open(int track)
    {
        // The extra key here is the bare "TRACK_INDEX", without the package prefix.
        return AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Podcast5269_Episode.class)
                .putExtra("TRACK_INDEX", track));
    }

    private static TextView text(Activity page, int id)
    {
        return (TextView) page.findViewById(id);
    }

    @Test
    public void pageShowsTheEpisodeItWasOpenedOn()
    {
        ActivityController<? extends Activity> controller = open(1);
        Activity page = controller.get();

        assertEquals("Second", text(page, R.id.title_text).getText().toString());
        assertEquals(page.getString(R.string.x_of_y, 2, 2), text(page, R.id.track_text).getText().toString());
        // Second has no date, so its date line is hidden, and no description, so the fallback
        // string appears.
        assertEquals(View.GONE, text(page, R.id.date_text).getVisibility());
        assertEquals(page.getString(R.string.no_description), text(page, R.id.description_text).getText().toString());

        // A saved position beyond what the seek bar held before is shown whole.
        AppHost.service(AudioCacheService.class).putInt(base + "one.mp3", 60000);
        controller.newIntent(new Intent(page, Podcast5269_Episode.class).putExtra("TRACK_INDEX", 0));
        assertEquals("First", text(page, R.id.title_text).getText().toString());
        assertEquals(page.getString(R.string.x_of_y, 1, 2), text(page, R.id.track_text).getText().toString());
        assertEquals(View.VISIBLE, text(page, R.id.date_text).getVisibility());
        assertTrue(text(page, R.id.date_text).getText().toString().contains("2025"));
        assertEquals("About the first", text(page, R.id.description_text).getText().toString());
        // The first item's length of 90 shows as 1:30.
        assertEquals("1:30", text(page, R.id.time_total).getText().toString());
        assertEquals(60000, ((SeekBar) page.findViewById(R.id.seekbar)).getProgress());
        // The current time shows the stored 60000 ms as 1:00.
        assertEquals("1:00", text(page, R.id.time_current).getText().toString());
    }

    @Test
    public void pageOpenedWithoutATrackShowsNone()
    {
        // Started with no TRACK_INDEX extra at all.
        Activity page = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Podcast5269_Episode.class)).get();
        AppHost.pump(50);
        // Without a track the page stays open rather than finishing, and its title stays empty.
        assertFalse(page.isFinishing());
        assertEquals("", text(page, R.id.title_text).getText().toString());
    }

    @Test
    public void playControlsFollowTheService()
    {
        Activity page = open(0).get();
        AudioService service = AppHost.service(AudioService.class);
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        View play = page.findViewById(R.id.play);
        View pause = page.findViewById(R.id.pause);
        SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
        TextView status = text(page, R.id.status_text);

        play.performClick();
        AppHost.waitFor(service::isPlaying);
        // Gives the page time to catch up with the service before its views are read.
        AppHost.pump(50);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(CacheItem.CacheStatus.STREAMING.getLabel(page), status.getText().toString());
        // The maximum equals the 60000 ms that the simulated source lasts.
        assertEquals(60000, seekBar.getMax());
        // Progress rising above 0 shows the page keeps updating while the track plays.
        AppHost.waitFor(() -> seekBar.getProgress() > 0);

        // A drag seeks the player and stores the position for the episode.
        seekBar.setProgress(30000);
        // setProgress on its own reports the change as not coming from the user; calling the
        // listener with true is how a drag reaches it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        // The cache holds 30000 right after the callback; the player's position is checked only
        // after a pump.
        assertEquals(30000, cache.getInt(base + "one.mp3"));
        assertEquals("0:30", text(page, R.id.time_current).getText().toString());
        AppHost.pump(20);
        // Checked with >= because playback keeps running after the seek.
        assertTrue(service.getPosition() >= 30000);

        pause.performClick();
        AppHost.waitFor(service::isPaused);
        AppHost.pump(50);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());
        assertEquals(CacheItem.CacheStatus.PAUSED.getLabel(page), status.getText().toString());
        // While paused the time blinks.
        TextView time = text(page, R.id.time_current);
        // Two 500 ms steps of the main looper; the time's visibility must differ between them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());

        // The status follows the player, the one it records in the cache.
        play.performClick();
        AppHost.waitFor(service::isPlaying);
        AppHost.pump(50);
        assertEquals(CacheItem.CacheStatus.STREAMING.getLabel(page), status.getText().toString());

        // Stop is a menu item, clicked through the activity's shadow.
        assertTrue(shadowOf(page).clickMenuItem(R.id.stop));
        AppHost.waitFor(service::isStopped);
        AppHost.pump(50);
        assertEquals("", status.getText().toString()); // STOPPED clears the line
        // After the stop the progress is back to 0, and the time and the play button are visible
        // again.
        assertEquals(0, seekBar.getProgress());
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, play.getVisibility());
    }

    @Test
    public void playModeDecidesBetweenStreamAndDownload()
    {
        AudioService service = AppHost.service(AudioService.class);
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        ActivityController<? extends Activity> controller = open(0);
        Activity page = controller.get();

        page.findViewById(R.id.play).performClick();
        AppHost.waitFor(service::isPlaying);
        // With the default mode, the first play streams and leaves no copy in the cache.
        assertTrue(service.isStreaming());
        assertFalse(cache.isCached(base + "one.mp3"));

        // A change made in preferences applies when the page starts again.
        PreferenceManager.getDefaultSharedPreferences(page).edit()
                .putString("DEFAULT_PLAY_MODE", StreamMode.DOWNLOAD_AND_PLAY.name()).commit();
        controller.pause().stop();
        controller.restart().resume();
        AppHost.pump(50);
        // Track 1 has not been played yet, so the new mode decides how it starts.
        controller.newIntent(new Intent(page, Podcast5269_Episode.class).putExtra("TRACK_INDEX", 1));
        page.findViewById(R.id.play).performClick();

        AppHost.waitFor(() -> cache.isCached(base + "two.mp3"));
        // The copy holds the server's bytes, so its length is above 0.
        assertTrue(new File(cache.getValue(base + "two.mp3")).length() > 0);
        // Both conditions together, so playback still running on track 0 cannot end the wait.
        AppHost.waitFor(() -> service.isPlaying() && service.currentTrack == 1);
        // The service plays the local copy, not the stream.
        assertTrue(service.isPlayingLocal());
        AppHost.pump(50);
        assertNotEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        // The downloaded copy can be deleted from the page's menu.
        assertTrue(((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());

        // Another episode of the list shows play, not the playing one's pause.
        controller.newIntent(new Intent(page, Podcast5269_Episode.class).putExtra("TRACK_INDEX", 0));
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.pause).getVisibility());
    }
}
