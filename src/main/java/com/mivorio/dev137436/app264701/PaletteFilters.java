/*
 * Builds eight palette Targets through one Target.Builder helper from fixed saturation and
 * lightness ranges. The two saturation groups meet at 0.35, and the four lightness bands meet at
 * 0.25, 0.5 and 0.75, so the ranges touch with no gap between them.
 */
package com.mivorio.dev137436.app264701;

import android.support.v7.graphics.Target;

/**
 * The targets PaletteStreamDecoder generates palettes for, in place of the six standard ones.
 * FILTER_1..4 take vibrant colors and FILTER_5..8 muted ones, each from the lightest lightness band
 * to the darkest, so every color falls in the range of one of them.
 */
public final class PaletteFilters {
    /**
     * Vibrant group: saturation 0.35 to 1 aiming at full saturation, with each target lightness
     * inside its band, for example 0.85 within 0.75 to 1.
     */
    public static final Target FILTER_1 = filter(0.35f, 1f, 1f, 0.75f, 0.85f, 1f);
    public static final Target FILTER_2 = filter(0.35f, 1f, 1f, 0.5f, 0.62f, 0.75f);
    public static final Target FILTER_3 = filter(0.35f, 1f, 1f, 0.25f, 0.38f, 0.5f);
    public static final Target FILTER_4 = filter(0.35f, 1f, 1f, 0f, 0.15f, 0.25f);
    /**
     * Muted group: saturation 0 to 0.35 aiming at 0.2, over the same four lightness bands and
     * targets as FILTER_1 to FILTER_4.
     */
    public static final Target FILTER_5 = filter(0f, 0.2f, 0.35f, 0.75f, 0.85f, 1f);
    public static final Target FILTER_6 = filter(0f, 0.2f, 0.35f, 0.5f, 0.62f, 0.75f);
    public static final Target FILTER_7 = filter(0f, 0.2f, 0.35f, 0.25f, 0.38f, 0.5f);
    public static final Target FILTER_8 = filter(0f, 0.2f, 0.35f, 0f, 0.15f, 0.25f);

    /**
     * Arguments go in minimum, target, maximum order, for saturation first and then lightness.
     */
    private static Target filter(float minSaturation, float saturation, float maxSaturation,
            float minLightness, float lightness, float maxLightness) {
        return new Target.Builder()
                .setMinimumSaturation(minSaturation)
                .setTargetSaturation(saturation)
                .setMaximumSaturation(maxSaturation)
                .setMinimumLightness(minLightness)
                .setTargetLightness(lightness)
                .setMaximumLightness(maxLightness)
                .build();
    }
}
