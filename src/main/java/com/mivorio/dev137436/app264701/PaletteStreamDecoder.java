/*
 * Decodes a Palette from a stream that holds either image bytes or a zero-prefixed encoded
 * palette, choosing by peeking at the first byte. Image bytes go to the bitmap decoder, and a
 * Palette is generated from the bitmap with eight PaletteFilters targets. A zero byte is consumed
 * and the rest of the stream goes to the palette decoder. The zero prefix matches what
 * PaletteEncoder writes ahead of its delegate's output.
 */
package com.mivorio.dev137436.app264701;

import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Decodes Palette from stream that contains either Bitmap or Palette data */
public class PaletteStreamDecoder implements ResourceDecoder<InputStream, Palette> {
    private final ResourceDecoder<InputStream, Palette> paletteDecoder;
    private final ResourceDecoder<InputStream, Bitmap> bitmapDecoder;

    public PaletteStreamDecoder(ResourceDecoder<InputStream, Palette> paletteDecoder, ResourceDecoder<InputStream, Bitmap> bitmapDecoder) {
        this.paletteDecoder = paletteDecoder;
        this.bitmapDecoder = bitmapDecoder;
    }

    @Override
    public final Resource<Palette> decode(InputStream source, int width, int height) throws IOException {
        return decodeStream(source, width, height);
    }

    private Resource<Palette> decodeStream(InputStream is, int width, int height) throws IOException {
        boolean isBitmap;
        // Peeking needs mark and reset; wrapping in a BufferedInputStream adds that support, and
        // the reassigned stream is the one used for every later read.
        if (!is.markSupported()) {
            is = new BufferedInputStream(is);
        }
        if (!is.markSupported()) {
            throw new IllegalArgumentException("Cannot peek");
        }
        is.mark(1);
        // Any nonzero first byte, including -1 from an empty stream, routes to the bitmap decoder;
        // reset then puts that byte back so the bitmap decoder sees the whole stream.
        isBitmap = is.read() != 0;
        is.reset();

        if (isBitmap) {
            Resource<Bitmap> resource = bitmapDecoder.decode(is, width, height);
            try {
                Palette palette = new Palette.Builder(resource.get()).clearTargets().
                        addTarget(PaletteFilters.FILTER_1).
                        addTarget(PaletteFilters.FILTER_2).
                        addTarget(PaletteFilters.FILTER_3).
                        addTarget(PaletteFilters.FILTER_4).
                        addTarget(PaletteFilters.FILTER_5).
                        addTarget(PaletteFilters.FILTER_6).
                        addTarget(PaletteFilters.FILTER_7).
                        addTarget(PaletteFilters.FILTER_8).generate();
                // If the first build yields no swatches, the palette is built again with the
                // filters cleared before generating.
                if (palette.getSwatches().isEmpty()) {
                    // The builder's default filter excludes some colors, so clearing it lets an
                    // image made only of such colors still yield swatches.
                    Palette.Builder builder = new Palette.Builder(resource.get())
                            .clearTargets()
                            .addTarget(PaletteFilters.FILTER_1)
                            .addTarget(PaletteFilters.FILTER_2)
                            .addTarget(PaletteFilters.FILTER_3)
                            .addTarget(PaletteFilters.FILTER_4)
                            .addTarget(PaletteFilters.FILTER_5)
                            .addTarget(PaletteFilters.FILTER_6)
                            .addTarget(PaletteFilters.FILTER_7)
                            .addTarget(PaletteFilters.FILTER_8);
                    builder.clearFilters();
                    palette = builder.generate();
                }
                return new SimpleResource<>(palette);
            } finally {
                // The bitmap resource is released here both after success and when palette
                // generation throws.
                resource.recycle();
            }
        } else {
            // After reset the marker byte is read again and consumed, so the palette decoder
            // starts at the first byte after it.
            if (is.read() == 0) {
                return paletteDecoder.decode(is, width, height);
            } else {
                throw new IOException("Cannot read palette magic.");
            }
        }
    }

    @Override
    public final String getId() {
        return PaletteStreamDecoder.class.getSimpleName();
    }
}
