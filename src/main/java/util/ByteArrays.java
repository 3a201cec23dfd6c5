/*
 * Compares byte arrays element by element: two nulls are equal, a single null is not, and a length
 * mismatch fails before any byte is read. EMPTY_BYTES is one shared zero-length array.
 */
package util;

public abstract class ByteArrays {
    public static final byte[] EMPTY_BYTES = new byte[0];

    public static boolean areEqual(byte[] bytes1, byte[] bytes2) {
        if (bytes1 == null && bytes2 == null) {
            return true;
        }
        if (bytes1 == null || bytes2 == null || bytes1.length != bytes2.length) {
            return false;
        }
        for (int i = 0; i < bytes1.length; ++i) {
            if (bytes1[i] != bytes2[i]) {
                return false;
            }
        }
        return true;
    }
}
