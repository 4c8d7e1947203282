package com.mivorio.dev137436.app264701;

/**
 * Receives a track's metadata, or null when none could be read.
 */
public interface TrackMetadataListener {
    void onMetadata(TrackMetadata trackMetadata);
}
