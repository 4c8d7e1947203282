/*
 * Receives a finished Palette, optionally with the View and list position it belongs to.
 */
package com.mivorio.dev137436.app264701;

import android.support.v7.graphics.Palette;
import android.view.View;

public interface PaletteReadyListener {
    void onPaletteReady(Palette palette);

    void onPaletteReady(Palette palette, View view, int position);
}
