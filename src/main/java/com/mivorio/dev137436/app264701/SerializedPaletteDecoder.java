/*
 * Reads one serialized SerializablePalette from the stream and returns its rebuilt Palette; width
 * and height are ignored.
 */
package com.mivorio.dev137436.app264701;

import android.support.v7.graphics.Palette;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/** Decodes serialized Palette from data directly. */
public class SerializedPaletteDecoder implements ResourceDecoder<InputStream, Palette> {

    @Override
    public final Resource<Palette> decode(InputStream source, int width, int height) throws IOException {
        return readSerialized(source);
    }

    private static Resource<Palette> readSerialized(InputStream contents) throws IOException {
        // Catching Exception folds stream errors, unknown classes and a wrong object type into one
        // IOException with the cause attached.
        try {
            ObjectInputStream ois = new ObjectInputStream(contents);
            SerializablePalette sp = (SerializablePalette) ois.readObject();
            // The palette here is the one readObject generated from the stored swatches and
            // targets.
            return new SimpleResource<>(sp.palette);
        } catch (Exception e) {
            throw new IOException("Cannot read palette", e);
        }
    }

    @Override
    public final String getId() {
        return SerializedPaletteDecoder.class.getSimpleName();
    }
}
