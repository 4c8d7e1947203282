/*
 * Holds per-episode playback data (status, position, file path, downloaded flag) keyed by URI. It
 * implements the CacheSource lookups with fixed fallbacks for unknown keys. Writers create entries
 * on demand through item(). putItem and putIntWithType also tell the single listener. The same
 * five fields are written in the same order to a DataOutputStream (writeTo/readFrom) and to a
 * Parcel (writeToParcel/CREATOR), so each pair must change together.
 */
package com.mivorio.dev137436.app264701;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: a CacheItem per episode URI, read and written from the main thread and the
 * list's sync task alike, hence synchronized. It travels between AudioCacheService,
 * AudioCacheSaver and AudioCacheLoader as a parcelable extra, without its listener. Downloaded
 * copies go to the app's own podcasts folder on external storage.
 */
public class AudioCacheMap implements CacheSource, Parcelable {
    /**
     * Shared instance for callers that need a map with no entries.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private static final String CACHE_FOLDER = "Android/data/com.mivorio.dev137436.app264701/files/Podcasts";

    /**
     * Keyed by episode URI. Every access goes through a synchronized method or through item()
     * called from one.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Holds one listener; a later addListener replaces it. It is not written to files or parcels,
     * so a loaded map starts without one.
     */
    private Listener listener;

    /**
     * Creates the entry when it is missing, so every put works on a new key. Getters use items.get
     * instead, so a lookup never adds an entry.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Called from synchronized methods, so the listener runs while this map's lock is held.
     */
    private void notifyListener(String key, CacheItem.CacheStatus type) {
        if (listener != null) {
            listener.onItemLoaded(key, type);
        }
    }

    @Override
    public String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
    }

    @Override
    public synchronized CacheItem getCacheItem(String key) {
        final CacheItem item = items.get(key);
        // An unknown key gives CacheItem.empty() and is not stored.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized void putItem(String key, CacheItem.CacheStatus type) {
        item(key).status = type;
        notifyListener(key, type);
    }

    @Override
    public synchronized void putInt(String key, int value) {
        // Only the position changes; unlike putItem, the listener is not told.
        item(key).position = value;
    }

    @Override
    public synchronized void putIntWithType(String key, int value, CacheItem.CacheStatus type) {
        final CacheItem item = item(key);
        item.position = value;
        item.status = type;
        notifyListener(key, type);
    }

    @Override
    public synchronized void putString(String key, String value) {
        item(key).path = value;
    }

    @Override
    public synchronized void putBoolean(String key, boolean value) {
        item(key).downloaded = value;
    }

    /**
     * True while the entry has no downloaded copy recorded, so downloader reports still apply.
     */
    @Override
    public synchronized boolean isExpired(String key) {
        final CacheItem item = items.get(key);
        // An unknown key counts as not expired, because there is no entry to update.
        return item != null && !item.downloaded;
    }

    @Override
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    @Override
    public synchronized int getInt(String key) {
        final CacheItem item = items.get(key);
        // -1 marks an unknown key, so a real position of 0 stays distinct.
        return item != null ? item.position : -1;
    }

    @Override
    public synchronized CacheItem.CacheStatus getType(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    @Override
    public synchronized String getValue(String key) {
        final CacheItem item = items.get(key);
        // Returns the stored path whether or not a download finished, which is the difference from
        // getPath.
        return item != null ? item.path : "";
    }

    /**
     * The path of the downloaded copy, or "" when none is recorded.
     */
    @Override
    public synchronized String getPath(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.downloaded ? item.path : "";
    }

    /**
     * Where the copy of key goes in the cache folder; the hash keeps same-named files apart.
     */
    @Override
    public String getFileName(String key) {
        // The result is the hex of key.hashCode(), an underscore, then the name URLUtil guesses
        // from the key. Two URIs ending in the same file name therefore get different prefixes.
        return new File(getCacheFolder(), Integer.toHexString(key.hashCode()) + "_"
                + URLUtil.guessFileName(key, null, null)).getPath();
    }

    @Override
    public void addListener(Listener listener) {
        this.listener = listener;
    }

    final synchronized void writeTo(DataOutputStream out) throws IOException {
        // The layout is the entry count, then for each entry: key, status name, position, path,
        // downloaded. readFrom reads it back in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeInt(item.position);
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        // The count comes first. A count of zero or less gives an empty map without reading
        // further.
        for (int i = in.readInt(); i > 0; i--) {
            final CacheItem item = map.item(in.readUTF());
            // The status is stored by its enum name, so the text must match a CacheStatus
            // constant.
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.position = in.readInt();
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Same order as writeTo, but the boolean travels as an int (1 or 0), which
        // createFromParcel reads back with != 0.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.position);
            dest.writeString(item.path);
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            final AudioCacheMap map = new AudioCacheMap();
            // Builds a fresh map through item(), so the result has no listener attached.
            for (int i = source.readInt(); i > 0; i--) {
                final CacheItem item = map.item(source.readString());
                item.status = CacheItem.CacheStatus.valueOf(source.readString());
                item.position = source.readInt();
                item.path = source.readString();
                item.downloaded = source.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
