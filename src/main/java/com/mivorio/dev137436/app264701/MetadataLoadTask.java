/*
 * Gives metadata tasks a shared AsyncTask base, so one field can hold any of them. Its Listener
 * adapter splits a TrackMetadata into title, album, artist and year for subclasses that want the
 * separate values.
 */
package com.mivorio.dev137436.app264701;

import android.os.AsyncTask;

/**
 * A background task that reads a track's metadata. The list screen keeps the running one so it
 * can cancel it.
 */
public abstract class MetadataLoadTask extends AsyncTask {

    public abstract static class Listener implements MetadataCallback {
        public abstract void onMetadataLoaded(String title, String album, String artist, String year, String description);

        /**
         * Tags read from the track itself carry no description.
         */
        @Override
        public void onMetadataLoaded(TrackMetadata metadata) {
            onMetadataLoaded(metadata.title, metadata.album, metadata.artist, metadata.year, null);
        }
    }
}
