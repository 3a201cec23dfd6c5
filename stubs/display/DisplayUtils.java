package display;

/**
 * Stand-in for the vendor framework's display helper: the status bar style the system theme sets.
 * A device without the vendor theme has no style of its own, which the callers read as 0.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static int getStatusBarStyle() {
        return 0;
    }
}
