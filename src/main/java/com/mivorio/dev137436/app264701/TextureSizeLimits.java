package com.mivorio.dev137436.app264701;

/**
 * The largest bitmap size a hardware canvas draws, recorded by MaxTextureSizeLinearLayout. Until a
 * hardware-accelerated draw records them, they hold a conservative 2048.
 */
public final class TextureSizeLimits {
    public static int maxWidth = 2048;
    public static int maxHeight = 2048;
}
