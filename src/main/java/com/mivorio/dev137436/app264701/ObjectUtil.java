/*
 * Equal when both references are the same, both null included, or a.equals(b) holds.
 */
package com.mivorio.dev137436.app264701;

/**
 * Null-safe comparison used when playlists are compared field by field.
 */
final class ObjectUtil {
    private ObjectUtil() {
    }

    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
