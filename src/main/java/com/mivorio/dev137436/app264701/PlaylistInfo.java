package com.mivorio.dev137436.app264701;

/**
 * What a playlist file says about itself, as a PlaylistParser reads it.
 */
public final class PlaylistInfo {
    /** The playlist's own name, or null when the file names none. */
    public String name;
    /** The location the playlist's relative entries are under. */
    public String baseUri;
}
