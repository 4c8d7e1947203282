package com.mivorio.dev137436.app264701;

/**
 * Marks a task that reads a track's metadata and hands it to a MetadataCallback.
 */
public interface MetadataListener {
}
