/* Stand-in for the tmsdk cleaning SDK (Tencent TMS, not to be had): written from its callers in the second program. */
package tmsdk.fg.creator;

import java.util.HashMap;
import java.util.Map;

/** One manager of each class, made on first request. */
public final class ManagerCreatorF {

    private static final Map<Class<?>, Object> MANAGERS = new HashMap<>();

    private ManagerCreatorF() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T getManager(Class<T> type) {
        Object manager = MANAGERS.get(type);
        if (manager == null) {
            try {
                manager = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                return null;
            }
            MANAGERS.put(type, manager);
        }
        return (T) manager;
    }
}
