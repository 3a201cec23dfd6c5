/*
 * Thin wrapper over System.arraycopy, with the same argument order and the same exceptions.
 */
package util;

public abstract class ArrayCopy {
    public static void copyArray(Object src, int srcPos, Object dest, int destPos, int length) {
            System.arraycopy(src, srcPos, dest, destPos, length);
    }
}
