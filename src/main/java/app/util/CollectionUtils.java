/*
 * Null-tolerant collection checks in which null and empty count as equal, so
 * equalsOrBothEmpty(null, emptyList) is true; all other pairs fall back to Objects.equals.
 */
package app.util;

import java.util.Collection;
import java.util.Objects;

public abstract class CollectionUtils {

    public static boolean equalsOrBothEmpty(Collection a, Collection b) {
        return (isEmptyOrNull(a) && isEmptyOrNull(b)) || Objects.equals(a, b);
    }

    public static boolean isEmptyOrNull(Collection a) {
        return a == null || a.isEmpty();
    }
}
