/*
 * Declares storing and fetching a Palette keyed by an int color.
 */
package com.mivorio.dev137436.app264701;

import android.support.v7.graphics.Palette;

public interface PaletteCache {

    void setPalette(int color, Palette p);

    Palette getPalette(int color);
}
