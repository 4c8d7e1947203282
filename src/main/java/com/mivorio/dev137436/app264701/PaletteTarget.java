/*
 * Glide target that requests the original image size and hands the loaded resource, cast to
 * Palette, to a PaletteReadyListener. Only the single-argument onPaletteReady is called; load
 * start and failure are passed straight to BaseTarget.
 */
package com.mivorio.dev137436.app264701;

import android.graphics.drawable.Drawable;
import android.support.v7.graphics.Palette;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.Util;

public final class PaletteTarget extends BaseTarget {
    /**
     * Package-visible and null-checked on delivery, so setting it to null drops the result.
     */
    PaletteReadyListener listener;
    private final int width;
    private final int height;

    public PaletteTarget(PaletteReadyListener paletteListener) {
        this(paletteListener, Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
    }

    private PaletteTarget(PaletteReadyListener paletteListener, int width, int height) {
        this.listener = paletteListener;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void onLoadStarted(Drawable placeholder) {
        super.onLoadStarted(placeholder);
    }

    @Override
    public final void getSize(SizeReadyCallback cb) {
        // Util.isValidDimensions accepts positive sizes or Target.SIZE_ORIGINAL, which the public
        // constructor passes for both, so instances it creates pass this check.
        if (!Util.isValidDimensions(width, height)) {
            throw new IllegalArgumentException("Width and height must both be > 0"
                    + " or Target#SIZE_ORIGINAL, but given"
                    + " width: " + width + " and height: " + height
                    + ", either provide dimensions in the constructor"
                    + " or call override()");
        }

        cb.onSizeReady(width, height);
    }

    @Override
    public final void onLoadFailed(Exception e, Drawable errorDrawable) {
        super.onLoadFailed(e, errorDrawable);
    }

    @Override
    public final void onResourceReady(Object resource, GlideAnimation transition) {
        // The cast throws ClassCastException if the request was built for a resource type other
        // than Palette.
        Palette palette = (Palette) resource;
        if (listener != null) {
            listener.onPaletteReady(palette);
        }
    }
}
