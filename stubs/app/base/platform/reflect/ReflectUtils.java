package app.base.platform.reflect;

import java.lang.reflect.Method;

/**
 * Stand-in for the vendor compat library's reflection helpers (outside code, can't be had):
 * getMethod finds a (possibly hidden) declared method and makes it accessible, or gives null;
 * invoke calls it and gives its result, or null when the method is null or the call fails.
 */
public final class ReflectUtils {
    private ReflectUtils() {
    }

    public static Method getMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        if (clazz == null) {
            return null;
        }
        try {
            Method method = clazz.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException | SecurityException e) {
            return null;
        }
    }

    public static Object invoke(Method method, Object receiver, Object... args) {
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(receiver, args);
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            return null;
        }
    }
}
