package com.mivorio.dev137436.app264701;

import android.support.v7.graphics.Palette;
import android.support.v7.graphics.Target;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps a Palette so it can be written and read as one object by SerializedPaletteEncoder and
 * SerializedPaletteDecoder.
 */
final class SerializablePalette implements Serializable {
    transient Palette palette;

    public SerializablePalette(Palette palette) {
        this.palette = palette;
    }

    /**
     * Builds a string key from a target's fields in a fixed order. Two targets with equal values
     * in all these fields produce the same key, so the later put replaces the earlier entry.
     */
    private static String keyOf(Target s) {
        StringBuilder b = new StringBuilder();
        b.append(s.isExclusive());
        b.append("_").append(s.getPopulationWeight());
        b.append("_").append(s.getLightnessWeight());
        b.append("_").append(s.getMinimumLightness());
        b.append("_").append(s.getTargetLightness());
        b.append("_").append(s.getMaximumLightness());
        b.append("_").append(s.getSaturationWeight());
        b.append("_").append(s.getMinimumSaturation());
        b.append("_").append(s.getTargetSaturation());
        b.append("_").append(s.getMaximumSaturation());
        return b.toString();
    }

    /**
     * Maps each key back to its shared Target instance. It covers the six static Target constants
     * and the eight PaletteFilters targets.
     */
    private static final Map<String, Target> swatchByKey;

    static {
        swatchByKey = new HashMap<>();
        swatchByKey.put(keyOf(Target.VIBRANT), Target.VIBRANT);
        swatchByKey.put(keyOf(Target.LIGHT_VIBRANT), Target.LIGHT_VIBRANT);
        swatchByKey.put(keyOf(Target.DARK_VIBRANT), Target.DARK_VIBRANT);
        swatchByKey.put(keyOf(Target.MUTED), Target.MUTED);
        swatchByKey.put(keyOf(Target.DARK_MUTED), Target.DARK_MUTED);
        swatchByKey.put(keyOf(Target.LIGHT_MUTED), Target.LIGHT_MUTED);
        swatchByKey.put(keyOf(PaletteFilters.FILTER_1), PaletteFilters.FILTER_1);
        swatchByKey.put(keyOf(PaletteFilters.FILTER_2), PaletteFilters.FILTER_2);
        swatchByKey.put(keyOf(PaletteFilters.FILTER_3), PaletteFilters.FILTER_3);
        swatchByKey.put(keyOf(PaletteFilters.FILTER_4), PaletteFilters.FILTER_4);
        swatchByKey.put(keyOf(PaletteFilters.FILTER_5), PaletteFilters.FILTER_5);
        swatchByKey.put(keyOf(PaletteFilters.FILTER_6), PaletteFilters.FILTER_6);
        swatchByKey.put(keyOf(PaletteFilters.FILTER_7), PaletteFilters.FILTER_7);
        swatchByKey.put(keyOf(PaletteFilters.FILTER_8), PaletteFilters.FILTER_8);
    }

    /**
     * Writes each swatch's color and population, then the key of each target in order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        List<Palette.Swatch> swatches = palette.getSwatches();
        out.writeInt(swatches.size());
        for (Palette.Swatch swatch : swatches) {
            out.writeInt(swatch.getRgb());
            out.writeInt(swatch.getPopulation());
        }
        List<Target> targets = palette.getTargets();
        out.writeInt(targets.size());
        for (Target target : targets) {
            out.writeUTF(keyOf(target));
        }
    }

    /**
     * Generates the palette again from the written swatches and the shared Target instances of the
     * written keys, so each target selects the same swatch as before.
     */
    private void readObject(ObjectInputStream in) throws IOException {
        List<Palette.Swatch> swatches = new ArrayList<>();
        for (int i = in.readInt(); i > 0; i--) {
            swatches.add(new Palette.Swatch(in.readInt(), in.readInt()));
        }
        Palette.Builder builder = new Palette.Builder(swatches).clearTargets();
        for (int i = in.readInt(); i > 0; i--) {
            builder.addTarget(swatchByKey.get(in.readUTF()));
        }
        palette = builder.generate();
    }
}
