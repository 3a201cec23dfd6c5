// Stand-in for the cloud disk SDK's collection helper (outside code, not served by a registry).
package cloudutil;

import java.util.Collection;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
