/*
 * Reads typed values from a database cursor by choosing the Cursor getter that matches a DataType.
 * It also unpacks a hit-terms blob into an int array through ByteArrayUtils.
 */
package app.util;

import android.database.Cursor;

import com.oplus.dmp.sdk.common.log.Logger;
import com.oplus.dmp.sdk.index.config.DataType;

public abstract class CursorUtils {

    /**
     * 使用此方法获取value
     */
    public static Object getValue(Cursor cursor, DataType dataType, int columnIndex) {
        // A missing cursor or type, or a column index outside 0 to getColumnCount()-1, yields null
        // instead of throwing.
        if (cursor == null || dataType == null || columnIndex < 0
                || columnIndex >= cursor.getColumnCount()) {
            return null;
        }
        switch (dataType) {
            case DATA_TYPE_ENUM_STRING:
            case DATA_TYPE_STRING:
                return cursor.getString(columnIndex);
            case DATA_TYPE_BYTES:
                return cursor.getBlob(columnIndex);
            // A byte is read as a short and narrowed, so a stored 300 comes back as 44.
            case DATA_TYPE_BYTE:
                return (byte) cursor.getShort(columnIndex);
            case DATA_TYPE_SHORT:
                return cursor.getShort(columnIndex);
            case DATA_TYPE_INT:
                return cursor.getInt(columnIndex);
            case DATA_TYPE_LONG:
                return cursor.getLong(columnIndex);
            case DATA_TYPE_FLOAT:
                return cursor.getFloat(columnIndex);
            case DATA_TYPE_DOUBLE:
                return cursor.getDouble(columnIndex);
            case DATA_TYPE_BOOL:
                // Any nonzero value counts as true.
                return cursor.getShort(columnIndex) != 0;
            default:
                Logger.e("CursorUtils", "getValue with unsupported type:" + dataType);
                return null;
        }
    }

    /**
     * Returns null and logs when the column holds no blob; otherwise every four bytes become one
     * int.
     */
    public static int[] getHitTerms(Cursor cursor, int columnIndex) {
        byte[] b = cursor.getBlob(columnIndex);
        if (b == null) {
            Logger.e("CursorUtils",
                    "get hitTerms failed,please check you have put hitTerms field "
                            + "in search request columns");
            return null;
        }
        return ByteArrayUtils.toIntArray(b);
    }
}
