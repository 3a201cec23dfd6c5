/*
 * Reads bytes as big-endian 32-bit ints, four bytes per int. Null gives an empty array and a
 * trailing partial group is dropped, so 6 bytes yield 1 int.
 */
package app.util;

import java.nio.ByteBuffer;

public abstract class ByteArrayUtils {

    public static int[] toIntArray(byte[] bytes) {
        if (bytes == null) {
            return new int[0];
        }
        ByteBuffer wrap = ByteBuffer.wrap(bytes);
        int[] ints = new int[bytes.length / 4];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = wrap.getInt();
        }
        return ints;
    }
}
