/*
 * Keeps one cache map of per-URI audio entries, writes it to a file through AudioCacheSaver and
 * replaces it with the map that AudioCacheLoader sends back, tracking the single save and single
 * load in flight by file name. requestFile switches files: with one already loaded, it parks the
 * new name in pendingFile and saves first, and the saver receiver starts that load once the save
 * ends in any way. Downloads go out through FileDownloader, and its broadcasts update each URI's
 * status in the map before being re-sent under this service's own actions. A listener on the
 * current map turns every status change into a STATUS_CHANGE broadcast and forwards it to the one
 * external listener. Receivers are registered in onCreate and unregistered in onDestroy, which
 * then saves the loaded file and drops the map.
 */
package com.mivorio.dev137436.app264701;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev137436.app264701.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that owns the audio cache map, hands saving and loading to AudioCacheSaver and
 * AudioCacheLoader, starts downloads through FileDownloader, and turns their results into this
 * service's own broadcasts. CacheSource calls are passed on to the current map; when there is none
 * (after onDestroy) they return defaults: an empty item, "", -1, CacheStatus.NONE or false.
 */
public class AudioCacheService extends Service  implements CacheSource {
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev137436.app264701.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev137436.app264701.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev137436.app264701.AudioCache.action.SET_ITEM";
    public static final String ACTION_DELETE = "com.mivorio.dev137436.app264701.AudioCache.action.DELETE";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev137436.app264701.AudioCache.action.DOWNLOAD";
    public static final String ACTION_START = "com.mivorio.dev137436.app264701.AudioCache.action.START";
    public static final String BROADCAST_SAVED = "com.mivorio.dev137436.app264701.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.mivorio.dev137436.app264701.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DELETED = "com.mivorio.dev137436.app264701.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app264701.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app264701.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev137436.app264701.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app264701.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app264701.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev137436.app264701.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Name of the file the current map was read from. Only the loader receiver sets it, on LOADED;
     * while it is empty, requestFile loads at once instead of saving first.
     */
    private String loadedFile = "";
    /**
     * File waiting for the current save to finish; cleared as soon as its load is started.
     */
    private String pendingFile = "";
    /**
     * File of the load in flight. Loader broadcasts naming any other file are ignored, and
     * loadCache skips a repeat request for this same name.
     */
    private String loadingFile;
    private boolean loading;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File of the save in flight; saver broadcasts for other names are ignored, and saveCache
     * skips a repeat of this name.
     */
    private String savingFile;
    private boolean saving;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * The only external listener; it is called after each STATUS_CHANGE broadcast.
     */
    private Listener statusListener;

    /**
     * Starts as a fresh map, is replaced by the map parcelled back from the loader, and is null
     * after onDestroy; every delegating method checks for null first.
     */
    private CacheSource cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    @Override
    public final CacheItem getCacheItem(String key) {
        return cache != null ? cache.getCacheItem(key) : CacheItem.empty();
    }

    @Override
    public final String getCacheFolder() {
        return cache != null ? cache.getCacheFolder() : "";
    }

    @Override
    public final void addListener(Listener listener) {
        // Stores a single listener, so a second call replaces the first and null removes it. The
        // map's own listener stays in place and forwards to this one.
        statusListener = listener;
    }

    @Override
    public final void putInt(String key, int value) {
        if (cache != null) cache.putInt(key, value);
    }

    @Override
    public final void putIntWithType(String key, int value, CacheStatus type) {
        if (cache != null) cache.putIntWithType(key, value, type);
    }

    @Override
    public final void putItem(String key, CacheStatus type) {
        if (cache != null) cache.putItem(key, type);
    }

    @Override
    public final void putString(String key, String value) {
        if (cache != null) cache.putString(key, value);
    }

    @Override
    public final void putBoolean(String key, boolean value) {
        if (cache != null) cache.putBoolean(key, value);
    }

    /**
     * The FILE extra is always empty here, so a receiver of this ERROR cannot tell which file or
     * URI failed. Loader errors, saver errors and downloader errors without a message all end
     * here.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app264701.extra.FILE", "");
        sendBroadcast(intent);
    }

    @Override
	public IBinder onBind(Intent intent) {
        // Each bind wraps this same service instance in a new LocalBinder.
        return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
        // Must run before download or deleteCachedFile call ConnectivityChecker.isConnected.
        ConnectivityChecker.init(this);
        // A new map is made when the field is null or holds the AudioCacheMap.EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // The status goes out as a broadcast before the external listener is called. The loader
        // receiver attaches the same forwarding to each map it installs, because that map replaces
        // this one.
        cache.addListener(new Listener() {
            @Override
            public final void onItemLoaded(String key, CacheStatus type) {
                broadcastStatus(key, type);
                if (statusListener != null) {
                    statusListener.onItemLoaded(key, type);
                }
            }
        });

        // Each null check keeps a receiver from being registered twice; onDestroy sets the fields
        // back to null after unregistering.
        if (downloaderReceiver == null) {

            final IntentFilter downloaderIntentFilter = new IntentFilter("com.mivorio.dev137436.app264701.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter
                    .addAction("com.mivorio.dev137436.app264701.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter
                    .addAction("com.mivorio.dev137436.app264701.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter
                    .addAction("com.mivorio.dev137436.app264701.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            registerLocalReceiver(downloaderReceiver, downloaderIntentFilter);
        }
        if (saverReceiver == null) {

            final IntentFilter saverIntentFilter = new IntentFilter("com.mivorio.dev137436.app264701.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter
                    .addAction("com.mivorio.dev137436.app264701.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter
                    .addAction("com.mivorio.dev137436.app264701.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            registerLocalReceiver(saverReceiver, saverIntentFilter);
            // Resetting the save state here means no stale name can make saveCache skip its first
            // request.
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver == null) {

            final IntentFilter loaderIntentFilter = new IntentFilter("com.mivorio.dev137436.app264701.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter
                    .addAction("com.mivorio.dev137436.app264701.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter
                    .addAction("com.mivorio.dev137436.app264701.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            registerLocalReceiver(loaderReceiver, loaderIntentFilter);
            loading = false;
            loadingFile = "";
        }
    }

    /**
     * From API 33 (TIRAMISU) on, the receivers are registered with RECEIVER_NOT_EXPORTED so other
     * apps cannot send to them; earlier versions use the two-argument call without that flag.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so the results of the save started below never reach this
        // instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here means the final save below still runs even if a save of the
            // same file was already in flight.
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Writes the map back to loadedFile; if nothing was ever loaded, the name is empty and
        // saveCache does nothing.
        saveCache(loadedFile);
        // The map is detached and dropped after the save intent is built; from here on every
        // CacheSource call returns its default.
        if (cache != null) cache.addListener(null);
        cache = null;
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        String fileName;
        final String action = intent.getAction();
        // START and SET_ITEM have no work of their own; sending them only starts the service,
        // which runs onCreate the first time.
        if (action.equals(ACTION_START)) {
            return START_NOT_STICKY;
        }
        if (action.equals(ACTION_SAVE_CACHE)) {
            fileName = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file. LOAD_CACHE
            // below does the same.
            if (fileName == null || fileName.length() == 0) fileName = "com.mivorio.dev137436.app264701_cache.dat";
            saveCache(fileName);
            return START_NOT_STICKY;
        }
        if (action.equals(ACTION_LOAD_CACHE)) {
            fileName = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) fileName = "com.mivorio.dev137436.app264701_cache.dat";
            // This calls loadCache directly, so the current map is replaced without being saved
            // first. Only requestFile saves before loading.
            loadCache(fileName);
            return START_NOT_STICKY;
        }
        if (action.equals(ACTION_SET_ITEM)) {
            return START_NOT_STICKY;
        }
        // download's boolean result is dropped. When the device is offline and a download is
        // needed, no broadcast is sent, so the sender of this action hears nothing back.
        if (action.equals(ACTION_DOWNLOAD)) {
            final String url = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app264701.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app264701.extra.AUTOPLAY", false);
            download(url, overwrite, autoPlay);
            return START_NOT_STICKY;
        }
        if (action.equals(ACTION_DELETE)) {
            final String url = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.FROM_URI");
            deleteCachedFile(url);
            return START_NOT_STICKY;
        }
		return START_NOT_STICKY;
	}

    /**
     * Parcels the current map into the save intent, which requires cache to be an AudioCacheMap
     * because of the cast. A second request for the name being saved is dropped. A different name
     * starts another save and replaces savingFile, so the saver receiver then ignores the results
     * for the first name.
     */
    final void saveCache(String file) {
        if (file != null && file.length() > 0) {
            if (cache != null) {
                if (!file.equals(savingFile)) {
                    final Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);
                    saveCacheIntent.putExtra("com.mivorio.dev137436.app264701.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                    saveCacheIntent.putExtra("com.mivorio.dev137436.app264701.extra.FILENAME", file);
                    saving = true;
                    savingFile = file;
                    startService(saveCacheIntent);
                }
            }
        }
    }


    /**
     * Starts AudioCacheLoader for the file unless that file is already loading. If the file was
     * the one parked in pendingFile, that entry is cleared so the saver receiver does not start
     * the same load again.
     */
    final void loadCache(String file) {
        if (file != null && file.length() > 0) {
            if (cache != null) {
                if (!file.equals(loadingFile)) {
                    final Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
                    loadCacheIntent.putExtra("com.mivorio.dev137436.app264701.extra.FILENAME", file);
                    loading = true;
                    loadingFile = file;
                    startService(loadCacheIntent);
                    if (file.equals(pendingFile)) {
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Loader and saver cancellations share this one CANCELLED action, keyed only by FILENAME.
     */
    final void broadcastCancelled(String file) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app264701.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    // A different file is loaded only after the current cache has been saved.
    public final void requestFile(String file) {
        // Example: with loadedFile "a.dat", requesting "b.dat" sets pendingFile to "b.dat" and
        // saves "a.dat", and the saver's SAVED, CANCELLED or ERROR then calls loadCache("b.dat").
        // Requesting "a.dat" again only clears pendingFile. An empty name is ignored.
        if (file.length() > 0) {
            if (loadedFile == null || loadedFile.length() == 0) {
                loadCache(file);
            } else {
                if (!file.equals(loadedFile)) {
                    pendingFile = file;
                    saveCache(loadedFile);
                } else {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * The status travels as the enum constant's name string, so a receiver maps it back by name.
     */
    final void broadcastStatus(String from, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app264701.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev137436.app264701.extra.FILE", from);
        sendBroadcast(intent);
    }

    @Override
    public final boolean isExpired(String key) {
        return cache != null ? cache.isExpired(key) : false;
    }

    @Override
    public final boolean contains(String key) {
        return cache != null ? cache.contains(key) : false;
    }

    /**
     * Reads the item's downloaded field rather than checking whether the key is present, as
     * contains does.
     */
    public final boolean isCached(String uri) {
        return cache != null ? cache.getCacheItem(uri).downloaded : false;
    }

    @Override
    public final int getInt(String key) {
        return cache != null ? cache.getInt(key) : -1;
    }

    @Override
    public final CacheItem.CacheStatus getType(String key) {
        return cache != null ? cache.getType(key) : CacheStatus.NONE;
    }

    @Override
    public final String getValue(String key) {
        return cache != null ? cache.getValue(key) : "";
    }

    @Override
    public final String getPath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    @Override
    public final String getFileName(String key) {
        return cache != null ? cache.getFileName(key) : "";
    }

    /**
     * Only an item in DOWNLOADING state gets a CANCEL intent sent to FileDownloader. QUEUED and
     * all other states are left untouched.
     */
    public final void cancelDownload(String from) {
        if (cache != null) {
            if (from != null && from.length() > 0) {
                final CacheStatus status = cache.getType(from);
                if (status != CacheStatus.QUEUED) {
                    if (status == CacheStatus.DOWNLOADING) {
                        final Intent downloadIntent = new Intent(
								"com.mivorio.dev137436.app264701.FileDownloader.action.CANCEL", null,
								getApplicationContext(), FileDownloader.class);
                        downloadIntent.putExtra("com.mivorio.dev137436.app264701.extra.FROM_URI", from);
                        startService(downloadIntent);
                    }
                }
            }
        }
    }

    /**
     * Returns true when a download was started or the cached copy was reported. It returns false
     * when the map is gone, the URI is null or empty, or a download is needed while the device is
     * offline.
     */
    public final boolean download(String from, boolean overwrite, boolean autoPlay) {
        if (cache != null) {
            if (from != null && from.length() > 0) {
                // A download starts when overwrite is set, when contains is false for the URI, or
                // when no file exists at its stored path. Otherwise the cached copy is reported as
                // ready.
                if (overwrite || !cache.contains(from)
                        || !(new File(cache.getValue(from))).exists()) {
                    if (ConnectivityChecker.isConnected()) {
                        // The item is marked QUEUED before the intent goes out, and the cache
                        // folder is created for the downloader to write into. putString stores
                        // getFileName(from) under the URI, and getValue(from) is then sent as
                        // TO_PATH.
                        cache.putItem(from, CacheStatus.QUEUED);
                        (new File(cache.getCacheFolder())).mkdirs();
                        cache.putString(from, cache.getFileName(from));
                        final Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra("com.mivorio.dev137436.app264701.extra.FROM_URI", from);
                        downloadIntent.putExtra("com.mivorio.dev137436.app264701.extra.TO_PATH", cache.getValue(from));
                        downloadIntent.putExtra("com.mivorio.dev137436.app264701.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.mivorio.dev137436.app264701.extra.AUTOPLAY", autoPlay);
                        // This is always false, whatever overwrite the caller passed; overwrite
                        // only decides whether a download starts at all.
                        downloadIntent.putExtra("com.mivorio.dev137436.app264701.extra.OVERWRITE", false);
                        ArrayList<String> mimeTypes = new ArrayList<String>();
                        mimeTypes.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.mivorio.dev137436.app264701.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                        startService(downloadIntent);
                        return true;
                    }
                } else {
                    // Example: overwrite false, the URI is present and its file exists, so the
                    // item becomes READY. ALREADY_IN_CACHE then carries the same FROM_URI, TO_PATH
                    // and AUTOPLAY extras as DOWNLOADED, so a listener can act on either in the
                    // same way.
                    cache.putItem(from, CacheStatus.READY);
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev137436.app264701.extra.FROM_URI", from);
                    intent.putExtra("com.mivorio.dev137436.app264701.extra.TO_PATH", cache.getValue(from));
                    intent.putExtra("com.mivorio.dev137436.app264701.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(intent);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true for any URI the map contains while the device is online, whether or not a file
     * was found. It returns false otherwise. The actual deletion runs in FileDeleteTask, and its
     * outcome arrives later through the callback.
     */
    public final boolean deleteCachedFile(String url) {
        if (cache != null) {
            if (url != null && url.length() > 0) {
                if (ConnectivityChecker.isConnected()) {
                    if (cache.contains(url)) {
                        final String path = cache.getValue(url);
                        // An empty stored path still returns true, with the item left unchanged.
                        if (path != null && path.length() > 0) {
                            // When the file is already gone, the item is marked not downloaded and
                            // READY at once, and no DELETED broadcast is sent.
                            if ((new File(path)).exists()) {
                                (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onResult(boolean finished) {
                                        if (finished) {
                                            // The service's own calls, which do nothing once
                                            // onDestroy has dropped the map.
                                            putBoolean(url, false);
                                            putItem(url, CacheStatus.READY);
                                            final Intent intent = new Intent();
                                            // DELETED carries both the URI and the path that was
                                            // removed.
                                            intent.setAction(BROADCAST_DELETED);
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                            intent.putExtra("com.mivorio.dev137436.app264701.extra.FROM_URI", url);
                                            intent.putExtra("com.mivorio.dev137436.app264701.extra.TO_PATH", path);
                                            sendBroadcast(intent);
                                        } else {
                                            // The failure message is built from a string resource
                                            // filled in with the path. This ERROR carries
                                            // ERROR_MESSAGE and FROM_URI, unlike the empty-FILE
                                            // form sent by broadcastError.
                                            final String error = getString(R.string.unable_to_delete_file, path);
                                            final Intent intent = new Intent();
                                            intent.setAction(BROADCAST_ERROR);
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                            intent.putExtra("com.mivorio.dev137436.app264701.extra.ERROR_MESSAGE", error);
                                            intent.putExtra("com.mivorio.dev137436.app264701.extra.FROM_URI", url);
                                            sendBroadcast(intent);
                                        }
                                    }
                                })).execute(path);
                            } else {
                                cache.putBoolean(url, false);
                                cache.putItem(url, CacheStatus.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each branch acts only when FILENAME matches loadingFile, so answers for a load that has been
     * superseded are dropped. Each matching branch ends by clearing the load state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app264701.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals(loadingFile)) {
                        loadedFile = fileName;
                        // The loaded map replaces the current one entirely, and the old map is
                        // dropped together with its listener.
                        cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev137436.app264701.extra.AUDIO_CACHE");
                        if (fileName.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        // The new map needs the same status forwarding that onCreate gave the
                        // first one; without it, status changes would produce no broadcasts.
                        cache.addListener(new Listener() {
                            @Override
                            public final void onItemLoaded(String key, CacheStatus type) {
                                broadcastStatus(key, type);
                                if (statusListener != null) {
                                    statusListener.onItemLoaded(key, type);
                                }
                            }
                        });
						{
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev137436.app264701.extra.FILENAME", fileName);
                            sendBroadcast(broadcastIntent);
                        }
						// The load state is cleared only after LOADED has been broadcast, so a new
						// loadCache for this file is refused until then.
						loading = false;
						loadingFile = "";
					}
				}
			} else if ("com.mivorio.dev137436.app264701.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals(loadingFile)) {
                        broadcastCancelled(fileName);
						loading = false;
						loadingFile = "";
					}
				}
			} else if ("com.mivorio.dev137436.app264701.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(loadingFile)) {
                        broadcastError();
		    			loading = false;
		    			loadingFile = "";
		    		}
		    	}
			}
		}
		
	}
		
	/**
	 * For a matching savingFile, SAVED, CANCELLED and ERROR each clear the save state and then
	 * start the load waiting in pendingFile, so a failed or cancelled save still switches files.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app264701.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFile)) {
			            {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_SAVED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev137436.app264701.extra.FILENAME", fileName);
                            sendBroadcast(broadcastIntent);
                        }
                        saving = false;
                        savingFile = "";
                        if (pendingFile != null && pendingFile.length() > 0) {
                            loadCache(pendingFile);
                            // pendingFile is cleared even when loadCache skipped the name because
                            // that load was already running.
                            pendingFile = "";
                        }
                    }
                }
			} else if ("com.mivorio.dev137436.app264701.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFile)) {
                        broadcastCancelled(fileName);
			            saving = false;
			            savingFile = "";
			            if (pendingFile != null && pendingFile.length() > 0) {
			            	loadCache(pendingFile);
			            	pendingFile = "";
			            }
                    }
                }
			} else if ("com.mivorio.dev137436.app264701.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFile)) {
                        broadcastError();
			            saving = false;
			            savingFile = "";
			            if (pendingFile != null && pendingFile.length() > 0) {
			            	loadCache(pendingFile);
			            	pendingFile = "";
			            }
                    }
                }
			}
		}
		
	}
	/**
	 * Each branch changes a URI's status only while cache.isExpired(from) is true. cache is used
	 * without a null check; onDestroy unregisters this receiver before it sets cache to null.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app264701.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (cache.isExpired(from)) {
                        final String path = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.TO_PATH");
                        // The item moves from QUEUED, set by download, to DOWNLOADING, which is
                        // the only state cancelDownload acts on.
                        cache.putItem(from, CacheStatus.DOWNLOADING);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev137436.app264701.extra.FROM_URI", from);
                        broadcastIntent.putExtra("com.mivorio.dev137436.app264701.extra.TO_PATH", path);
                        sendBroadcast(broadcastIntent);
                    }
                }
			}
			if ("com.mivorio.dev137436.app264701.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (cache.isExpired(from)) {
                        String path = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.TO_PATH");
                        // The downloaded flag is written before the status changes to DOWNLOADED.
                        cache.putBoolean(from, true);
                        cache.putItem(from, CacheStatus.DOWNLOADED);
                        final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app264701.extra.AUTOPLAY", false);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev137436.app264701.extra.FROM_URI", from);
                        broadcastIntent.putExtra("com.mivorio.dev137436.app264701.extra.TO_PATH", path);
                        broadcastIntent.putExtra("com.mivorio.dev137436.app264701.extra.AUTOPLAY", autoPlay);
                        sendBroadcast(broadcastIntent);
                    }
                }
			} else if ("com.mivorio.dev137436.app264701.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (cache.isExpired(from)) {
                        // Only the status changes here. This service sends BROADCAST_CANCELLED
                        // only for loader and saver files, never for downloads.
                        cache.putItem(from, CacheStatus.CANCELLED);
                    }
                }
			} else if ("com.mivorio.dev137436.app264701.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (cache.isExpired(from)) {
                        cache.putItem(from, CacheStatus.ERROR);
                        final String error = intent.getStringExtra("com.mivorio.dev137436.app264701.extra.ERROR_MESSAGE");
                        // A message from the downloader travels in the ERROR_MESSAGE extra of the
                        // ERROR broadcast; without one, broadcastError sends an empty FILE.
                        if (error != null && error.length() > 0) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev137436.app264701.extra.FROM_URI", from);
                            broadcastIntent.putExtra("com.mivorio.dev137436.app264701.extra.ERROR_MESSAGE", error);
                            sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                    }
                }
			}
			
		}
		
	}

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }
}
