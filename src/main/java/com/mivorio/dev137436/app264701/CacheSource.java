/*
 * Contract for a key-based cache. Entries are written by key as plain items with a status, or as
 * int, string or boolean values. They can be queried for status, value, path, file name, presence
 * and expiry, and listeners are told a key and its status through onItemLoaded.
 */
package com.mivorio.dev137436.app264701;

public interface CacheSource {

    String getCacheFolder();

    CacheItem getCacheItem(String key);

    void putItem(String key, CacheItem.CacheStatus type);

    void putInt(String key, int value);

    void putIntWithType(String key, int value, CacheItem.CacheStatus type);

    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    boolean isExpired(String key);

    boolean contains(String key);

    int getInt(String key);

    CacheItem.CacheStatus getType(String key);

    String getValue(String key);

    String getPath(String key);

    String getFileName(String key);

    void addListener(Listener listener);

    interface Listener {
        void onItemLoaded(String key, CacheItem.CacheStatus type);
    }
}
