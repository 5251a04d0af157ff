package com.melritix.flipegramtv.ui.theme;

/**
 * Colors are 32-bit ARGB longs. For example, 4294967295L is 0xFFFFFFFF (opaque white), the same
 * value TeveTextPrimary spells in hex.
 */
public abstract class ColorKt {
    /**
     * 4279044884L is 0xFF0D0B14, which is alpha 0xFF, red 0x0D, green 0x0B and blue 0x14.
     */
    public static final long TeveBackground = androidx.compose.ui.graphics.ColorKt.Color(4279044884L);
    public static final long TeveCyanAccent = androidx.compose.ui.graphics.ColorKt.Color(4280986606L);
    public static final long TeveFocusBorder = androidx.compose.ui.graphics.ColorKt.Color(4294967295L);

    public static final long TevePurpleLight = androidx.compose.ui.graphics.ColorKt.Color(4287323382L);
    public static final long TevePurplePrimary = androidx.compose.ui.graphics.ColorKt.Color(4286331629L);
    public static final long TeveSurface = androidx.compose.ui.graphics.ColorKt.Color(4279899691L);
    public static final long TeveSurfaceVariant = androidx.compose.ui.graphics.ColorKt.Color(4280623163L);
    public static final long TeveTextMuted = androidx.compose.ui.graphics.ColorKt.Color(4287531176L);
    public static final long TeveTextPrimary = androidx.compose.ui.graphics.ColorKt.Color(0xFFFFFFFFL);
    public static final long TeveTextSecondary = androidx.compose.ui.graphics.ColorKt.Color(4291081725L);

    static {
        androidx.compose.ui.graphics.ColorKt.Color(4284162486L);
        androidx.compose.ui.graphics.ColorKt.Color(4278248959L);
        androidx.compose.ui.graphics.ColorKt.Color(855696895);
    }
}
