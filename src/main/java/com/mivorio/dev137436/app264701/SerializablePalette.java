package com.mivorio.dev137436.app264701;

import android.support.v7.graphics.Palette;
import android.support.v7.graphics.Target;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a Palette so it can be written and read as one object by SerializedPaletteEncoder and
 * SerializedPaletteDecoder.
 */
final class SerializablePalette implements Serializable {
    Palette palette;

    public SerializablePalette(Palette palette) {
        this.palette = palette;
    }

    /**
     * Builds a string key from a target's fields in a fixed order. Two targets with equal values
     * in all these fields produce the same key, so the later put replaces the earlier entry.
     */
    private static String keyOf(Target s) {
        StringBuilder b = new StringBuilder();
        b.append(s.j);
        b.append("_").append(s.i[2]);
        b.append("_").append(s.i[1]);
        b.append("_").append(s.h[0]);
        b.append("_").append(s.h[1]);
        b.append("_").append(s.h[2]);
        b.append("_").append(s.i[0]);
        b.append("_").append(s.g[0]);
        b.append("_").append(s.g[1]);
        b.append("_").append(s.g[2]);
        return b.toString();
    }

    /**
     * Maps each key back to its shared Target instance. It covers the six static Target constants
     * and the eight PaletteFilters targets.
     */
    private static final Map<String, Target> swatchByKey;

    static {
        swatchByKey = new HashMap<>();
        swatchByKey.put(keyOf(Target.b), Target.b);
        swatchByKey.put(keyOf(Target.a), Target.a);
        swatchByKey.put(keyOf(Target.c), Target.c);
        swatchByKey.put(keyOf(Target.e), Target.e);
        swatchByKey.put(keyOf(Target.f), Target.f);
        swatchByKey.put(keyOf(Target.d), Target.d);
        swatchByKey.put(keyOf(PaletteFilters.FILTER_1), PaletteFilters.FILTER_1);
        swatchByKey.put(keyOf(PaletteFilters.FILTER_2), PaletteFilters.FILTER_2);
        swatchByKey.put(keyOf(PaletteFilters.FILTER_3), PaletteFilters.FILTER_3);
        swatchByKey.put(keyOf(PaletteFilters.FILTER_4), PaletteFilters.FILTER_4);
        swatchByKey.put(keyOf(PaletteFilters.FILTER_5), PaletteFilters.FILTER_5);
        swatchByKey.put(keyOf(PaletteFilters.FILTER_6), PaletteFilters.FILTER_6);
        swatchByKey.put(keyOf(PaletteFilters.FILTER_7), PaletteFilters.FILTER_7);
        swatchByKey.put(keyOf(PaletteFilters.FILTER_8), PaletteFilters.FILTER_8);
    }
}
