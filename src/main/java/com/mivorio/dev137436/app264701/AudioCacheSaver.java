/*
 * Runs on the IntentService worker thread and saves the parcelled AudioCacheMap under the given
 * private file name. Afterwards it broadcasts the outcome with the file name echoed. The write
 * goes to a ".part" file first, and SAVED is reported only when that file was fully written and
 * renamed into place.
 */
package com.mivorio.dev137436.app264701;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap extra to the app's private file FILENAME and broadcasts SAVED; a map or
 * file that cannot be written gives ERROR, and a save that outlives the service gives CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
	public static final String BROADCAST_SAVED = "com.mivorio.dev137436.app264701.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app264701.AudioCacheSaver.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app264701.AudioCacheSaver.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app264701.extra.FILENAME";
	public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev137436.app264701.extra.AUDIO_CACHE";

	/**
	 * Set by onDestroy on the main thread and read by the worker after the write, hence volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		final AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		boolean saved = false;
		// Without a name or a map nothing is written, and saved stays false, so ERROR is sent.
		if (fileName != null && fileName.length() > 0 && map != null) {
			// Written beside the old file and renamed over it, so a load reads one whole file or the other.
			final String partName = fileName + ".part";
			try {
				final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(partName, Context.MODE_PRIVATE)));
				try {
					map.writeTo(out);
				} finally {
					// Closed before the rename, so the buffered bytes reach the part file first.
					out.close();
				}
				// renameTo reports failure by returning false rather than throwing, and that also
				// ends in ERROR.
				saved = getFileStreamPath(partName).renameTo(getFileStreamPath(fileName));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		final Intent broadcast = new Intent();
		// Cancelled is checked first, so even a finished save is reported as CANCELLED once the
		// service is being destroyed.
		broadcast.setAction(cancelled ? BROADCAST_CANCELLED : saved ? BROADCAST_SAVED : BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(broadcast);
	}
}
