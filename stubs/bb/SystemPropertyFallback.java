package bb;

/**
 * Stand-in for the minified vendor library's system property fallback reader (bb.SystemPropertyFallback), which can't be had.
 * Answers as a stock device: reads android.os.SystemProperties through reflection, else the default.
 */
public class SystemPropertyFallback {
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
