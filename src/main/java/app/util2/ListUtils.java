/*
 * Copies an array into a read-only list, refusing null elements.
 */
package app.util2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class ListUtils {
    public static List toUnmodifiableList(Object[] array) {
        ArrayList<Object> result = new ArrayList<>(array.length);
        for (Object element : array) {
            // A null element throws NullPointerException, so no list is returned.
            result.add(Objects.requireNonNull(element));
        }
        return Collections.unmodifiableList(result); }
}
