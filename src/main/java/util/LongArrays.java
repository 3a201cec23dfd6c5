/*
 * Boxes each element of a long array into a new raw List in the same order; a null array gives
 * null and an empty array gives an empty list.
 */
package util;

import java.util.ArrayList;
import java.util.List;

public abstract class LongArrays {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List toLongList(long[] array) {
        if (array == null) {
            return null;
        }
        List result = new ArrayList();
        for (long l : array) {
            result.add(Long.valueOf(l));
        }
        return result;
    }
}
