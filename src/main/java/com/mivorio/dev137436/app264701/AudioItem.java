/*
 * Describes one playable episode with value fields and a Type that decides where its uri is opened
 * from. Identity for playback is the uri alone (isSameAs, areSame, hashCode), while equals
 * compares every field. Items cross process boundaries as Parcelables, written and read in one
 * fixed field order.
 */
package com.mivorio.dev137436.app264701;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist. The uri is also the key of the episode's cache entry. Duration is in
 * seconds, 0 when unknown; date is the raw text DateParser reads.
 */
public final class AudioItem implements Parcelable {

    /**
     * Where an item's uri points: an asset in the playlist's asset folder, a file on the device, a
     * remote file, or a remote live stream.
     */
    public enum Type {
        ASSET,
        LOCAL_FILE,
        REMOTE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Uses an empty uri, so isSameAs matches it only against another item whose uri is also "".
     */
    private static final AudioItem EMPTY = new AudioItem("", "", null, null, 0, Type.REMOTE);

    public final String uri;
    public final String title;
    public final String description;
    public final String date;
    /**
     * Not final and not constructor parameters, so they are filled in after construction, as
     * CREATOR does.
     */
    public String artist;
    public String album;
    public final int duration;
    public final Type trackType;

    public AudioItem(String uri, String title, String description, String date, int duration, Type trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.date = date;
        this.duration = duration;
        this.trackType = trackType;
    }

    /**
     * Matches no track of any playlist.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same. A single null never matches, because isSameAs rejects a
        // null argument and a null a fails the check.
        return a == b || (a != null && a.isSameAs(b));
    }

    /**
     * Items are the same track when their uris are equal, whatever else differs.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && ObjectUtil.equal(uri, other.uri);
    }

    public boolean isRemote() {
        // LIVE_STREAM counts as remote, so it is also downloadable and streamed.
        return trackType == Type.REMOTE || trackType == Type.LIVE_STREAM;
    }

    public boolean isAsset() {
        return trackType == Type.ASSET;
    }

    public boolean isLocalFile() {
        return trackType == Type.LOCAL_FILE;
    }

    /**
     * Only remote items can be downloaded to the cache. Live streams count too; callers leave them
     * out themselves.
     */
    public boolean isDownloadable() {
        return isRemote();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Stricter than isSameAs: the same uri with, for example, a different title makes two
        // items unequal but the same track.
        return ObjectUtil.equal(uri, other.uri) && ObjectUtil.equal(title, other.title)
                && ObjectUtil.equal(description, other.description) && ObjectUtil.equal(date, other.date)
                && ObjectUtil.equal(artist, other.artist) && ObjectUtil.equal(album, other.album)
                && duration == other.duration && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Built from uri only. This stays consistent with equals, because equal items always share
        // their uri.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel exactly. artist and album are included
        // even though the constructor does not take them.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(date);
        out.writeString(artist);
        out.writeString(album);
        out.writeInt(duration);
        // The type travels by enum name, and Type.valueOf reads it back.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String date = in.readString();
            String artist = in.readString();
            String album = in.readString();
            int duration = in.readInt();
            AudioItem item = new AudioItem(uri, title, description, date, duration, Type.valueOf(in.readString()));
            // Set after construction because they have no constructor parameter.
            item.artist = artist;
            item.album = album;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
