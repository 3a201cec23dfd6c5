/*
 * Static numeric helpers: linear interpolation, int and long clamping to an inclusive range, and
 * angle interpolation in degrees.
 */
package ui.util;

import java.util.Random;

public final class MathUtils {
    private static final Random sRandom = new Random();

    public static float lerp(float a, float b, float ratio) {
        return a + ratio * (b - a);
    }

    public static int clamp(int x, int min, int max) {
        if (x < min) {
            return min;
        } else {
            return x > max ? max : x;
        }
    }

    public static long clamp(long x, long min, long max) {
        if (x < min) {
            return min;
        } else {
            return x > max ? max : x;
        }
    }

    public static float lerpAngle(float a, float b, float ratio) {
        // The difference is first wrapped into [-180, 180), so the angle turns the short way. For
        // a=350, b=10 and ratio 0.5: -160 becomes 200, then 20, times 0.5 is 10, so the result is
        // 360.
        return a + (((b - a + 180.0F) % 360.0F + 360.0F) % 360.0F - 180.0F) * ratio;
    }
}
