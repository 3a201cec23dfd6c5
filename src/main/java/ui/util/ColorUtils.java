/*
 * Replaces the alpha byte of a packed ARGB color. For example, 0x80FF0000 with alpha 255 gives
 * 0xFFFF0000; alpha outside 0–255 throws.
 */
package ui.util;

public final class ColorUtils {
    static {
        new ThreadLocal<>();
    }

    public static int withAlpha(int color, int alpha) {
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha must be between 0 and 255.");
        } else {
            return color & 16777215 | alpha << 24;
        }
    }
}
