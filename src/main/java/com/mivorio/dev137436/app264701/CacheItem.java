/*
 * Holds one cache entry as four public fields that callers read and write directly. A new entry,
 * from empty() or the constructor, starts with status NONE, no saved position (-1), an empty path
 * and downloaded false.
 */
package com.mivorio.dev137436.app264701;

import android.content.Context;

/**
 * One entry of the audio cache, kept per episode URI: its cache status, the saved position in
 * milliseconds (-1 when none), the path of its local copy and whether that copy is downloaded.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE(R.string.cache_status_none),
        READY(R.string.cache_status_ready),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.cache_status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error),
        STREAMING(R.string.cache_status_streaming),
        PLAYING(R.string.cache_status_playing),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped);

        private final int labelResId;

        CacheStatus(int labelResId) {
            this.labelResId = labelResId;
        }

        /**
         * Resolves the label's string resource through the given context, so the text follows that
         * context's locale.
         */
        public String getLabel(Context context) {
            return context.getString(labelResId);
        }
    }

    public CacheStatus status = CacheStatus.NONE;
    public int position = -1;
    public String path = "";
    public boolean downloaded;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
