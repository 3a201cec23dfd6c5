package properties;

/**
 * Stand-in for the vendor library's properties.SystemProperties, which can't be had.
 * Answers as a stock device: reads android.os.SystemProperties through reflection, else the default.
 */
public class SystemProperties {
    public static String get(String key, String def) {
        try {
            Object v = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class).invoke(null, key, def);
            return v != null ? (String) v : def;
        } catch (Throwable e) {
            return def;
        }
    }

    public static boolean getBoolean(String key, boolean def) {
        String v = get(key, "");
        if (v.isEmpty()) {
            return def;
        }
        // Same values as the platform reader: y/yes/1/true/on and n/no/0/false/off.
        switch (v) {
            case "y": case "yes": case "1": case "true": case "on":
                return true;
            case "n": case "no": case "0": case "false": case "off":
                return false;
            default:
                return def;
        }
    }
}
