package android.os;

/**
 * Stand-in for the vendor framework class android.os.OplusSystemProperties, which can't be had.
 * Answers as a stock device: reads android.os.SystemProperties through reflection, else the default.
 */
public class OplusSystemProperties {
    public static String get(String key, String def) {
        try {
            Object v = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class).invoke(null, key, def);
            return v != null ? (String) v : def;
        } catch (Throwable e) {
            return def;
        }
    }
}
