/*
 * A background loader that opens a remote track with MediaMetadataRetriever and builds a
 * TrackMetadata from its title, artist, album and year. The result goes to the listener unless the
 * task was cancelled.
 */
package com.mivorio.dev137436.app264701;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote track's tags in the background and hands them to the listener, empty when they
 * could not be read.
 */
public final class UrlMetadataTask extends MetadataLoadTask {

    private final MetadataLoadTask.Listener listener;

    public UrlMetadataTask(MetadataLoadTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // params[0] is the track's URL string, and the empty map sends no extra request
            // headers.
            retriever.setDataSource((String) params[0], new HashMap<String, String>());
            // A missing tag comes back null; duration and genre are never set, so they are always
            // null here.
            return new TrackMetadata.Builder().title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)).artist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)).album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)).year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).build();
        } catch (RuntimeException e) {
            // A source that cannot be opened throws a RuntimeException, which yields the shared
            // empty metadata.
            return TrackMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (!isCancelled()) {
            listener.onMetadataLoaded((TrackMetadata) result);
        }
    }
}
