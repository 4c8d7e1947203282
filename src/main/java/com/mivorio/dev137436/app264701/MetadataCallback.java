/*
 * Single-method callback through which metadata tasks deliver a TrackMetadata.
 */
package com.mivorio.dev137436.app264701;

/**
 * Receives the metadata a task read from a track.
 */
public interface MetadataCallback {
    void onMetadataLoaded(TrackMetadata metadata);
}
