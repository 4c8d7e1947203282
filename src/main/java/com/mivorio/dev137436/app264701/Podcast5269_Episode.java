/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline copy
 * through two bound services, AudioService and AudioCacheService. onStart picks the playlist and
 * track, binds both services and registers three broadcast receivers. onStop saves the cache file,
 * unbinds the services and unregisters the receivers, so every service field can be null at any
 * time and each use checks it. showTrack fills the page for trackIndex, and the receivers and
 * service connections keep the buttons, seek bar, status text and menu items in step with service
 * broadcasts. Play requests go through startPlayback, and seek positions are stored per file URI
 * in the cache service so a reopened episode resumes where it was.
 */
package com.mivorio.dev137436.app264701;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev137436.app264701.AudioService.PlaybackState;
import com.mivorio.dev137436.app264701.CacheItem.CacheStatus;

import java.util.Date;

/**
 * An activity built on MivorioActivity; the overridden hooks near the end (setContentView,
 * isToolbarEnabled, isDetailActivity, onToolbarSwatchReady and the analytics getters) supply this
 * screen's layout, toolbar behaviour and names to that base class.
 */
public class Podcast5269_Episode extends MivorioActivity
{
  /**
   * Ids for entries added to the audio context menu by addMenuItem and dispatched in
   * onContextItemSelected; they only need to differ from each other and from the ids the base
   * class handles in its own onContextItemSelected.
   */
  private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_DOWNLOAD = 12;
  private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_STREAM = 14;
  private static final int CONTEXT_PLAY = 15;
  private static final int CONTEXT_PAUSE = 16;
  private static final int CONTEXT_STOP = 17;
  private static final int CONTEXT_REWIND = 18;
  private static final int CONTEXT_DELETE = 19;

  /**
   * Position of this screen's parent class name within whichever of the two class-name arrays
   * matched in onCreate, or -1 if none did; showTrack passes it to ActivityNames.getName.
   */
  int parentClassIndex = -1;
  
  /**
   * Set by the connection callbacks and cleared in onServiceDisconnected and onStop, so code that
   * calls into either service first checks it for null.
   */
  private AudioService     audioService;
  private AudioCacheService audioCacheService;
  /**
   * audioBound turns true only once the connection hands over a live service, while
   * audioBindRequested turns true as soon as bindService is called; onStart uses both so it never
   * binds twice, and onStop uses either so it unbinds whenever a bind was made.
   */
  private boolean          audioBound;
  private boolean          audioBindRequested;
  /**
   * Unlike audioBound, cacheBound is set before the null check in the cache connection, so it can
   * be true while audioCacheService is still null.
   */
  private boolean          cacheBound;
  private boolean          cacheBindRequested;
  /**
   * Shared with AudioService when the connection finds that both hold the same playlist, so
   * playback state and current index read from it then match the service.
   */
  private Playlist         playlist;
  /**
   * Index of the episode on screen, or -1 before any is shown; showTrack changes it only to an
   * index the playlist returns an item for, and onSaveInstanceState keeps it under the key
   * "Track".
   */
  private int              trackIndex = -1;
  
  private TextView         statusText;
  private ImageButton      playButton;
  private ImageButton      pauseButton;
  private View             buttonsView;
  private ProgressBar      downloadProgress;
  
  /**
   * Taken from the inflated menu in onCreateOptionsMenu and null until then, which is why every
   * visibility update checks each one first.
   */
  private MenuItem         gotoCurrentTrackItem;
  private MenuItem         downloadItem;
  private MenuItem         cancelDownloadItem;
  private MenuItem         deleteItem;
  
  /**
   * While false, onCreateOptionsMenu removes the share entry instead of pinning it to the toolbar.
   */
  private boolean          shareEnabled = false;
  /**
   * Replaced in onStart by PodcastPreferences.getDefaultPlayMode; the play button and the Play
   * context entry pass it to startPlayback, where it decides between streaming and downloading an
   * uncached remote episode.
   */
  private StreamMode       playMode = StreamMode.STREAM;
  /**
   * Static, so one setting applies to every instance; it gates the download entries in both the
   * options menu and the context menu.
   */
  private static boolean   downloadsEnabled = true;
  
  /**
   * Runs the delayed status restore after a cached file is deleted.
   */
  private final Handler    handler = new Handler();
  private AudioServiceReceiver            audioServiceReceiver;
  private FileDownloaderReceiver          fileDownloaderReceiver;
  private AudioCacheServiceReceiver       audioCacheServiceReceiver;
  
  /**
   * Colour used for the play and pause icons and the time, status, track and date texts; applyTint
   * replaces it.
   */
  private int tintColor = 0xDFFFFFFF;
  /**
   * Static and shared by all instances; isParentReachable delegates to it.
   */
  private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
  
  private TextView         totalTimeText;
  private TextView         currentTimeText;
  /**
   * Looks the seek bar up lazily and stores it in the seekBar field, so callers that test
   * getSeekBar() for null can then use the field directly; onStop clears the field, forcing a
   * fresh lookup on the next use.
   */
  private SeekBar getSeekBar()
  {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    return seekBar;
  }
  private SeekBar          seekBar;
  /**
   * Flipped by the blinker on each run to alternate the current time text between visible and
   * invisible.
   */
  private boolean          blinkVisible;
  
  /**
   * Last toolbar swatch colour received, also painted behind the music controls and the episode
   * header.
   */
  private int toolbarSwatchColor;

  /**
   * Prefers the status the cache service records for the file and falls back to the given default
   * when there is no cache service or it reports NONE; for example, NONE with default PLAYING
   * shows PLAYING, while a recorded DOWNLOADED shows DOWNLOADED.
   */
  private CacheItem.CacheStatus resolveCacheStatus(String file, CacheItem.CacheStatus defaultCacheStatus)
  {
    CacheItem.CacheStatus status = audioCacheService != null
        ? audioCacheService.getType(file)
        : CacheItem.CacheStatus.NONE;
    return status == CacheItem.CacheStatus.NONE ? defaultCacheStatus : status;
  }

  // -1 means: take the tint from the toolbar theme
  private void applyTint(int color)
  {
    // With the -1 request and a toolbar theme attribute that resolves to 0, tintColor keeps its
    // previous value and that value is reapplied to the views below.
    if (color == -1)
    {
      int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        tintColor = ThemeUtils.getThemeColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    }
    else
      tintColor = color;

    // SRC_IN keeps each icon's shape and alpha but replaces its colours with tintColor, so one
    // colour serves both the play and the pause image.
    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null)
      view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

    view = (ImageView) findViewById(R.id.pause);
    if (view != null)
      view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(tintColor);

    textView = (TextView) findViewById(R.id.status_text);
    if (textView != null)
      textView.setTextColor(tintColor);

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(tintColor);

    textView = (TextView) findViewById(R.id.track_text);
    if (textView != null)
      textView.setTextColor(tintColor);

    textView = (TextView) findViewById(R.id.date_text);
    if (textView != null)
      textView.setTextColor(tintColor);
  }

  /**
   * Returning false tells the base class not to apply its custom window colour to this screen.
   */
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Follows AudioService broadcasts (state, position, track and error) and mirrors them on this
   * page; it is registered in onStart and unregistered in onStop, so it only runs while the screen
   * is started.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      
      // STATE_CHANGED carries the state as a PlaybackState name, the sender's player type and the
      // item being played.
      if ("com.mivorio.dev137436.app264701.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev137436.app264701.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app264701.extra.CURRENT_ITEM");

        // The broadcast applies to this page only when it comes from the same player type 2 that
        // this activity sends, and the playlist's current index and item match the track on
        // screen; any other state change resets this page to a stopped look.
        if (playerType != 2 ||
            playlist == null ||
            currentItem == null ||
            playlist.getCurrentIndex() != trackIndex ||
            !currentItem.isSameAs(playlist.getCurrentItem()))
        {
          resetSeekBar();
          updatePlayControls(false);
          stopProgressBlink();
          
          return;
        }
        
        // The state extra must be the exact name of a PlaybackState constant, since Enum.valueOf
        // throws on any other string and on null.
        PlaybackState playbackState = PlaybackState.valueOf(state);
        
        updatePlayControls(playbackState == PlaybackState.Playing);
        if (playbackState == PlaybackState.Playing)
        {
          // Playing re-reads duration and position from the service, which also restarts the
          // once-a-second progressUpdater, and shows the recorded cache status or PLAYING if none.
          syncWithService();
          stopProgressBlink();
          showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
        }
        else if (playbackState == PlaybackState.Paused)
        {
          // Paused makes the current time text blink to mark the halted position.
          startProgressBlink();
          showCacheStatus(CacheItem.CacheStatus.PAUSED);
        }
        else if (playbackState == PlaybackState.Stopped)
        {
          // Stopped clears the bar and time and shows the recorded status; showCacheStatus renders
          // STOPPED as blank text.
          resetSeekBar();
          stopProgressBlink();
          showCacheStatus(resolveCacheStatus(getCurrentFileUri(),
                          CacheItem.CacheStatus.STOPPED));
        }
        else if (playbackState == PlaybackState.Preparing)
        {
          // Preparing shows the buffering message only for a remote episode with no cached copy,
          // or when the cache service is unknown; local and cached files prepare without it.
          stopProgressBlink();
          if (playlist != null)
          {
            AudioItem audioItem = playlist.get(trackIndex);
            if (audioItem != null && audioItem.isRemote())
            {
              if (audioCacheService == null ||
                  !audioCacheService.isCached(audioItem.uri))
              {
                setStatusMessage(getString(R.string.buffering));
              }
            }
          }
        }
        // The go-to-current-track entry is refreshed only when playback is running, since that is
        // when the service's current index is settled.
        if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
          updateGotoCurrentTrackItem();
      }
      else if ("com.mivorio.dev137436.app264701.broadcast.POSITION_CHANGED".equals(action))
      {
        // Position updates for any other file are ignored, so a different episode playing in the
        // background does not move this page's bar.
        String file = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.FILE");
        if (isCurrentFile(file))
        {
          int position = intent.getIntExtra("com.mivorio.dev137436.app264701.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatMillis(position));
          }
  
          // Each reported position is also stored for the file, which is what restoreProgress and
          // syncWithService read back when the track is shown again.
          if (audioCacheService != null)
            audioCacheService.putInt(file, position);
        }
      }
      else if ("com.mivorio.dev137436.app264701.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
      }
      else if ("com.mivorio.dev137436.app264701.broadcast.TRACK_CHANGED".equals(action))
      {
        // An announced track equal to the one on screen does not rebuild the page.
        int newTrackIndex = intent.getIntExtra("com.mivorio.dev137436.app264701.extra.TRACK_INDEX", -1);
        if (newTrackIndex != trackIndex)
          showTrack(newTrackIndex);
      }
      else if ("com.mivorio.dev137436.app264701.broadcast.ERROR".equals(action) && audioService != null)
      {
        // Audio errors are shown only while the service is bound to this screen.
        showCacheStatus(CacheStatus.ERROR);
      }
    }
  }
  
  /**
   * Follows FileDownloader progress, cancel and error broadcasts for the file on screen and
   * updates the status text, the download progress bar and the menu.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      
      if ("com.mivorio.dev137436.app264701.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String file = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.FROM_URI");
        // Broadcasts without a file, or for a file other than the one shown, are dropped;
        // getCurrentFileUri returns the empty string when no track is shown, so nothing matches
        // then.
        if (file == null || file.length() == 0 || !file.equals(getCurrentFileUri()))
          return;
        long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app264701.extra.PROGRESS_BYTES", 0L);
        long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app264701.extra.TOTAL_BYTES", 0L);
        
        // A known total gives an "x of y" message and a determinate bar; an unknown total of 0 or
        // less only reports how much has arrived.
        if (totalBytes > 0)
        {
          setStatusMessage(TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
          
          // Both byte counts go through the same TimeFormatter.toProgressValue conversion, keeping
          // the bar's max and progress in the same units.
          int progressKb = TimeFormatter.toProgressValue(progressBytes);
          int totalKb = TimeFormatter.toProgressValue(totalBytes);
          if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
          
          if (downloadProgress != null)
          {
            downloadProgress.setMax(totalKb);
            downloadProgress.setProgress(progressKb);
            // The bar stays visible only while progress is below the total and disappears once
            // they meet.
            downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
          }
        }
        else
          setStatusMessage(TimeFormatter.formatDownloadedSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
        // A download in progress can change which of the download, cancel and delete entries
        // apply.
        updateMenuItems();
      }
      else if ("com.mivorio.dev137436.app264701.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String file = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.FROM_URI");
        if (file == null || file.length() == 0 || !file.equals(getCurrentFileUri()))
          return;
        showCacheStatus(CacheStatus.CANCELLED);
        if (downloadProgress == null)
          downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
          downloadProgress.setVisibility(View.GONE);
        updateMenuItems();
      }
      else if ("com.mivorio.dev137436.app264701.FileDownloader.broadcast.ERROR".equals(action))
      {
        String file = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.FROM_URI");
        if (file == null || file.length() == 0 || !file.equals(getCurrentFileUri()))
          return;
        String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.ERROR_MESSAGE");
        // A non-empty error text from the sender is shown inside the error_message template;
        // otherwise the generic ERROR label is shown.
        if (errorMessage != null && errorMessage.length() > 0)
          setStatusMessage(context.getString(R.string.error_message, errorMessage));
        else
          showCacheStatus(CacheStatus.ERROR);
        if (downloadProgress == null)
          downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
          downloadProgress.setVisibility(View.GONE);
        updateMenuItems();
      }
    }
  }
  
  /**
   * Follows AudioCacheService broadcasts about loading the cache file and about downloading,
   * caching, deleting, cancelling and status changes for the file on screen.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      
      if ("com.mivorio.dev137436.app264701.AudioCache.broadcast.LOADED".equals(action))
      {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.FILENAME");
        // Only the load of this screen's own cache file, the same name requested on connect and
        // saved in onStop, refreshes the menu.
        if (filename == null || !filename.equals("Podcast5269_cache.dat"))
          return;
        updateMenuItems();
      }
      else if ("com.mivorio.dev137436.app264701.AudioCache.broadcast.DOWNLOADING".equals(action))
      {
        String file = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.FROM_URI");
        if (file == null || file.length() == 0 || !file.equals(getCurrentFileUri()))
          return;
        updateMenuItems();
      }
      else if ("com.mivorio.dev137436.app264701.AudioCache.broadcast.DOWNLOADED".equals(action) ||
               "com.mivorio.dev137436.app264701.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the file now exists locally, so the
        // progress bar is hidden and the menu switches to the cached set.
        String file = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.FROM_URI");
        if (file == null || file.length() == 0 || !file.equals(getCurrentFileUri()))
          return;
        if (downloadProgress == null)
          downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
          downloadProgress.setVisibility(View.GONE);
        updateMenuItems();
        
        // AUTOPLAY comes back true for downloads started by the download-and-play entry or by
        // startPlayback's download path, and then playback starts as soon as the file is ready.
        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app264701.extra.AUTOPLAY", false);
        if (autoPlay)
        {
          Intent playCurrentIntent =
            new Intent("com.mivorio.dev137436.app264701.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

          showCacheStatus(CacheItem.CacheStatus.PLAYING);
          if (file != null && audioCacheService != null && playlist != null)
          {
            // The position comes from the service when bound and -1 otherwise; with a position the
            // cache records it together with the new status, without one only the status.
            int seekPosition = audioService != null ? audioService.getPosition() : -1;
            if (seekPosition != -1)
              audioCacheService.putIntWithType(file, seekPosition, CacheItem.CacheStatus.PLAYING);
            else
              audioCacheService.putItem(file, CacheItem.CacheStatus.PLAYING);
          }
          // Unlike startPlayback, this PLAY intent carries no SEEK_TO extra, only the track index
          // and player type.
          playCurrentIntent.putExtra("com.mivorio.dev137436.app264701.extra.TRACK_INDEX", trackIndex);
          playCurrentIntent.putExtra("com.mivorio.dev137436.app264701.extra.PLAYER_TYPE", 2);
        
          startPlaybackService(playCurrentIntent);
        }
        else
        {
          // Without autoplay the file is only marked DOWNLOADED, keeping any known service
          // position.
          showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
          if (file != null && audioCacheService != null && playlist != null)
          {
            int seekPosition = audioService != null ? audioService.getPosition() : -1;
            if (seekPosition != -1)
              audioCacheService.putIntWithType(file, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
            else
              audioCacheService.putItem(file, CacheItem.CacheStatus.DOWNLOADED);
          }
        }
      }
      else if ("com.mivorio.dev137436.app264701.AudioCache.broadcast.DELETED".equals(action))
      {
        String file = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.FROM_URI");
        if (file == null || file.length() == 0 || !file.equals(getCurrentFileUri()))
          return;
        // The deleted message stays up for 4500 ms, after which the runnable below replaces it
        // with the real status.
        setStatusMessage(context.getString(R.string.status_deleted));
        if (handler != null)
        {
          // The runnable reads the service fields when it runs, not when it is posted, so it uses
          // whichever services are bound 4.5 s later; with neither bound only the menu is updated.
          handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
              if (audioService != null)
              {
                if (audioService.isPlaying())
                  showCacheStatus(CacheItem.CacheStatus.PLAYING);
                else if (audioService.isPaused())
                  showCacheStatus(CacheItem.CacheStatus.PAUSED);
                else
                  if (audioCacheService != null)
                    showCacheStatus(audioCacheService.getType(getCurrentFileUri()));
              }
              else if (audioCacheService != null)
                showCacheStatus(audioCacheService.getType(getCurrentFileUri()));
              updateMenuItems();
            }
          }, 4500L);
        }
        // The toast is shown at once, independent of the delayed status restore.
        Toast.makeText(Podcast5269_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
      }
      else if ("com.mivorio.dev137436.app264701.AudioCache.broadcast.CANCELLED".equals(action))
      {
        String file = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.FROM_URI");
        if (file == null || file.length() == 0 || !file.equals(getCurrentFileUri()))
          return;
        showCacheStatus(CacheStatus.CANCELLED);
        updateMenuItems();
      }
      else if ("com.mivorio.dev137436.app264701.AudioCache.broadcast.ERROR".equals(action))
      {
        String file = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.FROM_URI");
        if (file == null || file.length() == 0 || !file.equals(getCurrentFileUri()))
          return;
        String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.ERROR_MESSAGE");
        if (errorMessage != null && errorMessage.length() > 0)
          setStatusMessage(context.getString(R.string.error_message, errorMessage));
        else
          showCacheStatus(CacheStatus.ERROR);
        updateMenuItems();
      }
      else if ("com.mivorio.dev137436.app264701.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        String file = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.FILE");
        if (file == null || file.length() == 0 || !file.equals(getCurrentFileUri()))
          return;
        String status = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.STATUS");
        if (status == null)
          return;
        // The status extra must name a CacheStatus constant exactly; a missing extra returns early
        // above, while an unknown name makes Enum.valueOf throw.
        showCacheStatus(CacheItem.CacheStatus.valueOf(status));
        updateMenuItems();
      }
    }
  }
  
  /**
   * Skips an id already present in the menu, so an entry is never added twice even if two branches
   * ask for it.
   */
  private static void addMenuItem(ContextMenu menu, int id, int descriptionId)
  {
    if (menu.findItem(id) == null)
      menu.add(Menu.NONE, id, Menu.NONE, descriptionId);
  }
  
  /**
   * On connection the activity and AudioService settle on one playlist: the activity hands its own
   * to an idle service, adopts the service's copy when both are the same, or, with no playlist of
   * its own, takes the service's when this class owns it.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // We've bound to LocalService, cast the IBinder and get LocalService instance
      LocalBinder binder = (LocalBinder) service;
      // The binder's serviceReference can yield null; the connection is then ignored and
      // audioBound stays false.
      audioService = (AudioService) binder.serviceReference.get();
      if (audioService == null)
        return;
      
      audioBound = true;
      
      // Syncing first lets the seek bar and buttons reflect the service before the playlists are
      // reconciled.
      syncWithService();
      if (playlist != null)
      {
        Playlist activePlaylist = audioService.getPlaylist();
        // An empty or missing service playlist is simply replaced by this one and marked with
        // player type 2.
        if (activePlaylist == null || activePlaylist.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        else if (playlist.isSameAs(activePlaylist))
        {
          // Using the service's instance means later reads of the current index and playback state
          // see what the service is doing.
          playlist = activePlaylist;
        }
        else if (activePlaylist.playbackState == PlaybackState.Preparing ||
                 activePlaylist.playbackState == PlaybackState.Playing ||
                 activePlaylist.playbackState == PlaybackState.Paused)
        {
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        // Playlist ownership affects the go-to-current-track and stop entries, so the options menu
        // is rebuilt.
        supportInvalidateOptionsMenu();
        // Reopening the page while the service is paused on this very track restarts the blink
        // that marks a paused position.
        if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
            audioService.state == PlaybackState.Paused)
        {
          AudioItem playlistItem = playlist.getCurrentItem();
          if (playlistItem != null && playlistItem.isSameAs(audioService.getCurrentItem()))
            startProgressBlink();
        }
      }
      else
      {
        // With no playlist of its own, the activity adopts the service's playlist when the player
        // type is 2 and the playlist's owner matches this class, either by exact class name or by
        // the owner name occurring in it, and shows the service's current track.
        Playlist activePlaylist = audioService.getPlaylist();
        if (activePlaylist != null && activePlaylist.size() > 0 &&
            audioService.getPlayerType() == 2)
        {
          String className = Podcast5269_Episode.this.getClass().getName();
          if (className.equals(activePlaylist.ownerClassName) ||
              className.contains(activePlaylist.ownerName))
          {
            playlist = activePlaylist;
            showTrack(playlist.getCurrentIndex());
          }
        }
      }
    }
    
    // Called when the service goes away unexpectedly; the bind request flag stays set, so onStop
    // still unbinds.
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      audioBound = false;
      audioService = null;
    }
  };
  
  /**
   * Once AudioCacheService connects, its cache file for this screen is requested and the shown
   * track's status, stored position and menu entries are refreshed from it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // We've bound to LocalService, cast the IBinder and get LocalService instance
      LocalBinder binder = (LocalBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      cacheBound = true;
      if (audioCacheService == null)
        return;

      // The file is loaded asynchronously; the LOADED broadcast that follows makes the receiver
      // refresh the menu again.
      audioCacheService.requestFile("Podcast5269_cache.dat");
      if (playlist != null)
      {
        AudioItem audioItem = playlist.get(trackIndex);
        if (audioItem != null)
        {
          updateCacheStatus(audioItem.uri);
          // The stored position is restored only when the service is not on this track; when it
          // is, syncWithService already shows the live position.
          if (audioService == null || !playlist.isSameAs(audioService.getPlaylist()) || audioService.currentTrack != trackIndex)
            restoreProgress(audioItem.uri);
        }
        updateMenuItems();
      }
    }
    
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      audioCacheService = null;
    }
  };
  
  /**
   * Copies the service position to the seek bar and reposts itself every 1000 ms while playing; it
   * stops rescheduling once playback pauses or stops, the service goes away, or onStop clears
   * seekBar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run()
    {
      if (seekBar == null || audioService == null ||
          !(audioService.isPlaying() || audioService.isPaused()))
      {
        return;
      }
      
      // The bar only moves for the track on screen, but the chain keeps running while the service
      // plays another track.
      boolean isCurrentTrack = playlist != null &&
          playlist.isSameAs(audioService.getPlaylist()) &&
          audioService.currentTrack == trackIndex;
    
      if (isCurrentTrack)
      {
        final int position = audioService.getPosition();
        // Zero or negative positions are shown as 0:00.
        if (position > 0)
        {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.formatMillis(position));
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      
      if (audioService.isPlaying())
        seekBar.postDelayed(this, 1000);
    }
  };
  
  /**
   * Wires the play and pause controls, finds the parent class index and applies the initial tint;
   * the playlist and track are chosen in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    setToolbarTitle(R.string.Podcast5269_activity_title);
    
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
    {
      // Long-press on the play button, the pause button or the buttons area opens the audio
      // context menu built in onCreateContextMenu.
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }

    if (buttonsView == null)
      buttonsView = findViewById(R.id.buttons);
    if (buttonsView != null)
      registerForContextMenu(buttonsView);
    
    // The two class-name arrays are searched in order and the search stops at the first match, so
    // the index refers to whichever array matched; for example, a match at entry 3 of the hidden
    // array gives 3.
    if (parentClassIndex == -1)
    {
      int[] classArrayIds = new int[] {
        R.array.activity_000_classes,
        R.array.hidden_activity_classes
      };
      for (int classArrayId : classArrayIds)
      {
        String[] classNames = getResources().getStringArray(classArrayId);
        String packagePrefix = getPackageName() + ".";
        for (int i = 0, ii = classNames.length; i < ii; ++i)
        {
          // The array entries hold names relative to the package, so the package name and a dot
          // are prefixed before comparing with the full class name.
          if ("com.mivorio.dev137436.app264701.Podcast5269".equals(packagePrefix + classNames[i]))
          {
            parentClassIndex = i;
            break;
          }
        }
        if (parentClassIndex != -1)
          break;
      }
    }
    
    if (savedInstanceState != null)
    {
      // A restored index is shown only if a playlist is already present; otherwise onStart shows
      // it once the playlist is fetched.
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && trackIndex != -1)
        showTrack(trackIndex);
    }

    //  We are either returning to an existing activity or we have come
    //  from the podcast list.  In the later case, we need to get the track
    //  we want to display from the intent.
    if (playlist != null && trackIndex == -1)
    {
      Intent intent = getIntent();
      if (intent != null)
      {
        int trackIdToShow = intent.getIntExtra("TRACK_INDEX", -1);
        
        playlist = Podcast5269_PlaylistManager.getCurrentPlaylist();
        showTrack(trackIdToShow);
      }
    }
    
    // The ad banner loads into the contentAdLayout container of this layout.
    AdBannerHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    
    // Volume keys control the music stream while this screen is in front, even with nothing
    // playing.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // -1 asks applyTint for the toolbar theme colour; onToolbarSwatchReady may later apply a
    // different colour.
    applyTint(-1);
  }

  @Override
  protected boolean isParentReachable()
  {
    return navigationHelper.isParentReachable(this, "material");
  }
  
  /**
   * Kept as single instances so updatePlayControls can swap the buttons area's click handler
   * between play and pause.
   */
  private PlayClickListener playClickListener = new PlayClickListener();
  private final class PlayClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View v)
    {
      // Plays with the preferred mode, which only matters for a remote episode that is not cached.
      startPlayback(playMode);
      getActivityTitleForAnalytics();
    }
  }
  
  private PauseClickListener pauseClickListener = new PauseClickListener();
  private final class PauseClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View v)
    {
      pausePlayback();
    }
  }

  @Override
  public void onBackPressed()
  {
    finish();
    super.onBackPressed();
  }
  
  /**
   * Inflates the episode menu and keeps references to the four entries whose visibility depends on
   * service state, updated later by onPrepareOptionsMenu and updateMenuItems.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    
    gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    if (shareEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
      menu.removeItem(R.id.share);

    // Passing the inflater and menu lets the base class add its own entries to the same menu.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Go-to-current-track is offered only when the service holds this playlist, has a current
    // track, and that track is not the one on screen.
    if (gotoCurrentTrackItem != null)
    {
      if (playlist == null || audioService == null)
        gotoCurrentTrackItem.setVisible(false);
      else
      {
        boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
        int currentTrack = playlist.getCurrentIndex();
        gotoCurrentTrackItem.setVisible(isPlaylistPlaying && currentTrack != -1 && currentTrack != trackIndex);
      }
    }
    
    // Download entries need downloads enabled, a bound cache service and a playlist; otherwise all
    // three are hidden.
    if (downloadsEnabled && audioCacheService != null && playlist != null)
    {
      String file = getCurrentFileUri();
      AudioItem audioItem = playlist.get(trackIndex);
      // Download and cancel apply only to a remote episode with no local copy, while delete
      // applies only to a cached one, so delete never appears together with download or cancel.
      boolean isRemoteUncached = audioItem != null &&
              audioItem.isRemote() &&
              !audioCacheService.isCached(file);
          
      if (downloadItem != null)
        downloadItem.setVisible(isRemoteUncached && canDownload(file));
      if (cancelDownloadItem != null)
        cancelDownloadItem.setVisible(isRemoteUncached && isDownloadPending(file));
      if (deleteItem != null)
        deleteItem.setVisible(audioCacheService.isCached(getCurrentFileUri()));
    }
    else
    {
      if (downloadItem != null)
        downloadItem.setVisible(false);
      if (cancelDownloadItem != null)
        cancelDownloadItem.setVisible(false);
      if (deleteItem != null)
        deleteItem.setVisible(false);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;
    
    switch (item.getItemId())
    {
    // Shares "title (album, artist, date)" followed by a space and the episode URI, dropping empty
    // parts; for example, album "Show" and artist "Host" with no date give "Ep (Show, Host) " and
    // then the URI.
    case R.id.share:
        String shareText = "";
        String title = getTitle().toString();
        // With no playlist the window title is shared instead of episode details.
        if (playlist != null)
        {
          AudioItem audioItem = playlist.get(trackIndex);
          if (audioItem != null)
          {
            String name = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String date = audioItem.date;
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveDate = (date != null && date.length() > 0);
            if (haveAlbum || haveArtist || haveDate)
            {
              String withInfo = name + " (";
              if (haveAlbum)
              {
                withInfo += album;
                if (haveArtist)
                  withInfo += ", " + artist;
                if (haveDate)
                {
                  // A date that DateParser cannot parse is left out silently; in the date-only
                  // case the brackets then stay empty.
                  Date parsedDate = DateParser.parse(date);
                  if (parsedDate != null)
                    withInfo += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }
              }
              else if (haveArtist)
              {
                withInfo += artist;
                if (haveDate)
                {
                  Date parsedDate = DateParser.parse(date);
                  if (parsedDate != null)
                    withInfo += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }
              }
              else if (haveDate)
              {
                Date parsedDate = DateParser.parse(date);
                if (parsedDate != null)
                  withInfo += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
              }
              name = withInfo + ")";
            }
            shareText = name + " " + audioItem.uri;
          }
        }
        else
          shareText = title;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The text reaches the chooser wrapped in the listening_to string.
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
        startActivity(sendIntent);
      break;
    case R.id.preferences:
      startActivity(new Intent(this, PodcastPreferences.class));
      break;
    // Stop is sent only when the service holds this playlist, so another screen's playback is not
    // stopped from here.
    case R.id.stop:
      if (isPlaylistActive())
      {
        startService(new Intent("com.mivorio.dev137436.app264701.audio.action.STOP", null, getApplicationContext(), AudioService.class));
      }
      break;
    // With the cache service bound the download is requested directly; otherwise an action intent
    // starts the service with the file and AUTOPLAY false.
    case R.id.download:
      if (audioCacheService != null)
      {
        audioCacheService.download(getCurrentFileUri(), false, false);
      }
      else
      {
        Intent download = new Intent("com.mivorio.dev137436.app264701.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        download.putExtra("com.mivorio.dev137436.app264701.extra.FROM_URI", getCurrentFileUri());
        download.putExtra("com.mivorio.dev137436.app264701.extra.AUTOPLAY", false);
        startService(download);
      }
      break;
    // Cancelling needs the bound cache service; without it the selection does nothing.
    case R.id.cancel_download:
      if (audioCacheService != null)
      {
        audioCacheService.cancelDownload(getCurrentFileUri());
      }
      break;
    // Jumps the page to the service's current track, or explains with a toast why it cannot.
    case R.id.goto_current_track:
      if (playlist != null)
      {
        int currentTrackId = playlist.getCurrentIndex();
        if (currentTrackId != -1)
          showTrack(currentTrackId);
        else
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      break;
    // Rewinds whatever the service is playing from this playlist and clears the stored position of
    // the playlist's current item; the seek bar is reset only when that item is the one on screen.
    case R.id.rewind:
      if (isPlaylistActive())
      {
        audioService.seekTo(0);
        if (audioCacheService != null && playlist != null)
        {
          AudioItem audioItem = playlist.getCurrentItem();
          if (audioItem != null)
            audioCacheService.putInt(audioItem.uri, 0);
        }
        
        if (getSeekBar() != null && isCurrentTrackActive())
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      break;
    // Deletion runs through the bound service or an action intent; the DELETED broadcast then
    // updates the status and shows the toast.
    case R.id.delete:
      if (audioCacheService != null)
      {
        audioCacheService.deleteCachedFile(getCurrentFileUri());
      }
      else
      {
        Intent delete = new Intent("com.mivorio.dev137436.app264701.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        delete.putExtra("com.mivorio.dev137436.app264701.extra.FROM_URI", getCurrentFileUri());
        startService(delete);
      }
      break;
    default:
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  /**
   * Builds the audio context menu: a cached or local episode gets play, pause, stop, rewind and
   * delete entries, while an uncached remote one gets download, stream and cancel entries plus the
   * shared controls.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
                                  ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (menu == null)
      return;
    menu.setHeaderTitle(R.string.audio_context_menu_title);

    // Until both the cache service and a playlist exist, the menu shows only its header.
    if (audioCacheService == null)
      return;
    if (playlist == null)
      return;
    AudioItem audioItem = playlist.get(trackIndex);
    // Only a remote episode that is not cached yet is offered the download, stream and cancel
    // entries. Otherwise the play and pause set is used.
    boolean isRemoteUncached = audioItem != null &&
        audioItem.isRemote() &&
        !audioCacheService.isCached(getCurrentFileUri());
    if (!isRemoteUncached)
    {
      if (audioService != null)
      {
        if (!isCurrentTrackActive() || !audioService.isPlaying())
          addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
        if (isCurrentTrackActive() && audioService.isPlaying())
          addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
          addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
      }
      else
      {
        if (!isCurrentTrackActive() || !audioService.isPlaying())
          addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
      }
      // Rewind appears only when the seek bar is past 0.
      if (seekBar != null && seekBar.getProgress() > 0)
        addMenuItem(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);

      if (audioCacheService.isCached(getCurrentFileUri()))
        addMenuItem(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
      return;
    }

    if (downloadsEnabled)
    {
      if (canDownload(getCurrentFileUri()))
      {
        addMenuItem(menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
        addMenuItem(menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
      }
    }
    if (isDownloadPending(getCurrentFileUri()))
      addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

    // Streaming is offered only when the file is not already streaming, downloading, downloaded,
    // playing or paused.
    boolean canStream = false;
    String file = getCurrentFileUri();
    if (audioCacheService != null)
    {
      CacheItem.CacheStatus status = audioCacheService.getType(file);
      canStream = status != CacheItem.CacheStatus.STREAMING &&
            status != CacheItem.CacheStatus.DOWNLOADING &&
            status != CacheItem.CacheStatus.DOWNLOADED &&
            status != CacheItem.CacheStatus.PLAYING &&
            status != CacheItem.CacheStatus.PAUSED;
    }
    if (canStream)
      addMenuItem(menu, CONTEXT_STREAM, R.string.audio_context_menu_stream);
    // isCurrentTrackActive is false when audioService is null, and && stops evaluation, so
    // isPlaying and isPaused are reached only with a bound service.
    if (isCurrentTrackActive() && audioService.isPlaying())
      addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
      addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
    if (seekBar != null && seekBar.getProgress() > 0)
      addMenuItem(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);
    if (audioCacheService.isCached(getCurrentFileUri()))
      addMenuItem(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
  }

  /**
   * Carries out the context entries: downloads and deletes through the cache service or its action
   * intents, playback through startPlayback, and pause, stop and rewind on the service.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean handled = true;

    switch (item.getItemId())
    {
      // Download-and-play passes true for autoplay, so the DOWNLOADED broadcast later starts
      // playback.
      case CONTEXT_DOWNLOAD_AND_PLAY:
        if (audioCacheService != null)
          audioCacheService.download(getCurrentFileUri(), false, true);
        else
        {
          Intent download = new Intent("com.mivorio.dev137436.app264701.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          download.putExtra("com.mivorio.dev137436.app264701.extra.FROM_URI", getCurrentFileUri());
          download.putExtra("com.mivorio.dev137436.app264701.extra.AUTOPLAY", true);
          startService(download);
        }
        getActivityTitleForAnalytics();
        break;

      case CONTEXT_DOWNLOAD:
        if (audioCacheService != null)
          audioCacheService.download(getCurrentFileUri(), false, false);
        else
        {
          Intent download = new Intent("com.mivorio.dev137436.app264701.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          download.putExtra("com.mivorio.dev137436.app264701.extra.FROM_URI", getCurrentFileUri());
          download.putExtra("com.mivorio.dev137436.app264701.extra.AUTOPLAY", false);
          startService(download);
        }
        break;

      case CONTEXT_CANCEL_DOWNLOAD:
        if (audioCacheService != null){
          audioCacheService.cancelDownload(getCurrentFileUri());
        }
        break;

      // Stream forces StreamMode.STREAM whatever the preferred play mode is.
      case CONTEXT_STREAM:
        startPlayback(StreamMode.STREAM);
        getActivityTitleForAnalytics();
        break;

      case CONTEXT_PLAY:
        startPlayback(playMode);
        getActivityTitleForAnalytics();
        break;

      // Pause applies only when the service is on the track shown here.
      case CONTEXT_PAUSE:
        if (isCurrentTrackActive())
          pausePlayback();
        break;

      case CONTEXT_STOP:
        if (isPlaylistActive())
          startService(new Intent("com.mivorio.dev137436.app264701.audio.action.STOP", null, getApplicationContext(), AudioService.class));
        break;

      case CONTEXT_REWIND:
        if (isPlaylistActive())
        {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null)
          {
            AudioItem audioItem = playlist.getCurrentItem();
            if (audioItem != null)
              audioCacheService.putInt(audioItem.uri, 0);
          }
          
          if (getSeekBar() != null && isCurrentTrackActive())
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        break;

      case CONTEXT_DELETE:
        if (audioCacheService != null)
        {
          audioCacheService.deleteCachedFile(getCurrentFileUri());
        }
        else
        {
          Intent delete = new Intent("com.mivorio.dev137436.app264701.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          delete.putExtra("com.mivorio.dev137436.app264701.extra.FROM_URI", getCurrentFileUri());
          startService(delete);
        }
        break;

      default:
        handled = super.onContextItemSelected(item);
     }
    return handled;
  }
  
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * The index saved here is read back under the same "Track" key in onCreate.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putInt("Track", trackIndex);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void setContentView()
  {
    // The layout must provide the ids looked up throughout, such as play, pause, buttons, seekbar
    // and the text views; a missing one is tolerated by the null checks.
    setContentView(R.layout.audio_episode_main);
  }
  
  /**
   * Picks the playlist and track, then binds both services and registers the receivers, which
   * onStop undoes; the services arrive later through the connection callbacks.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    
    // A playlist kept from an earlier start stays; only a missing one is fetched from
    // Podcast5269_PlaylistManager.
    if (playlist == null)
    {
      playlist = Podcast5269_PlaylistManager.getCurrentPlaylist();
    }
    
    if (playlist != null)
    {
      // A track already known is redrawn; otherwise the TRACK_INDEX extra of the launching intent
      // selects it.
      if (trackIndex != -1)
        showTrack(trackIndex);
      else
      {
        Intent intent = getIntent();
        if (intent != null)
        {
          int trackId = intent.getIntExtra("TRACK_INDEX", -1);
          if (trackId != -1)
            showTrack(trackId);
          //  else we are screwed until we get the audio service
        }
      }
    }
    
    // Reread on every start so a change made in PodcastPreferences applies on return.
    playMode = PodcastPreferences.getDefaultPlayMode(this);
    // The START action and player type 2 are sent with the bind so the service knows which player
    // is attaching.
    if (!audioBound && !audioBindRequested)
    {
      audioBindRequested = true;
      Intent serviceIntent = new Intent("com.mivorio.dev137436.app264701.audio.action.START", null, getApplicationContext(), AudioService.class);
      serviceIntent.putExtra("com.mivorio.dev137436.app264701.extra.PLAYER_TYPE", 2);
      bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    
    if (!cacheBound && !cacheBindRequested)
    {
      cacheBindRequested = true;
      bindService(new Intent("com.mivorio.dev137436.app264701.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    
    // Each receiver is created and registered only when none is held; onStop unregisters it and
    // sets the field to null, so each start registers it exactly once.
    if (audioServiceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app264701.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev137436.app264701.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev137436.app264701.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev137436.app264701.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev137436.app264701.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      registerReceiver(audioServiceReceiver, intentFilter);
    }
    
    if (fileDownloaderReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app264701.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.mivorio.dev137436.app264701.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.mivorio.dev137436.app264701.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev137436.app264701.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      fileDownloaderReceiver = new FileDownloaderReceiver();
      registerReceiver(fileDownloaderReceiver, intentFilter);
    }
    
    if (audioCacheServiceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app264701.AudioCache.broadcast.DOWNLOADED");
      intentFilter.addAction("com.mivorio.dev137436.app264701.AudioCache.broadcast.LOADED");
      intentFilter.addAction("com.mivorio.dev137436.app264701.AudioCache.broadcast.DOWNLOADING");
      intentFilter.addAction("com.mivorio.dev137436.app264701.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addAction("com.mivorio.dev137436.app264701.AudioCache.broadcast.ALREADY_IN_CACHE");
      intentFilter.addAction("com.mivorio.dev137436.app264701.AudioCache.broadcast.DELETED");
      intentFilter.addAction("com.mivorio.dev137436.app264701.AudioCache.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev137436.app264701.AudioCache.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      registerReceiver(audioCacheServiceReceiver, intentFilter);
    }
    
    // Before the audio connection arrives this only looks up the seek bar and returns; the
    // connection callback calls it again with the service.
    syncWithService();
  }
  
  /**
   * Saves the cache file, then unbinds the services, unregisters the receivers and drops cached
   * view references, leaving the activity as onStart expects to find it.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    
    // Saving happens first, while the cache service reference is still set; without it a
    // SAVE_CACHE intent carries the file name to the service.
    if (audioCacheService != null)
      audioCacheService.saveCache("Podcast5269_cache.dat");
    else
    {
      Intent saveCache = new Intent("com.mivorio.dev137436.app264701.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
      saveCache.putExtra("com.mivorio.dev137436.app264701.extra.FILENAME", "Podcast5269_cache.dat");
      startService(saveCache);
    }
    
    // Unbinding whenever a bind was requested covers a bind still pending, and clearing the flags
    // lets the next onStart bind again.
    if (audioBound || audioBindRequested)
    {
      unbindService(audioConnection);
      audioBound = false;
      audioBindRequested = false;
      audioService = null;
    }
    
    if (cacheBound || cacheBindRequested)
    {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }
    
    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    if (fileDownloaderReceiver != null)
    {
      unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }
    
    if (audioCacheServiceReceiver != null)
    {
      unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    
    // Cleared so the next use looks the views up again; the progressUpdater also stops once
    // seekBar is null.
    statusText = null;
    seekBar = null;
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    if (intent != null)
    {
      // Replacing the intent makes a later onStart read this intent's TRACK_INDEX.
      setIntent(intent);
      // The manager's current playlist replaces the one held, unless it has none.
      Playlist inPlaylist = Podcast5269_PlaylistManager.getCurrentPlaylist();
      if (inPlaylist != null)
        playlist = inPlaylist;
      int trackId = intent.getIntExtra("TRACK_INDEX", -1);
      if (trackId != -1)
        showTrack(trackId);
    }
  }
  
  /**
   * Without a cache service nothing can be downloaded; with one, a file already queued,
   * downloading, downloaded or playing is excluded.
   */
  private boolean canDownload(String file)
  {
    if (audioCacheService != null)
    {
      CacheItem.CacheStatus status = audioCacheService.getType(file);
      return status != CacheItem.CacheStatus.QUEUED &&
               status != CacheItem.CacheStatus.DOWNLOADING &&
               status != CacheItem.CacheStatus.DOWNLOADED &&
               status != CacheItem.CacheStatus.PLAYING;
    }
    return false;
  }
  
  /**
   * STOPPED and READY show empty text; every other status shows its own label.
   */
  private void showCacheStatus(CacheStatus status)
  {
    if (statusText == null)
      statusText = (TextView) findViewById(R.id.status_text);
    if (statusText != null)
    {
      if (status == CacheStatus.STOPPED ||
          status == CacheStatus.READY)
      {
        statusText.setText("");
      }
      else
        statusText.setText(status.getLabel(this));
    }
  }
  
  /**
   * Looks the status view up lazily, as showCacheStatus does, and tolerates a layout without it.
   */
  private void setStatusMessage(String msg)
  {
    if (statusText == null)
      statusText = (TextView) findViewById(R.id.status_text);
    if (statusText != null)
      statusText.setText(msg);
  }
  
  private void setTotalTime(String totalTime)
  {
    if (totalTimeText == null)
      totalTimeText = (TextView) findViewById(R.id.time_total);
    if (totalTimeText != null)
      totalTimeText.setText(totalTime);
  }

  private void setCurrentTime(String currentTime)
  {
    if (currentTimeText == null)
      currentTimeText = (TextView) findViewById(R.id.time_current);
    if (currentTimeText != null)
      currentTimeText.setText(currentTime);
  }

  private String getCurrentFileUri()
  {
    // With no playlist or no track shown this is the empty string, which the receivers always
    // reject as a file match.
    return playlist != null && playlist.isValidIndex(trackIndex) ? playlist.get(trackIndex).uri : "";
  }

  /**
   * Null and empty strings never match, so broadcasts without a file are ignored even while no
   * track is shown.
   */
  private boolean isCurrentFile(String file)
  {
    return file != null &&
        file.length() > 0 &&
        file.equals(getCurrentFileUri());
  }

  /**
   * The seek bar's progress is in milliseconds; with no seek bar it returns 0, so playback starts
   * from the beginning.
   */
  private int getSeekPosition()
  {
    return getSeekBar() != null ? seekBar.getProgress() : 0;
  }

  /**
   * Pending means QUEUED or DOWNLOADING; without a cache service nothing is pending.
   */
  private boolean isDownloadPending(String file)
  {
    if (audioCacheService != null)
    {
      CacheItem.CacheStatus status = audioCacheService.getType(file);
      return status == CacheItem.CacheStatus.QUEUED ||
             status == CacheItem.CacheStatus.DOWNLOADING;
    }
    return false;
  }

  /**
   * True when the service holds this playlist, whatever track it is on; isCurrentTrackActive also
   * requires the service's track to be the one on screen.
   */
  private boolean isPlaylistActive()
  {
    return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
  }

  private boolean isCurrentTrackActive()
  {
    return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) &&
            audioService.currentTrack == trackIndex;
  }

  /**
   * Without a cache service the status text is left unchanged.
   */
  private void updateCacheStatus(String file)
  {
    if (audioCacheService != null)
    {
      showCacheStatus(audioCacheService.getType(file));
    }
  }

  /**
   * Brings the seek bar, time texts and buttons in line with the service: live values when the
   * service is prepared on this track, otherwise the stored position for the file.
   */
  private void syncWithService()
  {
    // Looked up again on every call, which also refreshes the field after onStop cleared it.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null || audioService == null)
      return;
    
    boolean isCurrentPlaylist = playlist != null &&
        playlist.isSameAs(audioService.getPlaylist());
    boolean isCurrentTrack = isCurrentPlaylist &&
        audioService.currentTrack == trackIndex;

    if (audioService.isPrepared() && isCurrentTrack)
    {
      // The live duration in milliseconds becomes the bar's max, so progress values are service
      // positions in milliseconds.
      final int maxDuration = audioService.getDuration();
      seekBar.setMax(maxDuration);
      final int position = audioService.getPosition();
      if (position > 0)
      {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.formatMillis(position));
      }
      else
      {
        seekBar.setProgress(0);
        setCurrentTime("0:00");
      }
      
      int duration = audioService.getDuration();
      if (duration > 0)
        setTotalTime(TimeFormatter.formatMillis(duration));
      else
        setTotalTime("0:00");

      // The updater is started only while playing; a paused track keeps its position without
      // polling.
      if (audioService.isPlaying())
        seekBar.postDelayed(progressUpdater, 1000);
    }
    else
    {
      // For a track the service is not on, the stored position for the file is shown, or 0:00 when
      // none is stored.
      AudioItem audioItem = playlist != null ? playlist.get(trackIndex) : null;
      if (audioCacheService != null && audioItem != null)
      {
        int cachedPosition = audioCacheService.getInt(audioItem.uri);
        if (cachedPosition > 0)
        {
          seekBar.setProgress(cachedPosition);
          setCurrentTime(TimeFormatter.formatMillis(cachedPosition));
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      else
        seekBar.setProgress(0);
    }
    
    // The listener is replaced on each sync and reacts only to user drags, seeking the service
    // when this track is playing and always storing the position, so a drag on an idle track sets
    // where startPlayback will begin.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        if (fromUser && audioService != null)
        {
          boolean isCurrentTrack = playlist != null &&
              playlist.isSameAs(audioService.getPlaylist()) &&
              audioService.currentTrack == trackIndex;
          if (isCurrentTrack)
            audioService.seekTo(progress);
          setCurrentTime(TimeFormatter.formatMillis(progress));
  
          if (audioCacheService != null)
            audioCacheService.putInt(getCurrentFileUri(), progress);
        }
      }
      
      @Override
      public void onStartTrackingTouch(SeekBar seekBar)
      {
      }
      
      @Override
      public void onStopTrackingTouch(SeekBar seekBar)
      {
      }
    });
    // Pause shows only when the service is playing the track on screen.
    updatePlayControls(audioService.isPlaying() && isCurrentTrackActive());
  }
  
  /**
   * Playing shows pause and hides play. Otherwise the opposite.
   */
  private void updatePlayControls(boolean isPlaying)
  {
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);

    if (buttonsView == null)
      buttonsView = findViewById(R.id.buttons);

    // A tap on the buttons area does what the visible button would, pause while playing and play
    // otherwise.
    if (buttonsView != null)
      buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

    if (playButton != null)
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

    if (pauseButton != null)
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
  }
  
  /**
   * Resets the bar and time to zero without touching the stored position, so the next
   * restoreProgress can bring it back.
   */
  private void resetSeekBar()
  {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTime("0:00");
  }
  
  /**
   * Applies the same visibility rules as onPrepareOptionsMenu to the held items, except that
   * cancel requires DOWNLOADING here, and rebuilds the menu only when at least one entry actually
   * changed.
   */
  private void updateMenuItems()
  {
    boolean changed = false;
    if (audioCacheService != null && playlist != null)
    {
      String file = getCurrentFileUri();
      AudioItem audioItem = playlist.get(trackIndex);
      boolean isRemoteUncached = audioItem != null &&
              audioItem.isRemote() &&
              !audioCacheService.isCached(file);
          
      if (downloadItem != null)
      {
        boolean visible = downloadItem.isVisible();
        boolean shouldBeVisible = isRemoteUncached &&
            canDownload(file);
        if (visible != shouldBeVisible)
        {
          downloadItem.setVisible(shouldBeVisible);
          changed = true;
        }
      }
      if (cancelDownloadItem != null)
      {
        boolean visible = cancelDownloadItem.isVisible();
        boolean shouldBeVisible = isRemoteUncached &&
            (audioCacheService != null && audioCacheService.getType(file) == CacheItem.CacheStatus.DOWNLOADING);
        if (visible != shouldBeVisible)
        {
          cancelDownloadItem.setVisible(shouldBeVisible);
          changed = true;
        }
      }
      if (deleteItem != null)
      {
        boolean visible = deleteItem.isVisible();
        // Delete follows whether a local copy exists, regardless of whether the episode is remote.
        boolean shouldBeVisible = audioCacheService.isCached(getCurrentFileUri());
        if (visible != shouldBeVisible)
        {
          deleteItem.setVisible(shouldBeVisible);
          changed = true;
        }
      }
    }
    else
    {
      if (downloadItem != null && downloadItem.isVisible())
      {
        downloadItem.setVisible(false);
        changed = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
      {
        cancelDownloadItem.setVisible(false);
        changed = true;
      }
      if (deleteItem != null && deleteItem.isVisible())
      {
        deleteItem.setVisible(false);
        changed = true;
      }
    }
    // Rebuilding only on a change avoids a menu rebuild for each progress broadcast.
    if (changed)
      supportInvalidateOptionsMenu();
  }
  
  /**
   * Shows go-to-current-track when the service holds this playlist and is on a different track
   * than the one on screen, rebuilding the menu only when the visibility flips.
   */
  private void updateGotoCurrentTrackItem()
  {
    if (gotoCurrentTrackItem == null)
      return;
    
    boolean visible = gotoCurrentTrackItem.isVisible();
    boolean shouldBeVisible = audioService != null &&
        trackIndex != -1 && isPlaylistActive() &&
        (playlist == null || playlist.getCurrentIndex() != trackIndex);
    if (visible != shouldBeVisible)
    {
      gotoCurrentTrackItem.setVisible(shouldBeVisible);
      supportInvalidateOptionsMenu();
    }
  }
  
  /**
   * Each run flips the current time text between visible and invisible; startProgressBlink posts
   * it through the runner's own handler with its delay.
   */
  private RepeatingRunner blinker = new RepeatingRunner(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeText != null)
      {
        if (blinkVisible)
          currentTimeText.setVisibility(View.VISIBLE);
        else
          currentTimeText.setVisibility(View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  
  /**
   * The running flag prevents a second post while the runner is active, so repeated Paused
   * broadcasts do not stack blinks.
   */
  private void startProgressBlink()
  {
    if (blinker != null)
    {
      if (!blinker.running)
      {
        blinker.handler.postDelayed(blinker.runnable, blinker.delay);
        blinker.running = true;
      }
    }
  }
  
  /**
   * The time text is made visible again, so stopping in the hidden phase does not leave the time
   * hidden.
   */
  private void stopProgressBlink()
  {
    if (blinker != null && currentTimeText != null)
    {
      blinker.handler.removeCallbacks(blinker.runnable);
      blinker.running = false;
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Only a positive stored position moves the bar; 0 or a missing entry leaves the bar as it is.
   */
  private void restoreProgress(final String file)
  {
    if (audioCacheService != null)
    {
      int progress = audioCacheService.getInt(file);
      if (progress > 0&& getSeekBar() != null)
      {
        seekBar.setProgress(progress);
        setCurrentTime(TimeFormatter.formatMillis(progress));
      }
    }
  }
  
  /**
   * Fills the page for the given index and aligns controls and status with the service; an index
   * the playlist has no item for leaves the page and trackIndex unchanged.
   */
  private void showTrack(int trackId)
  {
    if (playlist == null)
      return;
    AudioItem audioItem = playlist.get(trackId);
    if (audioItem == null)
      return;
    trackIndex = trackId;
    String pageTitle = audioItem.title;
    String bodyHtml = audioItem.description;
    String date = "";
    // A parsable date becomes a relative span such as a few days ago, rounded to minutes; an
    // unparsable one is shown as given, and a missing one hides the date view.
    if (audioItem.date != null && audioItem.date.length() > 0)
    {
      Date parsedDate = DateParser.parse(audioItem.date);
      Date now = new Date();
      if (parsedDate != null)
        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
      else
        date = audioItem.date;
    }
    TextView titleView = (TextView) findViewById(R.id.title_text);
    if (titleView != null)
      titleView.setText(pageTitle);
    
    TextView trackText = (TextView) findViewById(R.id.track_text);
    if (trackIndex != -1 && playlist != null)
    {
      // x_of_y gets a one-based position; index 0 in a playlist of 12 reads as 1 of 12.
      String trackDisplayText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
      if (trackText != null)
      {
        trackText.setText(trackDisplayText);
        trackText.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (trackText != null)
        trackText.setVisibility(View.GONE);
    }
    
    TextView dateView = (TextView) findViewById(R.id.date_text);
    if (date != null && date.length() > 0)
    {
      if (dateView != null)
      {
        dateView.setText(date);
        dateView.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (dateView != null)
        dateView.setVisibility(View.GONE);
    }
    
    TextView descriptionView = (TextView) findViewById(R.id.description_text);
    if (descriptionView != null)
    {
      // The description is set as plain text, so any markup in it is shown as written; a missing
      // one shows the no_description string.
      if (bodyHtml != null)
        descriptionView.setText(bodyHtml);
      else
        descriptionView.setText(getString(R.string.no_description));
    }
    

    String artistText = "";
    TextView artistView;
    TextView artistHeadingView;
    View artistLineView;
    
    artistHeadingView = (TextView) findViewById(R.id.artist_heading);
    artistLineView = findViewById(R.id.artist_line);
    artistView = (TextView) findViewById(R.id.artist_text);
    
    if (artistText != null && artistText.length() > 0)
    {
      if (artistHeadingView != null)
        artistHeadingView.setVisibility(View.VISIBLE);  
      if (artistLineView != null)
        artistLineView.setVisibility(View.VISIBLE);  
      if (artistView != null)
      {
        artistView.setText(artistText);
        artistView.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (artistHeadingView != null)
        artistHeadingView.setVisibility(View.GONE);  
      if (artistLineView != null)
        artistLineView.setVisibility(View.GONE);  
      if (artistView != null)
        artistView.setVisibility(View.GONE);
    }

    updateCacheStatus(audioItem.uri);
    // The item's duration is in seconds while the bar works in milliseconds; 90 seconds gives a
    // max of 90000.
    if (audioItem.duration > 0)
    {
      setTotalTime(TimeFormatter.format(audioItem.duration));
      if (getSeekBar() != null)
        seekBar.setMax(audioItem.duration * 1000);
    }
    // After the max, so a saved position beyond the previous track's length is not clamped.
    restoreProgress(audioItem.uri);
    // A new track changes both whether the go-to entry applies and which download entries fit.
    updateGotoCurrentTrackItem();
    updateMenuItems();
    
    // Mirrors the service state on the page the same way STATE_CHANGED does, so switching tracks
    // shows the right status right away. A track the service is not on shows play, unblinking.
    if (audioService != null)
    {
      boolean isCurrentTrack = isCurrentTrackActive();
      updatePlayControls(isCurrentTrack && audioService.isPlaying());
      // For a track the service is not on the state is null, which reaches the final branch and
      // only stops the blink.
      PlaybackState playbackState = isCurrentTrack ? audioService.getPlaybackState() : null;
      if (playbackState == PlaybackState.Playing)
      {
        syncWithService();
        stopProgressBlink();
        showCacheStatus(resolveCacheStatus(getCurrentFileUri(),
                        CacheItem.CacheStatus.PLAYING));
      }
      else if (playbackState == PlaybackState.Paused)
      {
        startProgressBlink();
        showCacheStatus(CacheItem.CacheStatus.PAUSED);
      }
      else if (playbackState == PlaybackState.Stopped)
      {
        resetSeekBar();
        stopProgressBlink();
        showCacheStatus(resolveCacheStatus(getCurrentFileUri(),
                        CacheItem.CacheStatus.STOPPED));
      }
      else if (playbackState == PlaybackState.Preparing)
      {
        stopProgressBlink();
        if (playlist != null)
        {
          AudioItem currentAudioItem = playlist.get(trackIndex);
          if (currentAudioItem != null && currentAudioItem.isRemote())
          {
            if (audioCacheService == null ||
                !audioCacheService.isCached(currentAudioItem.uri))
            {
              setStatusMessage(getString(R.string.buffering));
            }
          }
        }
      }
      else
        stopProgressBlink();
    }

    getActivityTitleForAnalytics();
    StringBuilder analyticsTitle = new StringBuilder("Podcast");
    analyticsTitle.append(" (");
    analyticsTitle.append(ActivityNames.getName(this, parentClassIndex));
    analyticsTitle.append(")");
    
  }

  /**
   * Type string the base class uses for analytics.
   */
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast Episode";
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast5269_activity_title);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return true;
  }

  /**
   * A swatch of -1 leaves the backgrounds as they are, while the text colour always goes to
   * applyTint, where -1 means the toolbar theme colour.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    if (swatchColor != -1)
    {
      toolbarSwatchColor = swatchColor;
      LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControlLayout != null)
        musicControlLayout.setBackgroundColor(toolbarSwatchColor);

      LinearLayout itemHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
      if (itemHeaderLayout != null)
        itemHeaderLayout.setBackgroundColor(toolbarSwatchColor);
    }
    applyTint(textColor);
  }
  
  /**
   * Only the first of the two arrays searched in onCreate is offered to the base class as the
   * parent classes.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  /**
   * Starts the shown track: local files and assets play at once, cached remote files play from the
   * cache, and uncached remote files either stream or download first depending on fallbackMode.
   */
  private void startPlayback(StreamMode fallbackMode)
  {
    if (playlist == null || !playlist.isValidIndex(trackIndex))
      return;
    // The playlist is handed to the service before the PLAY intent so the TRACK_INDEX extra refers
    // to this playlist.
    if (audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
    }
    final AudioItem audioItem = playlist.get(trackIndex);
    if (audioItem == null)
      return;

    // Each PLAY intent carries the seek bar position as SEEK_TO, and the same position is stored
    // for the file so the page shows it after a restart.
    if (audioItem.isLocalFile() || audioItem.isAsset())
    {
      Intent playCurrentIntent =
        new Intent("com.mivorio.dev137436.app264701.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      playCurrentIntent.putExtra("com.mivorio.dev137436.app264701.extra.TRACK_INDEX", trackIndex);
      playCurrentIntent.putExtra("com.mivorio.dev137436.app264701.extra.PLAYER_TYPE", 2);
      int seekPosition = getSeekPosition();
      playCurrentIntent.putExtra("com.mivorio.dev137436.app264701.extra.SEEK_TO", seekPosition);
      if (audioCacheService != null)
        audioCacheService.putInt(audioItem.uri, seekPosition);
    
      showCacheStatus(CacheItem.CacheStatus.PLAYING);
      startPlaybackService(playCurrentIntent);
      return;
    }
    
    if (!audioItem.trackType.isLiveStream() && audioItem.isRemote())
    {
      // Remote episodes need the cache service to know whether a local copy exists; without it
      // only a toast is shown.
      if (audioCacheService == null)
        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
      else if (audioCacheService.isCached(audioItem.uri))
      {
        Intent playCurrentIntent =
          new Intent("com.mivorio.dev137436.app264701.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        playCurrentIntent.putExtra("com.mivorio.dev137436.app264701.extra.TRACK_INDEX", trackIndex);
        playCurrentIntent.putExtra("com.mivorio.dev137436.app264701.extra.PLAYER_TYPE", 2);
        int seekPosition = getSeekPosition();
        playCurrentIntent.putExtra("com.mivorio.dev137436.app264701.extra.SEEK_TO", seekPosition);
        audioCacheService.putInt(audioItem.uri, seekPosition);
        // The status shows STREAMING when the service is already streaming this file, and PLAYING
        // otherwise.
        boolean isStreaming = audioService != null &&
            isCurrentFile(audioService.getCurrentItem().uri) &&
            audioService.isStreaming();
        if (isStreaming)
          showCacheStatus(CacheItem.CacheStatus.STREAMING);
        else
          showCacheStatus(CacheItem.CacheStatus.PLAYING);
        startPlaybackService(playCurrentIntent);
      }
      else
      {
        //  If fallback mode is streaming then stream, otherwise
        //  download and prepare to play.
        if (fallbackMode == StreamMode.STREAM)
        {
          Intent playCurrentIntent =
            new Intent("com.mivorio.dev137436.app264701.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          playCurrentIntent.putExtra("com.mivorio.dev137436.app264701.extra.TRACK_INDEX", trackIndex);
          playCurrentIntent.putExtra("com.mivorio.dev137436.app264701.extra.PLAYER_TYPE", 2);
          int seekPosition = getSeekPosition();
          playCurrentIntent.putExtra("com.mivorio.dev137436.app264701.extra.SEEK_TO", seekPosition);
          audioCacheService.putInt(audioItem.uri, seekPosition);
          
          // A file the service is already playing locally stays marked PLAYING; any other start is
          // marked STREAMING.
          boolean isPlaying = audioService != null &&
              isCurrentFile(audioService.getCurrentItem().uri) &&
              audioService.isPlayingLocal();
          if (isPlaying)
            showCacheStatus(CacheItem.CacheStatus.PLAYING);
          else
            showCacheStatus(CacheItem.CacheStatus.STREAMING);
          startPlaybackService(playCurrentIntent);
        }
        else
        {
          // Downloading uses the same arguments as the download-and-play entry, so the DOWNLOADED
          // broadcast later starts playback from the position stored just before.
          if (canDownload(audioItem.uri))
          {
            String file = audioItem.uri;
            
            if (file != null && file.length() > 0)
            {
              // When ExternalStorageGate.isReady() is false, no download starts and the storage message is
              // shown.
              if (ExternalStorageGate.isReady())
              {
                audioCacheService.putInt(audioItem.uri, getSeekPosition());
                // A false return from download means it did not start, reported with a toast.
                if (!audioCacheService.download(file, false, true))
                {
                  Toast.makeText(this,
                                 R.string.error_unable_to_start_download,
                                 Toast.LENGTH_LONG).show();
                }
              }
              else
                Toast.makeText(this,
                          R.string.error_external_storage_not_available,
                          Toast.LENGTH_LONG).show();
            }
          }
        }
      }
    }
  }
  
  /**
   * Starts AudioService with the intent, then binds with the same intent if not yet bound so the
   * connection callback syncs the page; when already bound the page is synced at once.
   */
  private void startPlaybackService(Intent intent)
  {
    startService(intent);
    if (!audioBound)
    {
      audioBindRequested = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else
      syncWithService();
  }
  
  /**
   * Only the track the service is on can be paused from here; the file is marked PAUSED in the
   * cache before the PAUSE intent is sent.
   */
  private void pausePlayback()
  {
    if (audioService != null && playlist != null)
    {
      if (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrack == trackIndex)
      {
        if (audioCacheService != null)
          audioCacheService.putItem(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
        startService(new Intent("com.mivorio.dev137436.app264701.audio.action.PAUSE", null,
          getApplicationContext(), AudioService.class));
      }
    }
  }
}
