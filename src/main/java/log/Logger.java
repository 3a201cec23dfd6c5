package log;

import android.util.Log;

/**
 * Writes a debug line to the platform log under the given tag.
 */
public abstract class Logger {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
