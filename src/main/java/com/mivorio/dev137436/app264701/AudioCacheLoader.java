/*
 * Runs on the IntentService worker thread and turns one saved cache file into a broadcast carrying
 * the loaded AudioCacheMap. The file is read with AudioCacheMap.readFrom. The result is one of
 * three actions, and the file name is always echoed so receivers can match it to their request.
 */
package com.mivorio.dev137436.app264701;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the app's private file FILENAME and broadcasts it with LOADED. A file
 * that does not exist yet loads as an empty map; a file that cannot be read gives ERROR, and a load
 * that outlives the service gives CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
	public static final String BROADCAST_LOADED = "com.mivorio.dev137436.app264701.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app264701.AudioCacheLoader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app264701.AudioCacheLoader.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app264701.extra.FILENAME";
	public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev137436.app264701.extra.AUDIO_CACHE";

	/**
	 * Written on the main thread by onDestroy and read on the worker thread after the read, hence
	 * volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = null;
		// A missing or empty name skips the read entirely, leaving map null, which ends in ERROR.
		if (fileName != null && fileName.length() > 0) {
			try {
				final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
				try {
					map = AudioCacheMap.readFrom(in);
				} finally {
					in.close();
				}
			} catch (FileNotFoundException e) {
				// The first run has no file yet, so this counts as a successful load of nothing.
				map = new AudioCacheMap();
			} catch (IOException e) {
				// Any other read failure leaves map null, so the broadcast becomes ERROR.
				e.printStackTrace();
			}
		}
		final Intent broadcast = new Intent();
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		// Cancellation wins even when the map was fully read, so a late result is never reported
		// as LOADED.
		if (cancelled) {
			broadcast.setAction(BROADCAST_CANCELLED);
		} else if (map != null) {
			broadcast.setAction(BROADCAST_LOADED);
			broadcast.putExtra(EXTRA_AUDIO_CACHE, map);
		} else {
			broadcast.setAction(BROADCAST_ERROR);
		}
		sendBroadcast(broadcast);
	}
}
