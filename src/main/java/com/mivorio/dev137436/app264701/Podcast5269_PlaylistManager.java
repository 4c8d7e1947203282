/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * announces each outcome with a broadcast. LOAD reads a playlist file into the static
 * currentPlaylist; EXPAND rebuilds that current playlist from four string-array resources and can
 * then save it; SAVE writes the current playlist to a file, so EXPAND and SAVE depend on a
 * playlist set earlier by LOAD or setCurrentPlaylist. Progress is kept as a LoadState both in a
 * field and in private SharedPreferences, which the static getStatus, isLoading, isSaving and
 * isExpanding read from any context. CANCEL is handled on the main thread in onStartCommand, which
 * flags the running loader or builder and stops the service.
 */
package com.mivorio.dev137436.app264701;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} that loads, expands and saves playlists on its worker
 * thread and reports the results as broadcasts.
 */
public class Podcast5269_PlaylistManager extends IntentService {

	/**
	 * Private preferences file whose PREFS_STATUS entry holds the name of the last LoadState set.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev137436.app264701.Podcast5269.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	private static final String ACTION_PREFIX = "com.mivorio.dev137436.app264701.Podcast5269.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

	private static final String EXTRA_PREFIX = "com.mivorio.dev137436.app264701.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Broadcast actions, all sent with CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED carry the
	 * status name in EXTRA_STATUS.
	 */
	public final static String BROADCAST_PREFIX = "com.mivorio.dev137436.app264701.Podcast5269.PlaylistManager.broadcast.";
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";


	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch the loader,
	 * builder and flag while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	private volatile LoadState status = LoadState.UNKNOWN;

	/**
	 * Static, so the playlist outlives each service instance and is shared with the rest of the
	 * package through the accessors.
	 */
	private static Playlist currentPlaylist;

	public Podcast5269_PlaylistManager() {
		super("Podcast5269_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the load is stopped, fails, is stale, or the file is missing or
	 * unreadable. A stopped load leaves status at LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Time is taken before loading, so the file age is measured against the start of
				// the request.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isStopped() || playlistLoader.state == Playlist.PlaylistLoader.State.ERROR) {
					playlist = null;
					// A stopped load sets nothing here; the caller then reports it as cancelled.
					if (!playlistLoader.isStopped()) setStatus(LoadState.ERROR_LOADING);
				} else {
					long fileAge = now - playlistLoader.timeStamp;
					// Example: with the one-day default of 86,400,000 ms, a file stamped two hours
					// ago is 7,200,000 ms old and loads as FRESH; a zero or negative maxAge skips
					// the check, and a timestamp later than now counts as STALE.
					if (maxAgeMilliSecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMilliSecs)) {
						playlist = new Playlist(playlistLoader, this);
						setStatus(LoadState.FRESH);
					} else {
						setStatus(LoadState.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is a NOT_FOUND status, not an error; the caller still sends
				// PLAYLIST_NOT_LOADED with it.
				setStatus(LoadState.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadState.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * UNKNOWN when nothing was ever stored. valueOf throws IllegalArgumentException if a stored
	 * name is no longer a LoadState constant.
	 */
	static LoadState getStatus(ContextWrapper context) {
		LoadState status = LoadState.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = LoadState.valueOf(prefs.getString(PREFS_STATUS, LoadState.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Podcast5269_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		try {
			// A null playlist or a null or empty filename falls through to the ERROR_SAVING path
			// at the end.
			if (playlist != null && filename != null && !"".equals(filename)) {
				setStatus(LoadState.SAVING);
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				Playlist.PlaylistLoader loader = playlistLoader;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.SAVING;
					DataOutputStream stream = null;
					try {
						// MODE_PRIVATE replaces any existing file with the same name.
						stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
						loader.writeTo(stream);
						loader.state = Playlist.PlaylistLoader.State.FINISHED;
					} catch (IOException e) {
						loader.state = Playlist.PlaylistLoader.State.ERROR;
						// Rethrown after marking the loader failed, so the outer catch logs it and
						// the method ends with ERROR_SAVING and an error broadcast; the finally
						// block still closes the file first.
						throw e;
					} finally {
						if (stream != null) {
							try {
								// Flush pushes the buffered bytes to the file before closing;
								// close still runs if flush throws.
								stream.flush();
							} finally {
								stream.close();
							}
						}
					}

					// SAVED is set only once the write and close finished without an exception.
					setStatus(LoadState.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Podcast5269_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				}
				// Returning here skips the error reporting below.
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(LoadState.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(LoadState newStatus) {
		// The field feeds broadcasts and onDestroy in this instance; the preference copy is what
		// other components see through getStatus, and commit writes it before returning.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn which failure occurred from the status name, such as CANCELLED_LOADING
		// or ERROR_SAVING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (id != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == LoadState.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		LoadState status = getStatus(context);
		return status == LoadState.LOADING || status == LoadState.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		LoadState status = getStatus(context);
		return status == LoadState.SAVING || status == LoadState.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so a write in progress is not marked
		// cancelled; otherwise a loading or saving loader becomes CANCELLED.
		if (status != LoadState.SAVING) {
			if (playlistLoader != null && (playlistLoader.state == Playlist.PlaylistLoader.State.LOADING || playlistLoader.state == Playlist.PlaylistLoader.State.SAVING)) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		// A builder still BUILDING or FINISHING is cancelled; one in any other state is left as
		// is.
		if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistBuilder.State.BUILDING || playlistExpander.state == Playlist.PlaylistBuilder.State.FINISHING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the work so isLoading reports true while it runs.
				setStatus(LoadState.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day count as stale.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked first, so a stopped load is reported as
					// CANCELLED_LOADING rather than as a missing playlist.
					if (cancelled || (playlistLoader != null && playlistLoader.isStopped()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(LoadState.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING, as set by
						// loadPlaylist.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					} else if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is published before the broadcast, so receivers can call
						// getCurrentPlaylist at once.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					// A null or empty filename is reported as an error, not as not-found.
					setStatus(LoadState.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadState.EXPANDING);
				Playlist playlist = null;
				// EXPAND works on whatever playlist LOAD or setCurrentPlaylist left behind;
				// without one it ends in ERROR_EXPANDING with no id.
				Playlist unexpandedPlaylist = Podcast5269_PlaylistManager.getCurrentPlaylist();
				String id;
				if (unexpandedPlaylist != null) {
					id = unexpandedPlaylist.id;
					// Ids default to 0 and are passed straight to getStringArray, which throws
					// Resources.NotFoundException for an unknown id, so the caller must supply all
					// four arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one passes this check and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(LoadState.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					} else if (unexpandedPlaylist != null) {
						Resources resource = getResources();
						if (resource != null) {
							// The builder keeps the current playlist's id, title, description and
							// source fields and takes its tracks from the four arrays.
							playlistExpander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (playlistExpander != null) {
								String[] urls = resource.getStringArray(filesResId);
								String[] titles = resource.getStringArray(titlesResId);
								String[] descriptions = resource.getStringArray(descriptionsResId);
								String[] trackTypeStrings = resource.getStringArray(trackTypeResId);
								Playlist.PlaylistBuilder builder = playlistExpander;
								builder.description = unexpandedPlaylist.description;
								builder.sourceName = unexpandedPlaylist.sourceName;
								builder.sourceId = unexpandedPlaylist.sourceId;
								builder.sourceType = unexpandedPlaylist.sourceType;
								playlist = builder
										.setData(urls, titles, descriptions, trackTypeStrings)
										.build();
							}
						}
					}
					// A cancel seen by the builder wins over any playlist it may still have
					// returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(LoadState.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(LoadState.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later SAVE
							// writes the expanded version.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}

						// if save requested
						if (saveAfterExpanding) {
							// Saving runs after the EXPANDED broadcast, so receivers get
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(LoadState.ERROR_EXPANDING);
						broadcastError(null, id);
					}

				} else {
					setStatus(LoadState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, then SAVED or ERROR_SAVING; a missing current
				// playlist ends as ERROR_SAVING.
				setStatus(LoadState.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, ahead of the worker queue, so CANCEL
		// reaches a load or build already in progress.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag makes the running LOAD or EXPAND report itself as cancelled when it
				// checks.
				cancelled = true;

				// stop loader
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				// stop builder
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Stopping the service also leads to onDestroy, which cancels the loader and
				// builder again where their state calls for it.
				this.stopSelf();
			}
		}
		// The intent is still queued, including CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
