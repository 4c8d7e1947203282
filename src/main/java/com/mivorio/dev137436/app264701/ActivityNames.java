/*
 * Looks up a section's title or class name in two parallel string arrays, using the same index for
 * both. Both lookups go through entry, so a bad index yields an empty string and never an
 * exception.
 */
package com.mivorio.dev137436.app264701;

import android.content.Context;

/**
 * Names and titles of the app's sections, by their index in R.array.activity_000_classes. An
 * index outside the array (-1 when a screen found no entry) gives an empty string.
 */
public final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The section's title, as shown in the sections menu.
     */
    public static String getTitle(Context context, int index) {
        return entry(context.getResources().getStringArray(R.array.activity_000_titles), index);
    }

    /**
     * The section's class name relative to the package, e.g. Podcast5269.
     */
    public static String getName(Context context, int index) {
        return entry(context.getResources().getStringArray(R.array.activity_000_classes), index);
    }

    /**
     * The single check covers both ends of the range. For example, index 3 on a three-element
     * array, or -1, returns "" instead of throwing.
     */
    private static String entry(String[] array, int index) {
        return index >= 0 && index < array.length ? array[index] : "";
    }
}
