/*
 * Writes a Palette as a serialized SerializablePalette and reports success as a boolean.
 */
package com.mivorio.dev137436.app264701;

import android.support.v7.graphics.Palette;

import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/** Encodes Palette into a Serialized Palette. */
public class SerializedPaletteEncoder implements ResourceEncoder<Palette> {
    @Override
    public final boolean encode(Resource<Palette> data, OutputStream os) {
        return writeSerialized(data, os);
    }

    private static boolean writeSerialized(Resource<Palette> data, OutputStream contents) {
        SerializablePalette sp = new SerializablePalette(data.get());
        boolean result = false;
        try {
            // The ObjectOutputStream is flushed but not closed, so its buffered bytes reach the
            // caller's stream while that stream stays open.
            ObjectOutputStream oos = new ObjectOutputStream(contents);
            oos.writeObject(sp);
            oos.flush();
            result = true;
        } catch (IOException e) {
            // An IOException from the stream header, the palette's writeObject or the flush yields
            // false; other exceptions propagate.
            result = false;
        }
        return result;
    }

    @Override
    public final String getId() {
        return SerializedPaletteEncoder.class.getSimpleName();
    }
}
