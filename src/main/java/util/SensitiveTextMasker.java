package util;

/**
 * Hides personal text (device names, addresses, ids) in log output: only the first and last
 * characters stay readable.
 */
public abstract class SensitiveTextMasker {
    public static String mask(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        int length = text.length();
        if (length <= 2) {
            return "*".repeat(length);
        }
        return text.charAt(0) + "*".repeat(length - 2) + text.charAt(length - 1);
    }
}
