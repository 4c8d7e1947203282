/*
 * Downloads one URL at a time to a file on the IntentService worker thread and reports each stage
 * to listeners as broadcasts: downloading, progress, downloaded, cancelled and error.
 * onHandleIntent reads the request extras and calls downloadFile, which resolves the target file,
 * holds a WiFi lock and streams the body through HttpFetcher with a DownloadProgress listener.
 * Cancellation comes from onStartCommand or onDestroy. Both set the shared volatile flags on the
 * service and on the current listener, and the listener hands its flag back from every onProgress
 * call.
 */
package com.mivorio.dev137436.app264701;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * This is the listener for the current download, replaced at the start of each one. It is
	 * volatile because onStartCommand and onDestroy set its flag from the main thread.
	 */
	volatile DownloadProgress progress;
	/**
	 * Set by a matching cancel or by onDestroy and not cleared anywhere in this class.
	 * onHandleIntent checks it after downloadFile returns.
	 */
	private volatile boolean cancelled;
	/**
	 * URI of the download being handled, which onStartCommand compares against the URI in a cancel
	 * request.
	 */
	private volatile String fromUri;
	
	private void broadcastCancelled(String fromUri) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}
	
	private void broadcastError(String fromUri, String errorMessage) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(broadcast);
	}

	/**
	 * Every broadcast for these actions carries EXTRA_FROM_URI, so receivers can tell concurrent
	 * requests apart.
	 */
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app264701.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app264701.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev137436.app264701.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app264701.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app264701.FileDownloader.broadcast.ERROR";

	/**
	 * Keys shared by request intents and result broadcasts. In this class, EXTRA_PROGRESS_BYTES,
	 * EXTRA_TOTAL_BYTES and EXTRA_ERROR_MESSAGE are only written to outgoing broadcasts.
	 */
	public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app264701.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app264701.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app264701.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app264701.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app264701.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app264701.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app264701.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app264701.extra.ERROR_MESSAGE";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app264701.extra.AUTOPLAY";

	public static final String ACTION_CANCEL = "com.mivorio.dev137436.app264701.FileDownloader.action.CANCEL";

	public FileDownloader() {
		super("FileDownloader");
	}
	
	@Override
	public void onDestroy() {
		// Stops a running download when the service is torn down, including the teardown that
		// follows stopSelf after a cancel.
		cancelled = true;
		if (progress != null) {
			progress.cancelled = true;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel is acted on in onStartCommand and stops only the download that was running then.
		if (ACTION_CANCEL.equals(intent.getAction())) return;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// A request without this extra replaces an existing file.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		File file;
		if (fromUri != null && toPath != null) {
			file = downloadFile(fromUri, toPath, acceptHeader, unacceptableTypes, overwrite);
			// The flag is checked before the result because downloadFile can return the file even
			// when the download was cancelled.
			if (cancelled) {
				broadcastCancelled(fromUri);
			} else if (file != null) {
				boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				broadcastDownloaded(fromUri, file.getAbsolutePath(), autoPlay);
			}
		} else {
			// fromUri may itself be null in this error broadcast.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters));
		}
	}
	
    /**
     * Returns the target file, or null after an IOException has been reported as an error
     * broadcast. A directory target gets a file name guessed from the URL, so the directory
     * /sdcard/Music with a URI ending in song.mp3 becomes /sdcard/Music/song.mp3.
     */
    private File downloadFile(String fromUri, String toFileOrPath, String acceptHeader, Collection<String> unacceptableTypes, boolean overwrite) {
		HttpURLConnection con = null;
		if (fromUri == null || toFileOrPath == null) {
			return null;
		}
		File toFile = new File(toFileOrPath);
		if (toFile.isDirectory()) {
			String fileName = URLUtil.guessFileName(fromUri, null, null);
			if (fileName == null) {
				  throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, fileName);
		}
		// With overwrite off, an existing file is returned as if it had been downloaded, with no
		// downloading or progress broadcasts.
		if (!overwrite && toFile.exists()) {
			//skip download
			return toFile;
		}
		
		//prevent the WiFi module from being turned off to allow downloading when phone goes to sleep
		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock =  wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				// The lock is not reference counted, so the single release in the finally block
				// frees it.
				wifiLock.setReferenceCounted(false);
				try {

					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			try {
				broadcastDownloading(fromUri, toFile.getAbsolutePath());
				// A fresh listener for each download means a cancel flag set on an earlier one
				// doesn't carry over.
				progress = new DownloadProgress(fromUri);
				if (fromUri == null) {
					throw new IllegalArgumentException("spec cannot be null");
				}
		        con = HttpFetcher.openConnection(fromUri, acceptHeader, null, 30000, 60000);
		        if (con != null) {
		        	// A rejected content type becomes a FileNotFoundException, which is an
		        	// IOException, so it takes the same error path as a network failure.
		        	if (unacceptableTypes != null && HttpFetcher.hasContentType(con, unacceptableTypes)) {
		        		throw new FileNotFoundException("Unacceptable content-type.");
		        	}
		        	HttpFetcher.downloadToFile(con, toFile, progress);
				}
		    } catch (IOException e) {
		    	e.printStackTrace();
		    	// The null return tells onHandleIntent not to send a downloaded broadcast.
		    	toFile = null;
		    	broadcastError(fromUri, e.getMessage());
		    }
		} finally {
			//allow WiFi to turn off again
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		return toFile;
    }

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
				// A cancel without a URI stops whatever is running. Otherwise the URI must be
				// non-empty and equal the current fromUri, so a cancel for a.mp3 is ignored while
				// b.mp3 downloads.
				if ((cancelUri == null) || ((cancelUri.length() > 0) && cancelUri.equals(fromUri))) {
					cancelled = true;
					if (progress != null) {
						progress.cancelled = true;
					}
					broadcastCancelled(fromUri);
					// Stopping the service leads to onDestroy, which sets the same flags again.
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Each listener is bound to the URI of one download. totalBytes sums the sizes reported
	 * through addTotalBytes and goes out with every progress broadcast.
	 */
	private final class DownloadProgress implements HttpFetcher.ProgressListener {
		private long totalBytes;
		private String fromUri;
		volatile boolean cancelled;
		
		DownloadProgress(String fromUri) {
			this.fromUri = fromUri;
		}

		@Override
		public final boolean onProgress(long downloadedBytes) {
	    	if (!cancelled) {
	    		broadcastProgress(fromUri, downloadedBytes, totalBytes);
	    	}
	    	// Once cancelled, no further progress broadcasts are sent, and returning true passes
	    	// the cancel back to the caller.
	    	return cancelled;
		}

		@Override
		public final void addTotalBytes(long bytes) {
	    	totalBytes += bytes;
		}
	}
	
	private void broadcastDownloading(String fromUri, String toPath) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADING);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(broadcast);
		
	}

	private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		broadcast.putExtra(EXTRA_AUTOPLAY, autoPlay);
		sendBroadcast(broadcast);
	}

	private void broadcastProgress(String fromUri, long downloadedBytes, long totalBytes) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PROGRESS);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
		broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		sendBroadcast(broadcast);
	}
}
