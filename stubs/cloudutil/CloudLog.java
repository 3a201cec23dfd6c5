// Stand-in for the cloud disk SDK's log helper (outside code, not served by a registry): writes to
// the Android log.
package cloudutil;

import android.util.Log;

public final class CloudLog {
    private CloudLog() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
