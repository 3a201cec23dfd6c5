package app.base.platform.reflect;

/**
 * Stand-in for the vendor compat library's class lookup (outside code, can't be had): the class of
 * that name, or null when it can't be loaded.
 */
public final class ClassLookup {
    private ClassLookup() {
    }

    public static Class<?> classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
