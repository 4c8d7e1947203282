/*
 * Reads title, artist, album, year, duration and genre from the first asset descriptor given to
 * the task, and hands the result to a callback when the task completes. doInBackground does the
 * extraction, and onPostExecute delivers the result unless the task was cancelled or onCancelled
 * has cleared the callback. A null first descriptor, or a runtime failure while reading, gives
 * TrackMetadata.empty() instead of an exception.
 */
package com.mivorio.dev137436.app264701;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class AssetLoadTask extends MetadataLoadTask implements MetadataListener {

    private MetadataCallback callback;

    public AssetLoadTask(MetadataCallback callback) {
        this.callback = callback;
    }

    private static TrackMetadata extractMetadata(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        // Only the first descriptor is read and any others are ignored. An empty array throws
        // here, because index 0 does not exist.
        if (descriptors[0] != null) {
            try {
                // The start offset and length limit reading to this asset's byte range within the
                // file behind the descriptor.
                mediaMetadataRetriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
                // The artist falls back to the album artist when the artist is null.
                return new TrackMetadata.Builder().title(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)).artist(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)).album(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)).year(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).duration(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).genre(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    // This runs in finally, so the retriever is released on success and on failure
                    // alike; a metadata object returned from the try is still delivered.
                    mediaMetadataRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for a null first descriptor, or after either catch block above has printed its
        // exception.
        return TrackMetadata.empty();
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // The cast assumes every parameter passed to the task is an AssetFileDescriptor.
        return extractMetadata((AssetFileDescriptor[]) params);
    }

    @Override
    protected final void onCancelled() {
        // Clearing the callback here means a result that arrives late can never reach it.
        this.callback = null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        TrackMetadata trackMetadata = (TrackMetadata) result;
        // Both checks apply: a cancelled task or a cleared callback drops the result.
        if (!isCancelled() && this.callback != null) {
            this.callback.onMetadataLoaded(trackMetadata);
        }
    }
}
