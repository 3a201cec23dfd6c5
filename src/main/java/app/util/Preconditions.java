/*
 * Argument checks that throw on failure. checkNotNull returns its argument so the call can be used
 * inline. checkSameSize treats a null collection as size 0, so null and an empty list pass
 * together.
 */
package app.util;

import java.util.Collection;

public abstract class Preconditions {

    public static <T> T checkNotNull(T ref, String errorMsg) {
        if (ref == null) {
            throw new NullPointerException(errorMsg);
        }
        return ref;
    }

    public static void checkSameSize(Collection a, Collection b, String msg) {
        int aSize = a == null ? 0 : a.size();
        int bSize = b == null ? 0 : b.size();
        if (aSize != bSize) {
            throw new IllegalArgumentException(msg);
        }
    }
}
