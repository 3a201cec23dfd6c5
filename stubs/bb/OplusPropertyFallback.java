package bb;

/**
 * Stand-in for the minified vendor library's Oplus property fallback reader (bb.OplusPropertyFallback), which can't be had.
 * Answers as a stock device: reads android.os.SystemProperties through reflection, else the default.
 */
public class OplusPropertyFallback {
    public static String getProperty(String key, String def) {
        try {
            Object v = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class).invoke(null, key, def);
            return v != null ? (String) v : def;
        } catch (Throwable e) {
            return def;
        }
    }
}
