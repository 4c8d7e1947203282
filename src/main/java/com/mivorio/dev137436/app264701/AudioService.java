/*
 * Plays the shared Playlist through one MediaPlayer, driven by start intents and by calls from
 * bound screens. play either resumes the loaded track or calls load. load releases the old player,
 * picks the asset, cached file or remote uri as the source, and prepares asynchronously.
 * onPrepared then starts playback through resume, which first asks for audio focus. Every state
 * change passes through setState, which records a cache status, mirrors the state into the
 * playlist and broadcasts it. The cache service is bound in onCreate; until its connection
 * arrives, audioCacheService is null and neither cached copies nor positions are used.
 */
package com.mivorio.dev137436.app264701;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with the platform MediaPlayer. A remote uri is streamed, a copy
 * the cache service has downloaded is played from its file, and an asset is played from the
 * playlist's asset folder. Every change is broadcast (STATE_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, ERROR), the state is mirrored in the playlist's
 * playbackState, and the current track's status and position are recorded in the cache. The
 * playlist is the caller's own object, so its current index and state are shared with the screens
 * that handed it over.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioFocusListener {
    public static final String ACTION_PLAY = "com.mivorio.dev137436.app264701.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivorio.dev137436.app264701.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.mivorio.dev137436.app264701.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.mivorio.dev137436.app264701.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.mivorio.dev137436.app264701.audio.action.NEXT";
    public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev137436.app264701.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev137436.app264701.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev137436.app264701.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev137436.app264701.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app264701.broadcast.ERROR";

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Assigned only through setState after this initial value, so every transition is broadcast
     * and mirrored into the playlist.
     */
    PlaybackState state = PlaybackState.Stopped;
    /**
     * Index in the playlist of the track loaded in the player, -1 before the first play.
     */
    int currentTrack = -1;
    /**
     * Set by the screens (2 for the podcast screens) and sent with every STATE_CHANGED, so a
     * screen can tell its own playback from another's.
     */
    int playerType;
    private Playlist playlist;
    /**
     * Kept after stop, so a later play of the same index can compare against it. Null until the
     * first load or moveTo.
     */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Set true by play; only setActive clears it.
     */
    private boolean active;

    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer. Position, duration and direct seeks are used only
     * while it holds.
     */
    private boolean prepared;
    /**
     * True only when load handed a remote uri straight to the player. It makes setState record
     * STREAMING instead of PLAYING.
     */
    private boolean streaming;
    /**
     * Position in ms to seek to once the player is prepared, -1 for none.
     */
    private int pendingSeek = -1;

    private AudioFocusHelper audioFocusHelper;
    /**
     * Marks a pause caused by focus loss, so onFocusGained resumes only those pauses.
     */
    private boolean pausedByFocusLoss;

    /**
     * Holds bindService's result, so unbindService is called only after a bind that succeeded.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Arrives some time after bindService returns. Tracks loaded before that are played
            // from their uri.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    private final Handler handler = new Handler();
    // Reports the position once a second while playing
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            // The loop stops rescheduling itself once the state leaves Playing, even if no
            // removeCallbacks ran.
            if (state == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(positionUpdater, 1000L);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Screens reach this instance through the binder's serviceReference.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        audioFocusHelper = new AudioFocusHelper(this, this);
        nowPlayingText = getString(R.string.no_track);
        // Whichever screen asks, a downloaded copy is played and the cache kept.
        setCacheEnabled(true);
    }

    @Override
    public void onDestroy() {
        // stop runs before the unbind so the final STOPPED status still reaches the cache service.
        stop();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // Without the extra, the earlier player type is kept.
            playerType = intent.getIntExtra("com.mivorio.dev137436.app264701.extra.PLAYER_TYPE", playerType);
            // Defaults to the playlist's current track. Without a playlist it is -1, and play then
            // returns at once.
            final int index = intent.getIntExtra("com.mivorio.dev137436.app264701.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : -1);
            final int seekTo = intent.getIntExtra("com.mivorio.dev137436.app264701.extra.SEEK_TO", -1);
            // -1, no current track yet, plays the first.
            play(Math.max(index, 0), seekTo);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
            // Playback is torn down first. The service itself ends only once no screen is still
            // bound.
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // Playlist chooses the new current index; moveTo only acts on whatever index
                // results.
                playlist.previous();
                moveTo(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                moveTo(playlist.getCurrentIndex());
            }
        }
        // After the process is killed the service is not restarted, so onStartCommand never sees a
        // null intent from a restart.
        return START_NOT_STICKY;
    }

    public final String getPlayAction() {
        return ACTION_PLAY;
    }

    public final String getPauseAction() {
        return ACTION_PAUSE;
    }

    public final String getStopAction() {
        return ACTION_STOP;
    }

    public final String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public final String getNextAction() {
        return ACTION_NEXT;
    }

    public final Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist is kept as given, not copied, and takes over the service's state.
     */
    public final void setPlaylist(Playlist playlist) {
        // Compared by reference: the same object passed again is not a new copy.
        final boolean newCopy = playlist != this.playlist;
        this.playlist = playlist;
        if (playlist != null) {
            // The service's state overwrites whatever state the playlist carried.
            playlist.playbackState = state;
            // A new copy of the playing playlist keeps the track that is playing current.
            if (newCopy && currentItem != null && AudioItem.areSame(playlist.get(currentTrack), currentItem)) {
                playlist.setCurrentIndex(currentTrack);
            }
        }
    }

    public final int getPlayerType() {
        return playerType;
    }

    public final PlaybackState getPlaybackState() {
        return state;
    }

    /**
     * The track loaded in the player; an empty item before the first play, never null.
     */
    public final AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public final String getNowPlayingText() {
        return nowPlayingText;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public final boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public final boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public final boolean isPrepared() {
        return prepared;
    }

    // Playing a remote uri, not a local copy
    public final boolean isStreaming() {
        return state == PlaybackState.Playing && streaming;
    }

    public final boolean isPlayingLocal() {
        return state == PlaybackState.Playing && !streaming;
    }

    /**
     * Position in ms of the prepared player, -1 when none is prepared.
     */
    public final int getPosition() {
        // The player's position is read only once it is prepared.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Duration in ms of the prepared track, -1 when none is prepared.
     */
    public final int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Before the player is prepared the position is kept and applied once it is.
     */
    public final void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // The seek completes asynchronously, so the requested position is the one told.
            broadcastPosition(currentItem.uri, position);
        } else {
            // A later call overwrites an earlier one, so only the last requested position is
            // applied by onPrepared.
            pendingSeek = position;
        }
    }

    public final void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public final Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * While enabled, the service stays bound to the cache service and plays downloaded copies from
     * their files.
     */
    public final void setCacheEnabled(boolean enabled) {
        if (enabled && !cacheBound) {
            // BIND_AUTO_CREATE starts the cache service when needed. If binding fails, cacheBound
            // stays false and the next enable call tries again.
            cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        } else if (!enabled && cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
    }

    /**
     * Resumes when the track is the one already loaded and paused or playing; otherwise the track
     * is loaded from its start, or from seekTo when that is 0 or more.
     */
    private void play(int index, int seekTo) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            // An invalid index or a missing playlist is ignored without changing active or state.
            return;
        }
        active = true;
        final AudioItem item = playlist.get(index);
        // For example, with index 3 playing, play(3, -1) changes nothing and play(3, 5000) only
        // seeks. A different uri at the same index falls through to load.
        if (player != null && index == currentTrack && item.isSameAs(currentItem)
                && state != PlaybackState.Stopped) {
            if (seekTo >= 0) {
                // Goes through seekTo, so an unprepared player keeps the position as pendingSeek.
                seekTo(seekTo);
            }
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    resume();
                } else {
                    // Paused while preparing: onPrepared starts it now.
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        load(index, seekTo);
    }

    private void load(int index, int seekTo) {
        final AudioItem item = playlist.get(index);
        // The old player is released before the new track is set up, so its callbacks can no
        // longer arrive.
        releasePlayer();
        // The old track is marked STOPPED only when a different uri replaces it. Reloading the
        // same uri keeps its status.
        if (currentItem != null && !item.isSameAs(currentItem) && state != PlaybackState.Stopped) {
            recordStatus(CacheItem.CacheStatus.STOPPED);
        }
        // Compared by index, so a repeat of the same track sends no TRACK_CHANGED.
        final boolean trackChanged = index != currentTrack;
        currentTrack = index;
        currentItem = item;
        playlist.setCurrentIndex(index);
        // Set now and applied in onPrepared. -1 means start from the beginning.
        pendingSeek = seekTo;
        if (trackChanged) {
            broadcastTrackChanged();
        }
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title
                : getString(R.string.no_track));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Reset here and set again only in the uri branch, so assets and cached copies never count
        // as streaming.
        streaming = false;
        try {
            if (item.isAsset()) {
                // Same path rule as the track info of the list: folder a and file b.mp3 give a/b.mp3.
                final String folder = playlist.assetFolder;
                final String path = folder != null && !("".equals(folder))
                        ? folder + "/" + item.uri : item.uri;
                // openFd throws an IOException for an asset it cannot open, which ends in fail().
                final AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closed once setDataSource returns; by then the player no longer needs this
                    // descriptor.
                    fd.close();
                }
            } else if (audioCacheService != null && audioCacheService.isCached(item.uri)) {
                // The cache service's stored value for the uri is used as the file path.
                player.setDataSource(audioCacheService.getValue(item.uri));
            } else {
                player.setDataSource(item.uri);
                // A LOCAL_FILE played by its uri is not remote, so it is not counted as streaming.
                streaming = item.isRemote();
            }
            // Preparing is set before prepareAsync, so a pause that arrives before onPrepared
            // turns it into Paused.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            // currentItem already names the new track, so the error message refers to the track
            // that failed.
            fail();
        } catch (RuntimeException e) {
            // IllegalArgumentException and IllegalStateException for a source the player rejects
            fail();
        }
    }

    /**
     * Moves to the playlist's new current track for previous and next. Playback goes on there when
     * it was running; otherwise the player is released and only the current track moves.
     */
    private void moveTo(int index) {
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // Preparing counts as running, so a track still loading is replaced and prepared too.
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            load(index, -1);
        } else if (index != currentTrack) {
            releasePlayer();
            currentTrack = index;
            currentItem = playlist.get(index);
            broadcastTrackChanged();
            setState(PlaybackState.Stopped);
        }
    }

    private void resume() {
        // Without focus the track stays paused and prepared. pausedByFocusLoss is not set, so
        // regaining focus does not start it.
        if (audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            pausedByFocusLoss = false;
            player.start();
            setState(PlaybackState.Playing);
            // Any earlier callback is removed before posting, so only one update loop runs at a
            // time.
            handler.removeCallbacks(positionUpdater);
            handler.postDelayed(positionUpdater, 1000L);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            handler.removeCallbacks(positionUpdater);
            setState(PlaybackState.Paused);
            // Sent after the pause, so screens and the cache keep the exact stop point.
            broadcastPosition();
        } else if (state == PlaybackState.Preparing) {
            // onPrepared leaves the track paused.
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        audioFocusHelper.audioManager.abandonAudioFocus(audioFocusHelper);
        // Skipped when already stopped, so repeated stops send no extra broadcast or status.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared so getPosition and getDuration return -1 until the next onPrepared.
        prepared = false;
        streaming = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Only positive positions are applied; a fresh player already starts at 0.
        if (pendingSeek > 0) {
            player.seekTo(pendingSeek);
        }
        pendingSeek = -1;
        // Paused during preparation: the track stays paused, and its prepared position is sent
        // once.
        if (state == PlaybackState.Paused) {
            broadcastPosition();
        } else {
            resume();
        }
    }

    /**
     * The next track follows the playlist's repeat mode: OFF stops after the last track, ONE_TRACK
     * plays the same track again and ALL_TRACKS goes back to the first after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The finished track starts from its beginning next time.
        handler.removeCallbacks(positionUpdater);
        broadcastPosition(currentItem.uri, 0);
        final int next;
        if (playlist == null) {
            next = -1;
        } else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            next = currentTrack;
        } else if (currentTrack + 1 < playlist.size()) {
            next = currentTrack + 1;
        } else if (playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
            next = 0;
        } else {
            next = -1;
        }
        if (next == -1) {
            stop();
        } else {
            load(next, -1);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Handled, so onCompletion is not called as well.
        return true;
    }

    // The player failed on the current track: it is released and the track is stopped.
    private void fail() {
        // stop records STOPPED and broadcasts the state before the error is sent.
        stop();
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app264701.extra.ERROR_MESSAGE",
                getString(R.string.audio_unable_to_play, currentItem.title != null
                        && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri));
        sendBroadcast(intent);
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        if (canDuck) {
            if (player != null) {
                // Ducking lowers the volume to 20% without pausing; onFocusGained restores it to
                // full.
                player.setVolume(0.2f, 0.2f);
            }
        } else if (state == PlaybackState.Playing) {
            pause();
            pausedByFocusLoss = true;
        }
    }

    @Override
    public void onFocusGained() {
        if (player != null) {
            player.setVolume(1.0f, 1.0f);
        }
        // A pause the user asked for stays paused when focus returns.
        if (pausedByFocusLoss && state == PlaybackState.Paused && prepared) {
            resume();
        }
    }

    private void setState(PlaybackState state) {
        // Preparing is never recorded, so the cache keeps the previous status until playback
        // starts or stops.
        final boolean changed = state != this.state;
        this.state = state;
        if (changed && state != PlaybackState.Preparing) {
            // Paused maps to PAUSED and Stopped to STOPPED. Playing maps to STREAMING or PLAYING,
            // depending on streaming.
            recordStatus(state == PlaybackState.Paused ? CacheItem.CacheStatus.PAUSED
                    : state == PlaybackState.Stopped ? CacheItem.CacheStatus.STOPPED
                    : streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
        }
        if (playlist != null) {
            playlist.playbackState = state;
        }
        // The broadcast is sent even when the state did not change, for example when play
        // re-enters Preparing.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app264701.extra.STATE", state.name());
        intent.putExtra("com.mivorio.dev137436.app264701.extra.PLAYER_TYPE", playerType);
        // getCurrentItem is never null, so an empty item is sent before the first play.
        intent.putExtra("com.mivorio.dev137436.app264701.extra.CURRENT_ITEM", getCurrentItem());
        sendBroadcast(intent);
    }

    private void broadcastPosition() {
        // Nothing is sent before preparation, because the player's position is not yet valid.
        if (prepared) {
            broadcastPosition(currentItem.uri, player.getCurrentPosition());
        }
    }

    // As the list's cache sync does, so every screen shows the player's state.
    private void recordStatus(CacheItem.CacheStatus status) {
        if (audioCacheService != null && currentItem != null) {
            audioCacheService.putItem(currentItem.uri, status);
        }
    }

    private void broadcastPosition(String file, int position) {
        if (audioCacheService != null) {
            // The position is stored in the cache on every report, so it survives without any
            // screen listening.
            audioCacheService.putInt(file, position);
        }
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_POSITION_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app264701.extra.FILE", file);
        intent.putExtra("com.mivorio.dev137436.app264701.extra.SEEK_POSITION", position);
        sendBroadcast(intent);
    }

    private void broadcastTrackChanged() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_TRACK_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app264701.extra.TRACK_INDEX", currentTrack);
        sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // Sent only when the text changes. The broadcast carries no extra, so receivers read
        // getNowPlayingText.
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(intent);
        }
    }
}
