/*
 * Reads the recall type as the first big-endian 4-byte integer of a byte array, and logs every
 * integer decoded.
 */
package com.velvatra.common.utils;

import android.util.Log;

import java.nio.ByteBuffer;

public final class RecallTypeUtil {
    private static final String TAG = "RecallTypeUtil";
    public static final RecallTypeUtil INSTANCE;

    static {
        INSTANCE = new RecallTypeUtil();
    }

    public static final int getRecallType(byte[] bytes) {
        int[] intArray = toIntArray(bytes);
        StringBuffer stringBuffer = new StringBuffer();
        for (int i : intArray) {
            stringBuffer.append(i + " ");
        }
        // Null input or fewer than 4 bytes gives an empty array, so the result is -1; bytes
        // {0,0,0,2,...} give 2.
        int recallType = intArray.length == 0 ? -1 : intArray[0];
        Log.i(TAG, "getRecallType string " + stringBuffer + ", result " + recallType);
        return recallType;
    }

    public static final int[] toIntArray(byte[] bytes) {
        if (bytes == null) {
            return new int[0];
        }
        ByteBuffer wrap = ByteBuffer.wrap(bytes);
        // Bytes beyond the last full group of 4 are ignored, so the getInt calls never run past
        // the buffer.
        int[] iArr = new int[bytes.length / 4];
        int length = iArr.length;
        for (int i = 0; i < length; i++) {
            iArr[i] = wrap.getInt();
        }
        return iArr;
    }
}
