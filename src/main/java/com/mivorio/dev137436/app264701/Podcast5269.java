/*
 * Drives a podcast episode list backed by one Playlist, coordinating an audio playback service, an
 * audio cache service and a playlist manager service. In onCreate the playlist is either requested
 * from local storage through the manager (expandable case) or built from bundled resources, and
 * manager broadcasts later swap in a new Playlist and refresh the adapter. onStart binds both
 * services and registers four broadcast receivers, and onStop saves, cancels, unbinds and
 * unregisters in return, so service fields are only meaningful between the two. CacheSyncTask
 * reconciles cache entries with files on disk and with what the player is doing, and the adapter
 * is redrawn whenever anything changes. Context menu actions, ringtone permission flows and a
 * metadata dialog pair (a progress dialog, then an info dialog) share pending fields that each
 * path clears on its own outcome.
 */
package com.mivorio.dev137436.app264701;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener for the transport and indicator buttons, and the two
 * PlaylistAdapter callbacks for row long-press menus and row taps.
 */
public class Podcast5269 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Position of this class inside the activity_000_classes string array, found once in onCreate;
     * stays -1 when no entry matches and is passed to ActivityNames.getTitle for the share
     * fallback text.
     */
    int activityIndex = -1;

    /**
     * Kind of sound being assigned (1 ringtone, 2 notification, 3 alarm), doubling as the
     * permission request code; reset to -1 once a permission or settings outcome is handled.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the track waiting for a permission result, paired with
     * pendingPermissionType; -1 means nothing is pending.
     */
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the options menu exists; onCreateOptionsMenu
     * replays the animation, and the flag survives recreation through the saved state bundle.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists,
     * otherwise the item is removed.
     */
    private boolean needRefreshAction;
    /**
     * Static, so it is shared by every instance of this activity; it gates the download entries of
     * the row context menu.
     */
    private static boolean showDownloadOptions = true;

    private TextView header;
    /**
     * Last text shown in the track title view, kept so onCreate can put it back after recreation.
     */
    private String statusText;
    /**
     * May be replaced by the audio service's own Playlist instance on connect, so the list and the
     * service then share one object and its current index and playback state.
     */
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView, saved across recreation and
     * reapplied after the dialog lays out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Metadata loader started by dialog 3; cancelled when that progress dialog is cancelled or the
     * activity is destroyed, and nulled when its result arrives.
     */
    MetadataLoadTask metadataTask;
    /**
     * Track whose info is being fetched; it is parceled into saved state so a fetch can resume
     * after recreation, and a non-null value makes onCreate load with a zero max age.
     */
    AudioItem pendingTrackItem;
    boolean showingTrackInfo;
    /**
     * Volatile because it is written from the stats listener callback; it holds the uri whose last
     * stats fetch came back empty so the next request for that uri skips the network.
     */
    volatile String lastFailedStatsUri;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSource cacheSource;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private StreamMode streamType = StreamMode.STREAM;
    /**
     * One toast reused for repeat mode messages, so quick repeated taps replace its text instead
     * of queuing several toasts.
     */
    private Toast statusToast = null;

    // Progress tracking
    private SeekBar seekBar;
    private TextView currentTimeView;
    private boolean blinkVisible = false;
    private int pendingSeekPosition = -536870913;
    private int lastSeekPosition = -536870913;
    /**
     * Set true when the activity hands over a non-configuration instance during recreation and set
     * false again in onPause.
     */
    private boolean configurationChanging;

    // Service bindings
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean audioBound = false;
    /**
     * Set before bindService so onStart, playTrack and the cache receiver do not bind twice while
     * a connection is still pending; onStop clears it with the unbind.
     */
    private boolean audioBindRequested = false;
    /**
     * Connection for AudioService; the binder is expected to be a LocalBinder holding a reference
     * to the service instance.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Casting assumes the service returns a LocalBinder; any other binder type throws
            // ClassCastException here.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            audioBound = true;

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three outcomes: the service has a non-empty playlist equal to ours, so we adopt
                // its instance; it has none or an empty one, so ours is handed over; or it plays a
                // different non-empty playlist, which is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Adopting the service's object means index and state changes made by
                        // playback show up in the list without copying.
                        playlist = servicePlaylist;
                        // Same player type value used everywhere this activity hands a playlist to
                        // the service and sent as the PLAYER_TYPE extra in play intents.
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            // The adapter keeps its own playlist reference, so it must be
                            // repointed or it would keep drawing the replaced instance.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else
                {
                    // Give service a copy of our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }

                // Resync now because CacheSyncTask only marks PLAYING, STREAMING or PAUSED entries
                // when audioService is available.
                startCacheSyncTask();

                if (pendingStartPlayback)
                {
                    playTrack(0);
                    pendingStartPlayback = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };

    // AudioCacheService bindings
    private boolean cacheBindRequested;
    /**
     * cacheBound follows the connection callbacks; cacheBindRequested guards onStart against a
     * second bind while one is pending.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Connection for AudioCacheService, bound in onStart with the AudioCache START action.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;

            // The LOADED broadcast for this file name triggers another sync and list refresh in
            // AudioCacheServiceReceiver. A file already loaded is kept, with what changed since.
            audioCacheService.requestFile("Podcast5269_cache.dat");
            // Caching is switched on for the player only when it is playing this activity's
            // playlist, so another screen's playback is not affected.
            if (audioService != null && playlist != null && playlist.isSameAs(
                    audioService.getPlaylist()))
            {
                audioService.setCacheEnabled(true);
            }

            // The adapter may not exist yet when the playlist is still loading; setupList passes
            // the cache service in later in that case.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCache(audioCacheService);
            }

            // Sync now that the cache is reachable; CacheSyncTask does nothing while
            // audioCacheService is null.
            startCacheSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Drops the cache source and detaches the cache from the adapter so rows stop querying
            // a disconnected service.
            cacheSource = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCache(null);
            }
        }
    };
    /**
     * Receiver for cache broadcasts, created and registered in onStart and unregistered in onStop;
     * null when not registered.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    // Other event broadcasts
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is non-null only while registered, which lets onStart and onStop pair
     * registerReceiver and unregisterReceiver exactly once.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These three flags gate the set-as-ringtone, notification and alarm context actions, and
     * shareEnabled gates the share action.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;

    /**
     * True when the playlist comes from the manager service rather than from bundled resources; it
     * decides refresh, save and reload behaviour.
     */
    private boolean playlistExpandable;
    /**
     * When true, setupList and the service connection start playback at index 0, then clear it so
     * it fires once.
     */
    private boolean pendingStartPlayback;
    /**
     * Controls whether the share menu item is kept and pinned to the action bar or removed in
     * onCreateOptionsMenu.
     */
    private boolean showShareAction = false;

    // Toggles the visibility of the current time text
    private RepeatingRunner blinkTask = new RepeatingRunner(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each run applies the current flag and then flips it; since blinkVisible starts
            // false, the first run hides the time text, the second shows it, and so on.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Async tasks
    private Podcast5269.CacheSyncTask cacheSyncTask;
    /**
     * Runs off the UI thread and reads playlist, audioService and audioCacheService directly from
     * the activity; it returns a Boolean telling onPostExecute whether any cache entry changed so
     * the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Flips to true on any write to the cache service, which is what triggers the adapter
            // refresh.
            boolean changed = false;

            if (playlist != null && audioCacheService != null)
            {
                final boolean externalStorageAvailable;
                final String state = Environment.getExternalStorageState();
                // A read-only mount still counts because the task only checks whether cached files
                // exist.
                if (Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                {
                    externalStorageAvailable = true;
                } else
                {
                    externalStorageAvailable = false;
                }

                // Queued downloads are started only when Wi-Fi is available.
                final boolean wifiAvailable = ConnectivityChecker.isWifiAvailable();

                if (audioService != null)
                {
                    // Computed once per run; the per-item status rules below depend on whether the
                    // service is playing this list.
                    final boolean wasPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    // The current track is only relevant if our playlist is the one being played
                    final AudioItem currentItem;
                    if (wasPlaylist)
                    {
                        currentItem = audioService.getCurrentItem();
                    } else
                    {
                        // A placeholder item is used instead of null so isSameAs always receives
                        // an object when the service plays another playlist.
                        currentItem = AudioItem.empty();
                    }

                    int playlistLength = playlist.size();
                    // Stops between items when cancelled, as onStop does with cancel(true).
                    for (int i = 0; i < playlistLength && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.get(i);
                        if (item == null)
                        {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean isCurrent = item.isSameAs(currentItem);

                        if (audioCacheService.contains(uri))
                        {
                            // Clear the downloaded flag of entries whose cache file is gone
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // A downloaded flag with no file behind it, or with storage unmounted,
                            // is reset: for example a cached episode removed outside the app goes
                            // back to READY so it can be downloaded again.
                            if (cacheItem.downloaded
                                    && !(externalStorageAvailable && isCacheFileAvailable(uri)))
                            {
                                audioCacheService.putBoolean(uri, false);
                                // Downloadable again, as after a delete
                                audioCacheService.putItem(uri, CacheItem.CacheStatus.READY);
                                changed = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;
                            // Uses the same download arguments as the plain Download menu action;
                            // live streams and non-downloadable items stay queued.
                            if (wifiAvailable && status == CacheItem.CacheStatus.QUEUED)
                            {
                                if (item.isDownloadable() && !item.trackType.isLiveStream())
                                {
                                    audioCacheService.download(item.uri, false, false);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING
                                    || status == CacheItem.CacheStatus.STREAMING)
                                    && (!wasPlaylist || !isCurrent))
                            {
                                audioCacheService.putItem(uri, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's status mirrors the service: streaming gives
                        // STREAMING, local playback PLAYING, paused PAUSED; when neither playing
                        // nor paused, its status is left as it is.
                        if (wasPlaylist && isCurrent)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    audioCacheService.putItem(uri, CacheItem.CacheStatus.STREAMING);
                                    changed = true;
                                } else
                                {
                                    audioCacheService.putItem(uri, CacheItem.CacheStatus.PLAYING);
                                    changed = true;
                                }
                            } else if (audioService.isPaused())
                            {
                                audioCacheService.putItem(uri, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without an audio service only the file-existence check runs; playback
                    // statuses are left alone.
                    int playlistLength = playlist.size();
                    for (int i = 0; i < playlistLength && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.get(i);
                        if (item == null)
                        {
                            continue;
                        }
                        final String uri = item.uri;

                        if (audioCacheService.contains(uri)
                                && audioCacheService.getCacheItem(uri).downloaded
                                && !(externalStorageAvailable && isCacheFileAvailable(uri)))
                        {
                            audioCacheService.putBoolean(uri, false);
                            audioCacheService.putItem(uri, CacheItem.CacheStatus.READY);
                            changed = true;
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask returns Object; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            // A cancelled task, as after onStop, does not touch the adapter even if it found
            // changes.
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Static helper shared by all instances, used to decide whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();

    private void startCacheSyncTask()
    {
        // Each call starts a new task and replaces the stored reference; onStop cancels the task
        // held there.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute(new Void[0]);
    }

    private boolean isCacheFileAvailable(String uri)
    {
        // Treats the cache service's stored value for the uri as a file path; an empty or null
        // uri, or no cache service, counts as not available.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getValue(uri)).exists();
    }

    private void requestSetTrackAs(int ringtoneType, int index)
    {
        // Stored before any dialog or request so the rationale dialog, onRequestPermissionsResult
        // and onActivityResult can all find the track afterwards.
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = index;

        boolean requestPermission = false;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            requestPermission = true;
        }

        if (requestPermission)
        {
            // The system says an explanation should come first, so the dialog is shown and the
            // request only happens on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The stored kind (1, 2 or 3) is the request code, which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(
                                                Podcast5269.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        // Declining or dismissing the rationale abandons the
                                        // request and clears both pending values.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default:
                                    {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else
            {
                // No rationale needed: request straight away with the kind as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }

            // The work continues in onRequestPermissionsResult once the user answers.
            return;
        }
        else
        {
            // Permission already granted: map kind 1, 2, 3 to ringtone, notification and alarm;
            // any other kind does nothing but still clears the pending values.
            switch (ringtoneType)
            {
                case 1:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Loads a playlist from local storage
    private void loadPlaylist(long maxAgeMillis)
    {
        // The manager answers with PLAYLIST_LOADED when a saved file younger than maxAgeMillis
        // exists, or PLAYLIST_NOT_LOADED, which makes this activity expand the playlist from
        // resources instead.
        Intent intent = new Intent("com.mivorio.dev137436.app264701.Podcast5269.PlaylistManager.action.LOAD", null,
                this, Podcast5269_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app264701.PlaylistManager.extra.FILENAME",
                "Podcast5269_playlist.json");
        // onCreate passes 0 while track info is being shown or fetched and one day otherwise;
        // onRestart passes one day.
        intent.putExtra("com.mivorio.dev137436.app264701.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Both ringtone outcomes are received but produce no visible change here.
            if ("com.mivorio.dev137436.app264701.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if ("com.mivorio.dev137436.app264701.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // Hands the updated playlist to the audio service, keeping its current track
    private void updateServicePlaylist(Playlist updated)
    {
        // Without a service playlist the updated list is handed over as is; with one, the current
        // track and playback state are carried across first.
        if (audioService != null && updated != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                Playlist current = playlist;
                boolean samePlaylist;
                // Identical reference short-cuts the field-by-field comparison; a null current
                // playlist fails instanceof and counts as different.
                if (current == servicePlaylist)
                {
                    samePlaylist = true;
                } else if (current instanceof Playlist)
                {
                    // Compares every descriptive field and the item list, so a reload that only
                    // changed episodes makes the playlists differ.
                    samePlaylist = ObjectUtil.equal(servicePlaylist.name, current.name)
                            && ObjectUtil.equal(servicePlaylist.baseUri, current.baseUri)
                            && ObjectUtil.equal(servicePlaylist.uriTemplate, current.uriTemplate)
                            && ObjectUtil.equal(servicePlaylist.assetFolder, current.assetFolder)
                            && ObjectUtil.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtil.equal(servicePlaylist.type, current.type)
                            && ObjectUtil.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtil.equal(servicePlaylist.detailActivityName, current.detailActivityName)
                            && ObjectUtil.equal(servicePlaylist.items, current.items)
                            && ObjectUtil.equal(servicePlaylist.fileName, current.fileName);
                } else
                {
                    samePlaylist = false;
                }

                if (!samePlaylist)
                {
                    // The service is playing some unrelated playlist, so it is left alone and
                    // nothing is handed over.
                    if (!servicePlaylist.isSameAs(updated))
                    {
                        return;
                    }

                    // Test whether the currently-playing item
                    // is at the same index in the updated playlist
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // Example: the service's index 3 no longer holds the playing item because a
                    // new episode was added at the top; the loop finds the item at index 4 in the
                    // updated list by equals, and failing that indexOf by uri is tried.
                    if (currentTrack == -1
                            || !AudioItem.areSame(servicePlaylist.get(currentTrack),
                            audioService.getCurrentItem()))
                    {
                        // Find the index in the updated playlist
                        // of the currently-playing item
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            int itemIndex = -1;
                            if (updated.items != null && item != null)
                            {
                                int count = updated.items.size();
                                for (int i = 0; i < count; i++)
                                {
                                    if (item.equals(updated.items.get(i)))
                                    {
                                        itemIndex = i;
                                        break;
                                    }
                                }
                            }
                            // A -1 from both searches leaves currentTrack at -1, which
                            // isValidIndex then rejects.
                            if (itemIndex != -1)
                            {
                                currentTrack = itemIndex;
                            } else
                            {
                                currentTrack = updated.indexOf(item.uri);
                            }
                        } else
                        {
                            currentTrack = -1;
                        }
                    }
                    // An invalid index, such as -1, leaves the updated playlist's own current
                    // index unchanged.
                    if (updated.isValidIndex(currentTrack))
                    {
                        updated.setCurrentIndex(currentTrack);
                    }
                }

                // Copies the service's state so the list shows playing or paused icons correctly
                // after the swap.
                updated.playbackState = audioService.getPlaybackState();
            }

            // Reached both when the service had no playlist and when the current track was carried
            // over.
            audioService.setPlaylist(updated);
            audioService.playerType = 2;
        }
    }

    /**
     * Handles every reply from the playlist manager service; only the loaded and expanded cases
     * replace the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app264701.Podcast5269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean wasPlaylist = false;
                // Computed before the field is replaced, so it compares against the old list: true
                // when the service has no playlist or plays the one being replaced.
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)))
                {
                    wasPlaylist = true;
                }
                // Each reload gets repeat OFF and the shuffle mode from currentShuffleMode,
                // whatever the manager stored.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // The manager publishes its result in a static slot rather than in the intent.
                Playlist updated = Podcast5269_PlaylistManager.getCurrentPlaylist();
                if (updated != null)
                {
                    playlist = updated;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update audio service with new playlist
                    updateServicePlaylist(playlist);

                    // Update UI with the updated playlist
                    setupList();
                    // Writes the freshly loaded playlist back to its file through the manager.
                    savePlaylist();

                    // When the service had no playlist or played the old one, it gets the new
                    // instance itself so both share one object from now on.
                    if (wasPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilds the menu so the go-to-current-track item reflects the new playlist.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev137436.app264701.Podcast5269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No usable saved file, so the playlist is rebuilt from the bundled resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app264701.Podcast5269.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same swap as for a load, without an explicit save because expandPlaylist asks
                // the manager to save after expanding.
                boolean wasPlaylist = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)))
                {
                    wasPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist updated = Podcast5269_PlaylistManager.getCurrentPlaylist();
                if (updated != null)
                {
                    playlist = updated;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update audio service with new playlist
                    updateServicePlaylist(playlist);

                    setupList();

                    if (wasPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Expansion is finished, so the refresh spinner stops whether or not a playlist
                // came back.
                stopRefreshAnimation();

            } else if ("com.mivorio.dev137436.app264701.Podcast5269.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            } else if ("com.mivorio.dev137436.app264701.Podcast5269.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra(
                        "com.mivorio.dev137436.app264701.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // LoadState name.
                    LoadState result = LoadState.valueOf(status);
                    switch (result)
                    {
                        // Only an expansion failure stops the spinner; other errors leave the UI
                        // as it is.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every player broadcast is ignored unless the service is playing this activity's
            // playlist.
            if (!isPlayingPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev137436.app264701.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra(
                        "com.mivorio.dev137436.app264701.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.mivorio.dev137436.app264701.extra.PLAYER_TYPE", 0);
                // Any state change redraws every row so play and pause indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app264701.broadcast.POSITION_CHANGED".equals(
                    action))
            {
                if (seekBar != null)
                {
                    // Position in milliseconds, used for both the seek bar and the formatted time
                    // label.
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev137436.app264701.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
            } else if ("com.mivorio.dev137436.app264701.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action))
            {
            } else if ("com.mivorio.dev137436.app264701.broadcast.TRACK_CHANGED".equals(action))
            {
            } else if ("com.mivorio.dev137436.app264701.broadcast.ERROR".equals(action))
            {
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev137436.app264701.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // Player errors replace the track title text with the message.
                    setStatusText(errorMessage);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code requestWriteSettings uses to open the system write-settings
        // screen; on return the set-as-sound flow is retried, which next checks storage
        // permission.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                {
                    requestSetTrackAs(pendingPermissionType, pendingTrackIndex);
                }
            } else
            {
                // Still not allowed to write settings, so the pending request is dropped.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app264701.AudioCache.broadcast.STATUS_CHANGE".equals(
                    action))
            {
                // Any status change of a cache entry redraws the list so download progress and
                // badges update.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app264701.AudioCache.broadcast.DOWNLOADED".equals(
                    action) || "com.mivorio.dev137436.app264701.AudioCache.broadcast.ALREADY_IN_CACHE".equals(
                    action))
            {
                // The source uri identifies the track; downloads of uris not in this playlist are
                // ignored.
                String uriString = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0)
                {
                    int trackIndex = -1;
                    if (playlist != null)
                    {
                        trackIndex = playlist.indexOf(uriString);
                    }
                    if (trackIndex != -1)
                    {
                        boolean autoPlay = intent.getBooleanExtra(
                                "com.mivorio.dev137436.app264701.extra.AUTOPLAY", false);
                        // AUTOPLAY is set by the download-and-play action, so the finished or
                        // already cached file starts playing at its index.
                        if (autoPlay)
                        {
                            if (audioService != null)
                            {
                                // Give audio service a copy of our playlist
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                            }

                            Intent playIntent = new Intent("com.mivorio.dev137436.app264701.audio.action.PLAY", null,
                                    Podcast5269.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev137436.app264701.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev137436.app264701.extra.PLAYER_TYPE", 2);
                            startService(playIntent);

                            // Binds the audio service if this activity is not already bound or
                            // binding.
                            startAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app264701.AudioCache.broadcast.DELETED".equals(
                    action))
            {
                String uriString = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0)
                {
                    // The toast appears only for files that belong to this playlist.
                    if (playlist != null && playlist.indexOf(uriString) != -1)
                    {
                        Toast.makeText(Podcast5269.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev137436.app264701.AudioCache.broadcast.LOADED".equals(
                    action))
            {
                String cacheFilename = intent.getStringExtra(
                        "com.mivorio.dev137436.app264701.extra.FILENAME");
                // Only the reload of this activity's own cache file triggers a resync.
                if (cacheFilename != null && cacheFilename.equals(
                        "Podcast5269_cache.dat"))
                {
                    startCacheSyncTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev137436.app264701.AudioCache.broadcast.CANCELLED".equals(
                    action))
            {
            } else if ("com.mivorio.dev137436.app264701.AudioCache.broadcast.ERROR".equals(
                    action))
            {
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev137436.app264701.extra.ERROR_MESSAGE");
                // Empty messages are skipped so no blank toast is shown.
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast5269.this,
                            errorMessage,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private boolean isNewStatsUri(String uri)
    {
        // True for any uri that did not just fail; a null uri returns false. Example: after stats
        // for a stream uri came back empty, asking again for that uri returns false and the dialog
        // shows without fetching.
        if (uri != null && !uri.equals(lastFailedStatsUri))
        {
            return true;
        }

        return false;
    }

    private void requestWriteSettings(int pendingType, int pendingIndex)
    {
        // Stored first because the answer arrives later in onActivityResult under request code 50.
        pendingPermissionType = pendingType;
        pendingTrackIndex = pendingIndex;

        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Opens the system screen where the user can let this package
                                // modify system settings; the package: uri selects this app.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse(
                                                "package:com.mivorio.dev137436.app264701"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default:
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Created during field initialisation on the UI thread, so posted runnables run there and may
     * touch views.
     */
    private final Handler handler = new Handler();

    // Updates the progress indicator
    private Runnable progressUpdater = new Runnable()
    {
        // Reschedules itself every 1000 ms through the seek bar while the player is playing, and
        // stops once it is not playing or the seek bar is gone.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition =
                            audioService.getPosition();
                    // A -1 position means the player has none; the bar is set to -1 and the label
                    // reset to 0:00.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    } else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void setCurrentTime(String formatted)
    {
        // The view is looked up lazily on first use and then cached.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(formatted);
        }
    }

    private void setStatusText(String text)
    {
        // Kept even when no view exists so onSaveInstanceState still has the text.
        statusText = text;
        if (header == null)
        {
            header = (TextView) findViewById(R.id.track_title);
        }

        if (header != null)
        {
            header.setText(text);
        }
    }

    private void playTrack(int clickedIndex)
    {
        if (playlist != null)
        {
            // The current index is set before the service receives the playlist, which is how the
            // chosen track travels with it.
            playlist.setCurrentIndex(clickedIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            // The item comes from the adapter's playlist; it is null without an adapter or
            // playlist, and then nothing is started.
            item = adapter.playlist != null ? adapter.playlist.get(clickedIndex) : null;
        }

        if (item != null && audioService != null)
        {
            // Give audio service a copy of our playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app264701.extra.TRACK_INDEX",
                    clickedIndex);

            if (audioCacheService != null)
            {
                // The cache service keeps a saved playback position per uri; a negative value
                // means none, so no seek extra is added.
                int seekTo = audioCacheService.getInt(item.uri);
                if (seekTo >= 0)
                {
                    intent.putExtra("com.mivorio.dev137436.app264701.extra.SEEK_TO", seekTo);
                }
            }

            startService(intent);

            // Dropping the view reference makes setStatusText look it up again.
            header = null;

            // The same play intent is used to bind, so the activity is connected for progress and
            // state once playback begins.
            if (!audioBound)
            {
                audioBindRequested = true;
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setTrackAsSound(int index, int ringtoneType)
    {
        // Only a writable mount is accepted here, unlike the cache check, because the sound is set
        // from external storage.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            String ringtoneTypeName = soundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName), Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            // An out-of-range index leaves item null and ends in the could-not-get-item toast.
            if (playlist.isValidIndex(index))
            {
                item = playlist.get(index);
            }
            if (item != null)
            {
                final boolean liveStream = item.trackType.isLiveStream();
                // Live streams cannot become system sounds, so a toast names the sound kind
                // instead.
                if (liveStream)
                {
                    String ringtoneTypeName = soundTypeName(ringtoneType);

                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName), Toast.LENGTH_LONG).show();
                } else
                {
                    TelephonyManager telephonyManager =
                            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // Treated as a phone unless the telephony manager reports no phone type; a
                    // missing manager counts as a phone.
                    boolean isPhone = !(telephonyManager != null
                            && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
                    // Only ringtones are refused on devices without a phone; notification and
                    // alarm sounds still proceed.
                    if (!isPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        // The actual copying and registration run in SetRingtoneService, which
                        // reports back with RINGTONE_SET or ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app264701.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app264701.SetRingtoneService.AUDIO_FOLDER",
                                playlist.assetFolder);
                        intent.putExtra("com.mivorio.dev137436.app264701.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
            } else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }

        } else
        {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private String soundTypeName(int ringtoneType)
    {
        String ringtoneTypeName;
        // Throws for anything other than the three RingtoneManager types; callers in this class
        // only pass those three.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return ringtoneTypeName;
    }

    void showTrackInfo(final AudioItem track, final StationStats stats)
    {
        // Clearing these first marks the fetch as done, so cancelling dialog 3 afterwards no
        // longer cancels anything.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            // The stats listener may call this from another thread, so the dialog work is posted
            // to the UI thread.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");
                    // Compared by reference with the shared empty stats object, which stands for a
                    // failed fetch.
                    if (stats != null && stats != StationStats.empty())
                    {
                        String name = stats.getStationName();
                        if (name.length() > 0)
                        {
                            // Example: a stream titled Morning Show whose station is named Radio
                            // One shows Morning Show, a blank line, then Radio One.
                            trackInfoTitle = track.title + lineSeparator + lineSeparator + name;
                        } else
                        {
                            trackInfoTitle = track.title;
                        }
                        // A zero status shows offline; any other value shows online.
                        String status = stats.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        // Builds one multi-line block: status, current and unique listeners, peak,
                        // maximum and bitrate, each on its own line.
                        trackInfoShoutcast =
                                status +
                                        lineSeparator +
                                        getString(R.string.metadata_current_listeners,
                                                stats.currentListeners,
                                                stats.uniqueListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_peak_listeners,
                                                stats.peakListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_max_listeners,
                                                stats.maxListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_bitrate,
                                                stats.bitrate);
                    } else
                    {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info has no artist, album or year, so those sections are hidden in
                    // dialog 2.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Dialog 2 is created once and filled in onPrepareDialog on each show.
                    showDialog(2);
                }
            });
        }
    }

    private static String analyticsEventName()
    {
        // Evaluates to podcast_event.
        return "Podcast".toLowerCase() + "_event";
    }

    private String buildNowPlayingText(AudioItem item)
    {
        String trackInfo;
        if (item != null)
        {
            String title = item.title;
            // Example: title Ep 1, artist Ann, album Talks, no date gives Ep 1 (Ann, Talks)
            // followed by a space and the uri; with only a date the parentheses hold the formatted
            // date alone.
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0)
                {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0)
                {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    } else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    } else
                    {
                        if (hasYear)
                            title += DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                // The uri is always appended, so the shared text carries a link to the track.
                trackInfo = (title.length() > 0 ? title + " " : title) + item.uri;
            } else if (item.uri != null && item.uri.length() > 0)
            {
                // Use URL as title
                trackInfo = item.uri;
            } else
            {
                trackInfo = "";
            }
        } else
        {
            trackInfo = "";
        }
        // The final text is wrapped in the listening_to string; with an empty trackInfo the
        // wrapper is still returned.
        return getString(R.string.listening_to, trackInfo);
    }

    // Sets the tracks' repeat mode
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // Applied to the service, the playlist object and the preferences, so the mode holds for
        // current and later playback.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev137436.app264701.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                // Stored as the enum name, so renaming a RepeatMode constant changes what is read
                // back.
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on the UI thread.
                editor.commit();
            }
        }
        // The menu choices pass null and stay silent; only the repeat indicator button shows a
        // toast.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            if (statusToast == null)
            {
                statusToast = Toast.makeText(Podcast5269.this,
                        "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null)
            {
                statusToast.setText(toastMessage);
                statusToast.show();
            }
        }
    }

    private void showPermissionRationale(String explanation,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(explanation)
                .setPositiveButton(android.R.string.ok, clickListener);
        // Negative button shares the click listener
        dialogBuilder.setNegativeButton(android.R.string.cancel, clickListener);
        // Cancel, back press and outside taps reach cancelListener, which clears the pending
        // request.
        dialogBuilder.setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // This screen does not take over window colouring; the toolbar swatch arrives through
        // onToolbarSwatchReady instead.
        return false;
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu,
                                    int position)
    {
        // Local copy so the checks and later reads all use the same playlist object even if a
        // broadcast swaps the field.
        Playlist playlist = this.playlist;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.get(position);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(
                        R.string.audio_context_menu_title);
            if (audioCacheService != null)
            {
                // Remote downloadable items not yet cached get download and stream options;
                // everything else falls to the play controls in the else branch.
                if (item != null
                        && item.isDownloadable()
                        && !item.isLocalFile()
                        && !audioCacheService.isCached(item.uri))
                {
                    if (showDownloadOptions)
                    {
                        boolean canDownload = false;
                        if (audioCacheService != null)
                        {
                            CacheItem.CacheStatus status = audioCacheService.getType(item.uri);
                            // Downloading is offered unless the item is queued, downloading,
                            // downloaded or playing.
                            canDownload = status != CacheItem.CacheStatus.QUEUED
                                    && status != CacheItem.CacheStatus.DOWNLOADING
                                    && status != CacheItem.CacheStatus.DOWNLOADED
                                    && status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (canDownload)
                        {
                            // Download and play is withheld while the item is streaming; the plain
                            // download still appears.
                            if (audioCacheService.getType(item.uri) != CacheItem.CacheStatus.STREAMING)
                            {
                                menu.add(11, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only during an active download.
                    final boolean canCancelDownload = audioCacheService != null
                            && audioCacheService.getType(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (canCancelDownload)
                    {
                        menu.add(13, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    boolean canStream = false;
                    if (audioCacheService != null)
                    {
                        CacheItem.CacheStatus status = audioCacheService.getType(item.uri);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        canStream = status != CacheItem.CacheStatus.STREAMING
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (canStream)
                    {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // True only when the service plays this playlist and this row is its current
                    // track.
                    final boolean isPlaylistItem = audioService != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(position);
                    if (isPlaylistItem && audioService.isPlaying())
                    {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop is shown for a playing or paused current track, and rewind only when
                    // its position is past the start.
                    if (isPlaylistItem && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Offer a rewind if the track has a saved position
                    else if (audioCacheService.getInt(item.uri) > 0)
                    {
                        // For other tracks, a saved position above 0 in the cache is enough to
                        // offer rewind.
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else
                {
                    final boolean isPlaylistItem = audioService != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(position);
                    // The state comes from the playlist object, which is the service's own
                    // instance or was given the service state in updateServicePlaylist.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this very track is already playing.
                    if (!isPlaylistItem || state != AudioService.PlaybackState.Playing)
                    {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlaylistItem)
                    {
                        // Pause is also offered while preparing, so a starting track can be held
                        // before sound begins.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getInt(item.uri) > 0)
                    {
                        // Non-current tracks can still be rewound when the cache holds a saved
                        // position above 0.
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items whose file is in the cache.
                    if (item != null && audioCacheService.isCached(item.uri))
                    {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled)
            {
                // Group 4 is the share action handled in onContextItemSelected.
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast5269_activity_title);
    }

    private boolean isPlayingPlaylist()
    {
        boolean isPlaylist = false;
        if (audioService != null && playlist != null)
        {
            // isSameAs compares with whatever the service holds, which may be null.
            isPlaylist = playlist.isSameAs(audioService.getPlaylist());
        }
        return isPlaylist;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 come from requestSetTrackAs; a denial does nothing beyond clearing
        // the pending values below.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
            {
                // Unknown request codes go to the base class.
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
            }
        }

        // Cleared for every request code, including ones handled by the base class.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = false;
        // Before Android 6.0 apps need no special grant to write system settings, so the check
        // passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        } else
        {
            canWrite = true;
        }
        return canWrite;
    }

    @Override
    public final void onItemClick(int position)
    {
        // A negative position, as the adapter may report for a row no longer bound, is ignored.
        if (position >= 0)
        {
            Intent intent = new Intent(
                    Podcast5269.this,
                    Podcast5269_Episode.class);
            // CLEAR_TOP reuses an existing detail screen in the task instead of stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX",
                    position);

            // The detail screen reads the playlist from the manager's static slot, so it is set
            // before launching.
            Podcast5269_PlaylistManager.setCurrentPlaylist(playlist);

            // The detail screen opens after the interstitial ad through IntentRunnable.
            AdManager.showInterstitial(Podcast5269.this,
                    new IntentRunnable(Podcast5269.this, intent));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast5269_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class in the activity list by matching the package name plus each entry. For
        // example, entry Podcast5269 matches com.mivorio.dev137436.app264701.Podcast5269. The
        // index stays -1 when no entry matches.
        if (activityIndex == -1)
        {
            final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            final String thisClass = getClass().getName();
            final String classPrefix = getPackageName() + ".";
            int newIndex = -1;
            final int length = classNames.length;
            for (int i = 0; i < length; i++)
            {
                if (thisClass.equals(classPrefix + classNames[i]))
                {
                    newIndex = i;
                    break;
                }
            }
            activityIndex = newIndex;
        }

        // Restores the info dialog, pending fetch, status text and menu flags saved in
        // onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStatsUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Puts the restored text back into the title view.
                setStatusText(statusText);
            }

            startProgressPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // We won't start it playing just because it was loaded
        pendingStartPlayback = false;
        // When the manager is idle this activity decides how to get the playlist; when it is busy,
        // its pending broadcast will deliver one.
        if (!Podcast5269_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                long maxLoadAge;
                // A zero max age is used when an info dialog is showing or being fetched;
                // otherwise a saved playlist up to a day old is accepted.
                if (showingTrackInfo || pendingTrackItem != null)
                {
                    maxLoadAge = 0L;
                } else
                {
                    maxLoadAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxLoadAge);
            } else
            {
                // Non-expandable playlists are parsed straight from the bundled asset path, with
                // the detail activity set to the episode screen.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                        this);

                builder.playlistPath = "Podcast5269/podcast_playlist_264701_137436_5269";

                Playlist.PlaylistBuilder bundled = builder.parseBundledPlaylist(this);

                bundled.type = Playlist.PlaylistType.MANUAL;
                bundled.shuffleMode = currentShuffleMode();
                bundled.repeatMode = Playlist.RepeatMode.OFF;
                bundled.detailActivityName = "com.mivorio.dev137436.app264701.Podcast5269_Episode";

                playlist = bundled.build();

                // The list is filled at once because no broadcast will follow in this branch.
                setupList();
            }
        } else
        {
            // An update is in progress
            if (savedInstanceState == null)
            {
                // On a fresh start the flags are computed now; after recreation the restored
                // values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this);
            }

            // Only an expansion shows the spinner; a plain load or save does not.
            if (Podcast5269_PlaylistManager.isExpanding(this))
            {
                // There is an expand task running - show its progress
                startRefreshAnimation();
            }
        }
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation time is stored; -1 remains when no display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    private int displayRotation = -1;

    @Override
    protected void onStart()
    {
        super.onStart();

        // The default play mode can change in the preferences screen, so it is read on every
        // start.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        startAudioService();
        // Binding happens on each start because onStop always unbinds.
        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent bindIntent =
                    new Intent(
                            "com.mivorio.dev137436.app264701.AudioCache.action.START",
                            null, Podcast5269.this,
                            AudioCacheService.class);
            bindService(bindIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created fresh on each start; onStop unregisters and nulls them, so no
        // receiver is registered twice.
        if (cacheReceiver == null)
        {
            IntentFilter cacheFilter =
                    new IntentFilter("com.mivorio.dev137436.app264701.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev137436.app264701.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev137436.app264701.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev137436.app264701.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev137436.app264701.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev137436.app264701.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev137436.app264701.AudioCache.broadcast.ERROR");
            // The filter requires the default category, so broadcasts sent by these services must
            // carry it.
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, cacheFilter);
        }

        if (audioReceiver == null)
        {
            IntentFilter audioFilter =
                    new IntentFilter(
                            "com.mivorio.dev137436.app264701.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app264701.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app264701.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app264701.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app264701.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev137436.app264701.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app264701.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app264701.Podcast5269.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app264701.Podcast5269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app264701.Podcast5269.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app264701.Podcast5269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app264701.Podcast5269.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, filter);
        }
    }

    private void startAudioService()
    {
        // Binding is skipped when a connection exists or is pending; onStop resets both flags.
        if (!audioBound && !audioBindRequested)
        {
            audioBindRequested = true;
            Intent intent =
                    new Intent("com.mivorio.dev137436.app264701.audio.action.START", null,
                            Podcast5269.this, AudioService.class);
            // Uses the same player type value as every play intent in this class.
            intent.putExtra("com.mivorio.dev137436.app264701.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The helper decides this from the activity and the material style name.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Same resource array used in onCreate to compute activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // A value of -1 means no background colour was found, so the previous colour is kept.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable)
        {
            if (!(Podcast5269_PlaylistManager.isSaving(this)))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            // Interrupts the running sync; its onPostExecute will not touch the adapter after
            // this.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whether the connection completed or was only requested, then resets both flags
        // so onStart binds again.
        if (audioBound || audioBindRequested)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // The adapter lets go of the cache service before it is unbound, so rows stop calling into
        // it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCache(null);
        }

        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so the views are looked up again after the next start.
        header = null;
        seekBar = null;

        // The spinner is stopped; if expansion is still running, onCreate or a manager broadcast
        // restarts or stops it later.
        stopRefreshAnimation();
    }

    private void setupList()
    {
        if (recyclerView != null)
        {
            // The first call creates the adapter with the activity as both listeners; later calls
            // repoint the existing one and hand it the cache if bound.
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this, this,
                        playlist,
                        audioCacheService);
                recyclerView.setAdapter(adapter);
            } else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null)
                    {
                        adapter.setCache(audioCacheService);
                    }
                }
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                // Scrolls back to the first fully visible row saved by saveListPosition, or 0 if
                // nothing was saved.
                int position = settings.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(position);
            }
            // The cache sync needs the playlist, so it runs again once there is one.
            startCacheSyncTask();

            // Start player
            if (pendingStartPlayback && playlist != null
                    && audioService != null)
            {
                // Playback starts only when the player is stopped, or paused on a different
                // playlist, so a paused track from this list is not restarted.
                boolean wasPlaylist = playlist.isSameAs(
                        audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !wasPlaylist))
                {
                    playTrack(0);
                }
                // Cleared even if playback did not start, so the request fires at most once.
                pendingStartPlayback = false;
            }
        }
    }

    private Playlist.ShuffleMode currentShuffleMode()
    {
        // Supplies the shuffle mode given to every playlist this activity builds or loads.
        Playlist.ShuffleMode shuffleMode =
                Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            } else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Uses the first fully visible row; when none is fully visible, as with one tall row,
            // it falls back to 0.
            int firstVisibleIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1)
            {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor =
                        prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null)
                    {
                        // The playback state and current index are stored alongside the scroll
                        // position.
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void expandPlaylist()
    {
        // Uses the application context so the service intent does not depend on this activity
        // instance.
        final Intent intent = new Intent(
                "com.mivorio.dev137436.app264701.Podcast5269.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Podcast5269_PlaylistManager.class);

        Playlist.PlaylistBuilder builder
                = new Playlist.PlaylistBuilder(this);

        builder.playlistPath = "Podcast5269/podcast_playlist_264701_137436_5269";

        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityName = "com.mivorio.dev137436.app264701.Podcast5269_Episode";

        // The manager starts from this seeded empty playlist in its static slot and fills it from
        // the resource arrays given below.
        Podcast5269_PlaylistManager.setCurrentPlaylist(builder.build());

        // Parallel arrays of files, titles, descriptions and track types give one episode per
        // index.
        intent.putExtra(
                "com.mivorio.dev137436.app264701.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast5269_track_files);
        intent.putExtra(
                "com.mivorio.dev137436.app264701.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast5269_track_titles);
        intent.putExtra(
                "com.mivorio.dev137436.app264701.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast5269_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev137436.app264701.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast5269_track_types);
        intent.putExtra(
                "com.mivorio.dev137436.app264701.PlaylistManager.extra.FILENAME",
                "Podcast5269_playlist.json");
        // The manager saves the expanded playlist itself, which is why the PLAYLIST_EXPANDED
        // handler does not save.
        intent.putExtra(
                "com.mivorio.dev137436.app264701.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        // Spins until PLAYLIST_EXPANDED or an ERROR with status ERROR_EXPANDING arrives.
        startRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The item is only written when a fetch is pending, so a missing key restores as null.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo",
                    pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedStatsUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live only while the info dialog is up; otherwise the last
        // stored value is kept.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved on every pause so setupList can restore it later.
        saveListPosition();

        // A recreation sets it true again through onRetainCustomNonConfigurationInstance after
        // this.
        configurationChanging = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Returning to the screen refreshes an expandable playlist according to the manager's last
        // status: expanded means expand again, saved means reload a file up to a day old.
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            LoadState status = Podcast5269_PlaylistManager.getStatus(this);
            if (status == LoadState.EXPANDED)
            {
                expandPlaylist();
            } else if (status == LoadState.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    // Writes the playlist to a local file
    private void savePlaylist()
    {
        // The manager saves the playlist it finds in its static slot, so the slot is filled before
        // the service starts.
        Intent intent = new Intent("com.mivorio.dev137436.app264701.Podcast5269.PlaylistManager.action.SAVE", null,
                this, Podcast5269_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app264701.PlaylistManager.extra.FILENAME",
                "Podcast5269_playlist.json");
        Podcast5269_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startRefreshAnimation()
    {
        // With no menu yet the request is remembered and replayed when the menu is created.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressPending = false;
        } else
        {
            startProgressPending = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            // Clearing the action view brings back the normal refresh icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressPending = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is pinned to the action bar with an icon when enabled, otherwise removed.
        if (showShareAction)
        {
            MenuItem shareItem =
                    menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        // Keeps a reference to the refresh item so the spinner can be attached, and replays a
        // spinner requested before the menu existed.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
            {
                startRefreshAnimation();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoPlayingItem =
                menu.findItem(R.id.goto_current_track);
        if (gotoPlayingItem != null)
        {
            boolean visible = false;
            // The go-to-current-track item is visible only when the service plays this playlist
            // and it has a current index.
            if (playlist != null && audioService != null)
            {
                boolean wasPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (wasPlaylist && currentTrack != -1)
                {
                    visible = true;
                }
            } else
            {
                visible = false;
            }
            gotoPlayingItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Opens the episode screen for the playing track, or toasts when this playlist is
                // not playing or has no current track.
                if (playlist != null && audioService != null)
                {
                    boolean wasPlaylist = playlist.isSameAs(
                            audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();

                    if (wasPlaylist && currentTrack != -1)
                    {
                        Intent intent = new Intent(Podcast5269.this,
                                Podcast5269_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX",
                                currentTrack);
                        Podcast5269_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else
                    {
                        Toast.makeText(Podcast5269.this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(Podcast5269.this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;
            }

            // The three repeat choices apply silently; with no playlist the item is passed on to
            // the base class.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else
                {
                    handled = false;
                }
                break;
            }

            // Both shuffle choices are left for the base class to handle.
            case R.id.shuffle_mode_on:
            {
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                handled = false;
                break;
            }

            case R.id.refresh:
                // Saves the scroll position before expansion replaces the list, so setupList can
                // return to it.
                saveListPosition();
                expandPlaylist();

                String eventName = analyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.share:
            {
                String nowPlaying = "";
                // An active player gives the text: its now-playing text, unless it is the no-track
                // placeholder, followed by the current track's uri.
                if (audioService != null && audioService.isActive())
                {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0
                            && !text.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to,
                                text);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null)
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Build from playlist
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Falls back to naming this screen from the activity_000_classes list when nothing
                // better is found.
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to,
                            ActivityNames.getTitle(this, activityIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.preferences:
            {
                Intent prefsIntent = new Intent(this,
                        PodcastPreferences.class);
                startActivity(prefsIntent);
                handled = true;
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        // Unhandled items are offered to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The context menu item ID holds the track index,
        // the group ID holds the action.
        boolean handled;
        final int contextIndex = item.getItemId();
        // A -1 item ID carries no track index, so the base class handles it.
        if (contextIndex != -1)
        {
            switch (item.getGroupId())
            {
                // Each sound kind first needs permission to write system settings, then storage
                // permission; each is allowed only when its flag is on.
                case 1:
                {
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestSetTrackAs(1, contextIndex);
                        } else
                        {
                            requestWriteSettings(1, contextIndex);
                        }
                    }
                    break;
                }

                case 2:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestSetTrackAs(2, contextIndex);
                        } else
                        {
                            requestWriteSettings(2, contextIndex);
                        }
                    }
                    break;
                }

                case 3:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestSetTrackAs(3, contextIndex);
                        } else
                        {
                            requestWriteSettings(3, contextIndex);
                        }
                    }
                    break;
                }

                case 4:
                {
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;

                        if (playlist != null)
                        {
                            // The shared text is built from the chosen row, not from what is
                            // playing.
                            final AudioItem audioItem = playlist.get(contextIndex);
                            if (audioItem != null)
                            {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0)
                                {
                                    nowPlaying = getString(R.string.listening_to,
                                            ActivityNames.getTitle(this, activityIndex));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }

                // Showing dialog 3 makes onPrepareDialog start loading metadata for
                // pendingTrackItem.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.get(contextIndex);
                        if (audioItem != null)
                        {
                            boolean liveStream = audioItem.trackType.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem =
                                playlist.get(contextIndex);
                        // Download and play: the cache service call requests autoplay directly;
                        // when not bound, an intent with AUTOPLAY true does the same, and the
                        // DOWNLOADED broadcast then starts playback.
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.trackType.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false,
                                        true);
                            } else
                            {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev137436.app264701.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev137436.app264701.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev137436.app264701.extra.AUTOPLAY",
                                        true);
                                startService(downloadIntent);
                            }
                            String eventName = analyticsEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem =
                                playlist.get(contextIndex);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.trackType.isLiveStream())
                        {
                            // Plain download without autoplay, through the bound service or a
                            // DOWNLOAD intent when not bound.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false,
                                        false);
                            } else
                            {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev137436.app264701.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev137436.app264701.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev137436.app264701.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }

                case 13:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem =
                                playlist.get(contextIndex);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case 14:
                {
                    // Both stream and play use playTrack; the audio service decides how to play
                    // the item.
                    playTrack(contextIndex);

                    String eventName = analyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    break;
                }

                case 15:
                {
                    playTrack(contextIndex);

                    String eventName = analyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    break;
                }

                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean wasPlaylist = playlist.isSameAs(
                                audioService.getPlaylist());

                        // Pause and stop are sent only when the row is the service's current track
                        // in this playlist.
                        if (wasPlaylist && playlist.isCurrent(contextIndex))
                        {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);

                            Intent intent =
                                    new Intent(audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean wasPlaylist = playlist.isSameAs(
                                audioService.getPlaylist());
                        if (wasPlaylist && playlist.isCurrent(contextIndex))
                        {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);

                            Intent intent =
                                    new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean dataChanged;
                        boolean wasPlaylist = playlist.isSameAs(
                                audioService.getPlaylist());
                        if (wasPlaylist && playlist.isCurrent(contextIndex))
                        {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);

                            // Rewinding the playing track seeks the player to 0 and clears its
                            // saved position; other tracks only have their saved position reset.
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                String uri = playlist.getUri(contextIndex);
                                audioCacheService.putInt(uri, 0);
                            }
                            dataChanged = true;
                        } else if (audioCacheService != null)
                        {
                            String uri = playlist.getUri(contextIndex);
                            audioCacheService.putInt(uri, 0);
                            dataChanged = true;
                        } else
                        {
                            dataChanged = false;
                        }
                        // A refresh follows so the row's progress indicator drops back to 0.
                        if (dataChanged)
                        {
                            // Update UI
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem =
                                playlist.get(contextIndex);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                // Deletes through the bound service, or through a DELETE intent
                                // when not bound; the DELETED broadcast then shows the toast.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else
                            {
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev137436.app264701.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.mivorio.dev137436.app264701.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                    // Unknown groups return straight away, skipping handled = true below.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play needs the bound service; without it the tap does nothing.
                if (audioService != null)
                {
                    // Give audio service a copy of our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            Podcast5269.this, audioService.getClass());
                    // The current index of this playlist, or 0 when there is no playlist.
                    playIntent.putExtra("com.mivorio.dev137436.app264701.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);

                    playIntent.putExtra("com.mivorio.dev137436.app264701.extra.PLAYER_TYPE", 2);

                    startService(playIntent);

                    String eventName = analyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, Podcast5269.this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null, Podcast5269.this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev)
            {
                // While the service plays this list the service moves to the previous track;
                // otherwise only the list's own cursor moves and the rows redraw.
                if (isPlayingPlaylist())
                {
                    Intent prevIntent =
                            new Intent(audioService.getPreviousAction(),
                                    null, Podcast5269.this,
                                    audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(Podcast5269.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next)
            {
                // Same rule as previous: the service advances when it plays this list, otherwise
                // the playlist advances manually.
                if (isPlayingPlaylist())
                {
                    Intent nextIntent =
                            new Intent(audioService.getNextAction(),
                                    null, Podcast5269.this,
                                    audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(Podcast5269.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle)
            {
                // Works out the opposite shuffle mode and its message without applying either.
                Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
                String message = "";
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }

            } else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for
                // each step.
                Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // Fills the info dialog; each section with an empty value has its heading, divider
                // and text hidden.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView detail = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (detail != null)
                    {
                        // An empty title shows the no-title placeholder instead of a blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            detail.setText(trackInfoTitle);
                        } else
                        {
                            detail.setText(
                                    getString(R.string.track_has_no_title));
                        }
                    }
                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                    detail = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistLabel != null)
                            artistLabel.setVisibility(View.VISIBLE);
                        if (artistSeparator != null)
                            artistSeparator.setVisibility(View.VISIBLE);
                        if (detail != null)
                        {
                            detail.setText(trackInfoArtist);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (artistLabel != null)
                            artistLabel.setVisibility(View.GONE);
                        if (artistSeparator != null)
                            artistSeparator.setVisibility(View.GONE);
                        if (detail != null)
                        {
                            detail.setVisibility(View.GONE);
                        }
                    }
                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                    detail = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumLabel != null)
                            albumLabel.setVisibility(View.VISIBLE);
                        if (albumSeparator != null)
                            albumSeparator.setVisibility(View.VISIBLE);
                        if (detail != null)
                        {
                            detail.setText(trackInfoAlbum);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (albumLabel != null)
                            albumLabel.setVisibility(View.GONE);
                        if (albumSeparator != null)
                            albumSeparator.setVisibility(View.GONE);
                        if (detail != null)
                        {
                            detail.setVisibility(View.GONE);
                        }
                    }
                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                    detail = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearLabel != null)
                            yearLabel.setVisibility(View.VISIBLE);
                        if (yearSeparator != null)
                            yearSeparator.setVisibility(View.VISIBLE);
                        if (detail != null)
                        {
                            detail.setText(trackInfoYear);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (yearLabel != null)
                            yearLabel.setVisibility(View.GONE);
                        if (yearSeparator != null)
                            yearSeparator.setVisibility(View.GONE);
                        if (detail != null)
                        {
                            detail.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                    detail = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastLabel != null)
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        if (shoutcastSeparator != null)
                            shoutcastSeparator.setVisibility(View.VISIBLE);
                        if (detail != null)
                        {
                            detail.setText(trackInfoShoutcast);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (shoutcastLabel != null)
                            shoutcastLabel.setVisibility(View.GONE);
                        if (shoutcastSeparator != null)
                            shoutcastSeparator.setVisibility(View.GONE);
                        if (detail != null)
                        {
                            detail.setVisibility(View.GONE);
                        }
                    }
                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                    detail = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionLabel != null)
                            descriptionLabel.setVisibility(View.VISIBLE);
                        if (descriptionSeparator != null)
                            descriptionSeparator.setVisibility(View.VISIBLE);
                        if (detail != null)
                        {
                            detail.setText(trackInfoDescription);
                            detail.setVisibility(View.VISIBLE);

                            // The scroll is posted because the dialog has not laid out yet and an
                            // immediate scrollTo would be lost.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Podcast5269.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        if (descriptionLabel != null)
                            descriptionLabel.setVisibility(View.GONE);
                        if (descriptionSeparator != null)
                            descriptionSeparator.setVisibility(View.GONE);
                        if (detail != null)
                        {
                            detail.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
            {
                final AudioItem item = pendingTrackItem;
                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        // Live streams get station stats over HTTP, unless the last fetch for this
                        // uri failed, in which case the dialog shows at once without stats.
                        if (isNewStatsUri(item.uri))
                        {
                            pendingTrackItem = item;
                            HtmlMetadataTask task = new HtmlMetadataTask(
                                    new HtmlMetadataTask.Listener()
                                    {
                                        @Override
                                        public void onStatsLoaded(StationStats stats)
                                        {
                                            // Marks the uri as failed so isNewStatsUri will skip
                                            // it next time.
                                            if (stats == null || stats == StationStats.empty())
                                            {
                                                lastFailedStatsUri = item.uri;
                                            }
                                            showTrackInfo(item, stats);
                                        }
                                    });
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else
                        {
                            showTrackInfo(item, StationStats.empty());
                        }
                    } else
                    {
                        pendingTrackItem = item;
                        // The shared listener closes the progress dialog and falls back to the
                        // playlist title and description when the loaded ones are empty.
                        MetadataLoadTask.Listener listener = new MetadataLoadTask.Listener()
                        {
                            @Override
                            public void onMetadataLoaded(String title, String album, String artist,
                                    String year, String description)
                            {
                                metadataTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);

                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = description != null && description.length() > 0
                                        ? description : item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;

                                showDialog(2);
                            }
                        };
                        // Asset items are read from the APK; the path joins the playlist's asset
                        // folder and the uri, for example folder audio and uri ep1.mp3 give
                        // audio/ep1.mp3.
                        if (item.isAsset())
                        {
                            AssetLoadTask task = new AssetLoadTask(listener);
                            metadataTask = task;
                            try
                            {
                                String uriString = item.uri;
                                String folder = playlist.assetFolder;
                                String path = folder != null && !("".equals(folder))
                                        ? folder + "/" + uriString : uriString;

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e)
                            {
                                // When the asset cannot be opened the fetch is abandoned and a
                                // toast is posted after the progress dialog is removed.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);

                                            Toast.makeText(Podcast5269.this,
                                                    getString(R.string.metadata_for,
                                                            item.title),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else
                        {
                            // Non-asset, non-stream items are read from their uri.
                            UrlMetadataTask task = new UrlMetadataTask(
                                    listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else
                {
                    // With no pending item the progress dialog is closed and a toast explains
                    // there is no metadata.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);

                                Toast.makeText(Podcast5269.this,
                                        R.string.no_metadata_for_selected_track,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Dialogs are built once and reused by showDialog until removeDialog drops them; 2 is the
        // info dialog, 3 the progress dialog.
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which)
                                    {
                                        // Both OK and cancel clear the flag so the dialog is not
                                        // shown again after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public final void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;

                                    }
                                })
                                .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling only acts while a fetch is running; the task is cancelled and
                        // the dialog removed so a new fetch can build it again.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Stops any metadata fetch so its listener cannot show dialogs for a finished activity.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        // Release service instance to avoid leaking
        audioService = null;
    }

    @Override
    protected void setContentView()
    {
        // The layout is audio_main.
        setContentView(R.layout.audio_main);
    }
}
