/*
 * String helpers: SHA-256 hex hashing with a length cap, rough UTF-8 size estimates, blank and
 * digit checks, and conversions between DataType values and text. parseValue reverses
 * valueToString: byte arrays travel as Base64 text and other values as their toString output.
 */
package app.util;

import android.text.TextUtils;

import com.oplus.dmp.sdk.common.exception.ParseException;
import com.oplus.dmp.sdk.common.log.Logger;
import com.oplus.dmp.sdk.index.config.DataType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public abstract class StringUtils {

    public static final String TAG = "StringUtils";

    public static String sha256(String s) {
        // Null or empty input returns null without hashing.
        if (s == null || s.length() == 0) {
            return null;
        }
        // The limit counts chars, not encoded bytes, so multibyte text can exceed it in bytes.
        if (s.length() > 10485760) {
            throw new com.oplus.dmp.sdk.common.exception.IllegalArgumentException(
                    "input more than 10485760",
                    6
            );
        }
        final MessageDigest messageDigest;
        try {
            // If no provider answers to this algorithm name, the exception is logged and the
            // method returns null.
            messageDigest = MessageDigest.getInstance("SHA256");
            messageDigest.update(s.getBytes(StandardCharsets.UTF_8));
            // A 32-byte digest becomes 64 lowercase hex characters.
            return bytesToHex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            Logger.e(TAG, "getHash exception", e);
        }
        return null;
    }

    /**
     * 返回字符串按utf-8编码时粗略的最大字节数，每个字符按三个字节计算
     *
     * @param str 字符串
     * @return 返回粗略的utf-8编码时的最大字节数
     */
    public static int maxUtf8Bytes(String str) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        }
        // For example, "abc" gives 9 even though it encodes to 3 bytes.
        return str.length() * 3;
    }

    public static boolean isBlank(String s) {
        // A whitespace-only string such as "  " counts as blank.
        return s == null || TextUtils.isEmpty(s.trim());
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (byte aByte : bytes) {
            // %02x pads to two digits and prints a negative byte as its unsigned value, so -1
            // becomes "ff" and 10 becomes "0a".
            result.append(String.format("%02x", aByte));
        }
        return result.toString();
    }

    public static boolean isNumeric(String str) {
        if (isBlank(str)) {
            return false;
        }
        // Only digit characters pass, so "-5" and "1.5" are not numeric.
        return TextUtils.isDigitsOnly(str);
    }

    /**
     * 如果类型和value不匹配或类型无法转换则抛出 {@link ParseException}
     *
     * @param type  类型
     * @param value 需要转化的值
     * @return DataType对应的类型
     */
    public static Object parseValue(DataType type, String value) throws ParseException {
        if (type == null || value == null) {
            return null;
        }
        try {
            switch (type) {
                case DATA_TYPE_BOOL:
                    // This case never fails: any text other than true, in any letter case, gives
                    // false.
                    return Boolean.valueOf(value);
                case DATA_TYPE_BYTE:
                    // decode accepts a sign and 0x, # or leading-zero prefixes, so "0x1F" gives 31
                    // and "010" gives 8. Out-of-range or malformed text throws
                    // NumberFormatException, which the catch below handles.
                    return Byte.decode(value);
                case DATA_TYPE_SHORT:
                    return Short.decode(value);
                case DATA_TYPE_INT:
                    return Integer.decode(value);
                case DATA_TYPE_LONG:
                    return Long.decode(value);
                case DATA_TYPE_FLOAT:
                    return Float.valueOf(value);
                case DATA_TYPE_DOUBLE:
                    return Double.valueOf(value);
                case DATA_TYPE_STRING:
                case DATA_TYPE_ENUM_STRING:
                    return value;
                case DATA_TYPE_BYTES:
                    return Base64.getDecoder().decode(value);
                default:
                    throw new ParseException("invalid type:" + type);
            }
        } catch (IllegalArgumentException e) {
            // NumberFormatException and Base64 decoding errors are IllegalArgumentException
            // instances, so all of them are rethrown as ParseException.
            throw new ParseException(e);
        }
    }

    /**
     * 获取数据对应的字符串形式
     *
     * @param type  类型
     * @param value value
     * @return B64编码的字符串若为bytes类型，否则是toString
     */
    public static String valueToString(DataType type, Object value) {
        if (type == null || value == null) {
            return null;
        }
        // For this type the value must be a byte[], or the cast throws ClassCastException.
        if (type == DataType.DATA_TYPE_BYTES) {
            return Base64.getEncoder().encodeToString((byte[]) value);
        } else {
            return value.toString();
        }
    }

}
