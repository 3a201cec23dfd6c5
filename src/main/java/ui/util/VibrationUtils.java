package ui.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Vibrator;
import android.provider.Settings;

import java.lang.reflect.Method;

public class VibrationUtils {

    @SuppressLint({"MissingPermission"})
    public static void vibrate(long[] effect, Vibrator vibrator) {
        if (vibrator != null && effect != null) {
            try {
                // Repeat index -1 plays the pattern once. Any exception is printed and swallowed.
                vibrator.vibrate(effect, -1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public static boolean isHapticFeedbackEnabled(Context context) {
        return Settings.System.getInt(context.getContentResolver(), "haptic_feedback_enabled", 0) == 1;
    }

    public static long[] getHapticEffect(Context context, Vibrator vibrator, int effectId) {
        // Intensity indexes a three-entry table, so only 0 to 2 have an effect. Any other value
        // throws ArrayIndexOutOfBoundsException in the try below, and null is returned.
        final int intensity = Settings.System.getInt(context.getContentResolver(),  "vibrate_on_touch_intensity", 0);
        int[] FEEDBACK_STRENGTK_EFFECTS = new int[]{-1, -2, -3};
        if (vibrator != null) {
            try {
                int efficient = FEEDBACK_STRENGTK_EFFECTS[intensity];
                // getDeclaredMethod looks only at the runtime class itself. If the method is
                // absent, the exception is caught and null is returned.
                Method method = vibrator.getClass().getDeclaredMethod("setVibratorEffect",
                        Integer.TYPE);
                if (method != null) {
                    method.setAccessible(true);
                    int amplitude = (int) method.invoke(vibrator, effectId);
                    // Layout is the strength code from the table, then 0, then the value returned
                    // for effectId.
                    return new long[]{efficient, 0, amplitude};
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Null when the vibrator is null, the intensity has no entry or reflection fails. vibrate
        // ignores a null effect.
        return null;
    }
}
