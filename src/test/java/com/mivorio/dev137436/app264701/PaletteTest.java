/*
 * Tests PaletteStreamDecoder and PaletteEncoder directly and through Glide. png() builds a
 * two-colour image whose halves become the only two swatches. decode() feeds bytes to the shared
 * decoder, which accepts either image data or the encoder's serialized palette, as the round-trip
 * test shows. The Glide tests deliver results on the main looper, so waitFor idles that looper
 * until a result arrives.
 */
package com.mivorio.dev137436.app264701;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.graphics.Palette;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.stream.StreamFileLoader;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder;
import com.bumptech.glide.load.resource.file.FileToStreamDecoder;
import com.bumptech.glide.load.model.StreamEncoder;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PaletteTest
{
    private static final int BLUE = 0xFF2060C0;
    private static final int ORANGE = 0xFFE0A020;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One decoder instance serves both the direct tests and the Glide request, where it is also
     * wrapped for the disk-cache path.
     */
    private final PaletteStreamDecoder decoder = new PaletteStreamDecoder(new SerializedPaletteDecoder(),
            new StreamBitmapDecoder(context));

    /** A 40x20 PNG, its left half one color, its right half the other. */
    private static byte[] png(int left, int right)
    {
        // 40x20 pixels, with the right 20 columns overwritten. Each half is 20 by 20, that is 400
        // pixels, which is the population every swatch must report.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(left);
        for (int x = 20; x < 40; x++)
        {
            for (int y = 0; y < 20; y++)
            {
                bitmap.setPixel(x, y, right);
            }
        }
        // The bitmap is marked opaque before it is compressed to PNG at quality 100.
        bitmap.setHasAlpha(false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private File pngFile() throws IOException
    {
        File file = new File(context.getCacheDir(), "blocks.png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(png(BLUE, ORANGE));
        }
        return file;
    }

    private Palette decode(byte[] data) throws IOException
    {
        // Passes the image's own size, 40 by 20, as the requested width and height.
        return decoder.decode(new ByteArrayInputStream(data), 40, 20).get();
    }

    @Test
    public void decodesAnImageIntoThePaletteFiltersSwatches() throws IOException
    {
        Palette palette = decode(png(BLUE, ORANGE));

        List<Integer> colors = new ArrayList<>();
        for (Palette.Swatch swatch : palette.getSwatches())
        {
            colors.add(swatch.getRgb());
            // Both halves are the same size, so each swatch counts exactly 400 pixels.
            assertEquals(400, swatch.getPopulation());
        }
        assertTrue(colors.contains(BLUE) && colors.contains(ORANGE) && colors.size() == 2);
        // The palette carries eight targets; the assertions below use FILTER_3 for blue and
        // FILTER_2 for orange.
        assertEquals(8, palette.getTargets().size());
        assertEquals(BLUE, palette.getSwatchForTarget(PaletteFilters.FILTER_3).getRgb());
        assertEquals(ORANGE, palette.getSwatchForTarget(PaletteFilters.FILTER_2).getRgb());
    }

    @Test
    public void blackAndWhiteAreKeptByTheUnfilteredSecondBuild() throws IOException
    {
        // Black and near-white halves. Both must come out as swatches, matched to FILTER_8 and
        // FILTER_5.
        Palette palette = decode(png(0xFF000000, 0xFFF8F8F8));

        assertEquals(2, palette.getSwatches().size());
        assertEquals(0xFFF8F8F8, palette.getSwatchForTarget(PaletteFilters.FILTER_5).getRgb());
        assertEquals(0xFF000000, palette.getSwatchForTarget(PaletteFilters.FILTER_8).getRgb());
    }

    @Test
    public void encodedPaletteDecodesToTheSameSwatchPerTarget() throws IOException
    {
        Palette palette = decode(png(BLUE, ORANGE));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(new PaletteEncoder(new SerializedPaletteEncoder()).encode(new SimpleResource<>(palette), out));
        // The serialized form starts with a zero byte; decoding that output has to yield an equal
        // palette.
        assertEquals(0, out.toByteArray()[0]);

        Palette read = decode(out.toByteArray());

        // Swatches, targets and every target's chosen swatch must all survive the round trip
        // unchanged.
        assertEquals(palette.getSwatches(), read.getSwatches());
        assertEquals(palette.getTargets(), read.getTargets());
        for (android.support.v7.graphics.Target target : palette.getTargets())
        {
            assertEquals(palette.getSwatchForTarget(target), read.getSwatchForTarget(target));
        }
    }

    @Test(expected = IOException.class)
    public void markerWithoutPaletteFails() throws IOException
    {
        // A lone zero byte starts the serialized form but holds no palette, so decoding has to
        // throw IOException.
        decode(new byte[] {0});
    }

    @Test
    public void glideRequestDeliversThePaletteToPaletteTarget() throws Exception
    {
        File file = pngFile();
        final AtomicReference<Palette> delivered = new AtomicReference<>();
        PaletteReadyListener listener = new PaletteReadyListener()
        {
            @Override
            public void onPaletteReady(Palette palette)
            {
                delivered.set(palette);
            }

            @Override
            public void onPaletteReady(Palette palette, View view, int position)
            {
            }
        };

        // The file is loaded as a stream and decoded into a Palette. The palette is written to
        // Glide's cache with PaletteEncoder, and cached files are read back as a stream through
        // the same decoder. PaletteTarget hands the result to the listener's one-argument
        // onPaletteReady.
        Glide.with(context).using(new StreamFileLoader(context), InputStream.class).load(file).as(Palette.class)
                .sourceEncoder(new StreamEncoder())
                .decoder(decoder)
                .encoder(new PaletteEncoder(new SerializedPaletteEncoder()))
                .cacheDecoder(new FileToStreamDecoder<>(decoder))
                .into(new PaletteTarget(listener));
        waitFor(delivered);

        assertEquals(BLUE, delivered.get().getSwatchForTarget(PaletteFilters.FILTER_3).getRgb());
    }

    @Test
    public void glideModuleOfTheManifestPrefersArgb8888() throws Exception
    {
        File file = pngFile();
        final AtomicReference<Bitmap> loaded = new AtomicReference<>();

        // A plain bitmap load with no format set; the assertion checks the config that Glide's
        // setup produces by default.
        Glide.with(context).using(new StreamFileLoader(context)).load(file).asBitmap().into(new SimpleTarget<Bitmap>()
        {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation)
            {
                loaded.set(resource);
            }
        });
        waitFor(loaded);

        assertEquals(Bitmap.Config.ARGB_8888, loaded.get().getConfig());
    }

    /**
     * At most 1000 rounds of idling the main looper and sleeping 10 ms, about ten seconds, before
     * it fails on a still-null result.
     */
    private static void waitFor(AtomicReference<?> result) throws InterruptedException
    {
        for (int i = 0; i < 1000 && result.get() == null; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(result.get() != null);
    }
}
