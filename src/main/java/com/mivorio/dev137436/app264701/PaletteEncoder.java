/*
 * Wraps another Palette encoder and writes a single zero byte before its output, so a reader can
 * tell encoded palette data from image bytes by peeking at the first byte.
 */
package com.mivorio.dev137436.app264701;

import android.support.v7.graphics.Palette;

import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.IOException;
import java.io.OutputStream;

/** Encodes Palette into stream prepending a zero marker byte */
public class PaletteEncoder implements ResourceEncoder<Palette> {
    private final ResourceEncoder<Palette> encoder;

    public PaletteEncoder(ResourceEncoder<Palette> encoder) {
        this.encoder = encoder;
    }

    @Override
    public final boolean encode(Resource<Palette> data, OutputStream os) {
        return writeMarkedPalette(data, os);
    }

    private boolean writeMarkedPalette(Resource<Palette> data, OutputStream os) {
        try {
            // If the marker byte cannot be written, the wrapped encoder is not called and false is
            // returned.
            os.write(0);
        } catch (IOException e) {
            return false;
        }
        return encoder.encode(data, os);
    }

    @Override
    public final String getId() {
        return PaletteEncoder.class.getSimpleName();
    }
}
