/*
 * Two mutable static pixel limits, zero until some code assigns them.
 */
package com.mivorio.dev137436.app264701;

/**
 * The largest bitmap size a hardware canvas draws, recorded by MaxTextureSizeLinearLayout.
 */
public final class TextureSizeLimits {
    public static int maxWidth;
    public static int maxHeight;
}
