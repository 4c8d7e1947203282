/*
 * Makes a Palette Java-serializable by writing its swatches and the parameters of its targets,
 * then rebuilding the palette on read. Target instances are not written directly; each is reduced
 * to a string key, and a static map turns keys back into the six standard Target constants and the
 * eight PaletteFilters filters.
 */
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

final class SerializablePalette implements Serializable {
    /**
     * Transient so default serialization skips it; writeObject and readObject carry its content
     * instead.
     */
    transient Palette palette;

    public SerializablePalette(Palette palette) {
        this.palette = palette;
    }

    /**
     * Joins the exclusive flag and nine weight, lightness and saturation values with underscores,
     * so an exclusive target yields a ten-field key starting with "true_". Targets with identical
     * parameters get the same key.
     */
    private static String keyOf(Target target) {
        StringBuilder b = new StringBuilder();
        b.append(target.isExclusive());
        b.append("_").append(target.getPopulationWeight());
        b.append("_").append(target.getLightnessWeight());
        b.append("_").append(target.getMinimumLightness());
        b.append("_").append(target.getTargetLightness());
        b.append("_").append(target.getMaximumLightness());
        b.append("_").append(target.getSaturationWeight());
        b.append("_").append(target.getMinimumSaturation());
        b.append("_").append(target.getTargetSaturation());
        b.append("_").append(target.getMaximumSaturation());
        return b.toString();
    }

    /**
     * Filled once at class load; if two listed targets share a key, the later put wins and that
     * instance is returned on read.
     */
    private static final Map<String, Target> targetByKey;

    static {
        targetByKey = new HashMap<>();
        targetByKey.put(keyOf(Target.VIBRANT), Target.VIBRANT);
        targetByKey.put(keyOf(Target.LIGHT_VIBRANT), Target.LIGHT_VIBRANT);
        targetByKey.put(keyOf(Target.DARK_VIBRANT), Target.DARK_VIBRANT);
        targetByKey.put(keyOf(Target.MUTED), Target.MUTED);
        targetByKey.put(keyOf(Target.DARK_MUTED), Target.DARK_MUTED);
        targetByKey.put(keyOf(Target.LIGHT_MUTED), Target.LIGHT_MUTED);
        targetByKey.put(keyOf(PaletteFilters.FILTER_1), PaletteFilters.FILTER_1);
        targetByKey.put(keyOf(PaletteFilters.FILTER_2), PaletteFilters.FILTER_2);
        targetByKey.put(keyOf(PaletteFilters.FILTER_3), PaletteFilters.FILTER_3);
        targetByKey.put(keyOf(PaletteFilters.FILTER_4), PaletteFilters.FILTER_4);
        targetByKey.put(keyOf(PaletteFilters.FILTER_5), PaletteFilters.FILTER_5);
        targetByKey.put(keyOf(PaletteFilters.FILTER_6), PaletteFilters.FILTER_6);
        targetByKey.put(keyOf(PaletteFilters.FILTER_7), PaletteFilters.FILTER_7);
        targetByKey.put(keyOf(PaletteFilters.FILTER_8), PaletteFilters.FILTER_8);
    }

    /**
     * Writes each swatch's color and population, then the key of each target in order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        List<Palette.Swatch> swatches = palette.getSwatches();
        // Each count precedes its list so readObject knows how many entries follow; for 3 swatches
        // and 8 targets the stream holds 7 ints, then 1 int and 8 UTF strings.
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
            // Java evaluates arguments left to right, so the first int read is the color and the
            // second the population, matching the write order; a count of zero leaves the list
            // empty.
            swatches.add(new Palette.Swatch(in.readInt(), in.readInt()));
        }
        Palette.Builder builder = new Palette.Builder(swatches).clearTargets();
        for (int i = in.readInt(); i > 0; i--) {
            builder.addTarget(targetByKey.get(in.readUTF()));
        }
        palette = builder.generate();
    }
}
