package log;

import android.util.Log;

/**
 * Log output of the accessory helpers.
 */
public abstract class AccessoryLog {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
