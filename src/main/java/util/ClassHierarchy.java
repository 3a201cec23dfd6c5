/*
 * Walks the superclass chain of subClass recursively and reports whether superClass appears on it.
 * A class is not its own superclass, and interfaces never match because only getSuperclass is
 * followed.
 */
package util;

public abstract class ClassHierarchy {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean isSuperclassOf(Class superClass, Class subClass) {
        if (subClass == null || superClass == null) {
            return false;
        }
        Class parent = subClass.getSuperclass();
        if (parent == null) {
            return false;
        }
        if (parent.equals(superClass)) {
            return true;
        }
        return isSuperclassOf(superClass, parent);
    }
}
