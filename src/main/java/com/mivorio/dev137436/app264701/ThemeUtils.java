/*
 * Static helpers that look up attributes in a context's theme and wrap a context in another theme.
 */
package com.mivorio.dev137436.app264701;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values of the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id the theme attribute points at (e.g. the style of R.attr.toolbar_theme), or
     * 0 when the theme does not set it.
     */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId is the resource the chain ends at; a
        // false result means the theme lacks the attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour (android:textColorPrimary), the colour of text and icons on
     * a toolbar of that theme.
     */
    public static int getThemeColor(Context context) {
        TypedArray colors = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // When the theme sets no such colour the result is 0, which is fully transparent.
        int color = colors.getColor(0, 0);
        // The array is recycled only after the colour has been read from it.
        colors.recycle();
        return color;
    }
}
