/*
 * An immutable tag record filled through a fluent Builder. Each setter stores one value and
 * returns the builder, and build copies the builder's current values into a new object, so later
 * setter calls do not change an object already built.
 */
package com.mivorio.dev137436.app264701;

/**
 * A track's tags: title, artist, album, year, duration and genre, each null when absent.
 */
public final class TrackMetadata {
    /**
     * Built with no setter called, so every field is null; empty() returns this one shared
     * instance.
     */
    private static final TrackMetadata EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String duration;
    public final String genre;

    private TrackMetadata(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    /**
     * The metadata of a track whose tags could not be read.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * A builder can be reused: each build makes a new TrackMetadata from the values it holds at
     * that moment, and a setter given null clears that value.
     */
    public static final class Builder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder artist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder album(String album) {
            this.album = album;
            return this;
        }

        public Builder year(String year) {
            this.year = year;
            return this;
        }

        public Builder duration(String duration) {
            this.duration = duration;
            return this;
        }

        public Builder genre(String genre) {
            this.genre = genre;
            return this;
        }

        public TrackMetadata build() {
            return new TrackMetadata(this);
        }
    }
}
