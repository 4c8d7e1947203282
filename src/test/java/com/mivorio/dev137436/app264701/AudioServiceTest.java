/*
 * Drives AudioService under Robolectric with simulated media players and checks track changes,
 * repeat modes, audio focus and player errors. setUp registers a 3000 ms clip with a 100 ms
 * preparation delay for each of three sources. It then builds a matching playlist and hands it to
 * the service before any command is sent. Each test starts the service with action intents through
 * send and moves the main looper's clock with advance, so preparations, track ends and scheduled
 * errors fire. It then reads the service's state, the playlist's index and the last matching
 * broadcast.
 */
package com.mivorio.dev137436.app264701;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** AudioService plays a playlist, keeps audio focus, and fails cleanly. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Prefix shared by every action, extra and broadcast name the tests build, so each composed
     * name must match the app's own exactly.
     */
    private static final String A = "com.mivorio.dev137436.app264701.";
    private static final int DURATION = 3000;

    private Application app;
    private AudioService audio;
    private Playlist playlist;

    @Before
    public void setUp()
    {
        // The simulated player plays what is registered for an uri; it takes 100 ms to prepare.
        String[] urls = {"http://127.0.0.1/1.mp3", "http://127.0.0.1/2.mp3", "http://127.0.0.1/3.mp3"};
        for (String url : urls)
        {
            // Registers each source's length and preparation delay; every clock step the tests
            // take is measured against these two values.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                    new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        }
        playlist = playlist(urls);

        AppHost.install();
        app = RuntimeEnvironment.getApplication();
        audio = AppHost.service(AudioService.class);
        audio.setPlaylist(playlist);
        // The same value send puts into the PLAYER_TYPE extra.
        audio.playerType = 2;
    }

    /**
     * Builds a playlist titled "Episode 1", "Episode 2" and so on, with the titles passed twice
     * and every type REMOTE; the error test relies on the first title.
     */
    private static Playlist playlist(String... urls)
    {
        String[] titles = new String[urls.length];
        String[] types = new String[urls.length];
        for (int i = 0; i < urls.length; i++)
        {
            titles[i] = "Episode " + (i + 1);
            types[i] = "REMOTE";
        }
        return new Playlist.PlaylistBuilder("test", "Test").setData(urls, titles, titles, types).build();
    }

    private void send(String action, int trackIndex)
    {
        Intent intent = new Intent(A + "audio.action." + action, null, app, AudioService.class);
        // A negative index sends a bare action such as NEXT or PREVIOUS, acting from whatever
        // track is current; only a track start carries the index and player type.
        if (trackIndex >= 0)
        {
            intent.putExtra(A + "extra.TRACK_INDEX", trackIndex);
            intent.putExtra(A + "extra.PLAYER_TYPE", 2);
        }
        app.startService(intent);
        // Pumped right after the start so the command has been handled before the caller moves the
        // clock.
        AppHost.pump(20);
    }

    private static void advance(long millis)
    {
        // Runs every main-looper task that falls due within the given time, so preparation delays
        // and track ends happen without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Intent lastBroadcast(String name)
    {
        Intent last = null;
        // Scans every broadcast the application sent, in order, keeping the last match; null when
        // none was sent, so a caller's getIntExtra fails rather than passes.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
        {
            if ((A + "broadcast." + name).equals(intent.getAction()))
            {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void nextAndPreviousMoveTheCurrentTrack()
    {
        send("PLAY", 0);
        // 200 ms covers the 100 ms preparation, so the first track is already playing when NEXT
        // arrives.
        advance(200);
        send("NEXT", -1);
        advance(200);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(1, audio.currentTrack);
        assertEquals(1, lastBroadcast("TRACK_CHANGED").getIntExtra(A + "extra.TRACK_INDEX", -1));
        // The current item's uri must be the playlist's second, showing the player itself was
        // switched and not only the index.
        assertEquals(playlist.getUri(1), audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());

        send("PREVIOUS", -1);
        advance(200);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(0, lastBroadcast("TRACK_CHANGED").getIntExtra(A + "extra.TRACK_INDEX", -1));
        assertTrue(audio.isPlaying());
    }

    @Test
    public void trackEndFollowsTheRepeatMode()
    {
        // Each track takes 100 ms to prepare and DURATION to play.
        // OFF: the next track follows, and playback stops after the last one.
        send("PLAY", 1);
        // Track 1 is ready at 100 ms and ends at 3100 ms; the extra 50 ms lets the move to track 2
        // happen while track 2 is still preparing.
        advance(DURATION + 150);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(2, lastBroadcast("TRACK_CHANGED").getIntExtra(A + "extra.TRACK_INDEX", -1));
        // The clock reaches 3250 ms, past track 2's preparation, which ends at 3200 ms.
        advance(100);
        assertTrue(audio.isPlaying());
        // Track 2 ends near 6200 ms; in OFF mode nothing follows the last track, so the service
        // stops and keeps index 2.
        advance(DURATION);
        assertTrue(audio.isStopped());
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS: the last track wraps to the first.
        audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        // The same timing from track 2: it ends at 3100 ms and ALL_TRACKS moves on to index 0.
        advance(DURATION + 150);
        assertEquals(0, lastBroadcast("TRACK_CHANGED").getIntExtra(A + "extra.TRACK_INDEX", -1));
        advance(100);
        assertTrue(audio.isPlaying());

        // ONE_TRACK: the same track plays again from its start.
        audio.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Set while track 0 plays, so this mode decides that track's end 3000 ms later; the next
        // 100 ms covers its new preparation.
        advance(DURATION);
        advance(100);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(audio.isPlaying());
        // A position this small can only come from a fresh start of the 3000 ms track, not from
        // carrying on.
        assertTrue(audio.getPosition() < 500);
    }

    @Test
    public void focusLossPausesAndItsReturnResumes()
    {
        send("PLAY", 0);
        advance(200);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(
                (AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(audio.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void playerErrorEndsInTheErrorBroadcast()
    {
        String url = "http://127.0.0.1/not-audio";
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 100);
        // The error is due 500 ms into playback, with the what and extra codes a real player would
        // report.
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        // Replaced before the first PLAY, so index 0 is this one source, titled "Episode 1".
        playlist = playlist(url);
        audio.setPlaylist(playlist);

        send("PLAY", 0);
        advance(200);
        // Playback began at 100 ms; 500 ms more takes the offset to about 600 ms, past the
        // scheduled error.
        advance(500);
        Intent error = lastBroadcast("ERROR");
        // The message is the app's string formatted with the failing track's title.
        assertEquals(app.getString(R.string.audio_unable_to_play, "Episode 1"),
                error.getStringExtra(A + "extra.ERROR_MESSAGE"));
        assertTrue(audio.isStopped());
        // The failure is recorded on the playlist too, not only on the service.
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }
}
