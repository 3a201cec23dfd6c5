/*
 * Hashes text with MD5 over its UTF-8 bytes and renders the digest as lowercase hex.
 */
package com.velvatra.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class HashUtils {
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i];
            if (value < 0) {
                // Bytes are signed, so -1 becomes 255 and prints as "ff".
                value += 256;
            }
            if (value < 16) {
                // Pads single-digit values, so 10 prints as "0a" and every byte yields two
                // characters.
                sb.append("0");
            }
            sb.append(Integer.toHexString(value));
        }
        return sb.toString();
    }

    public static String md5Hex(String text) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(text.getBytes(StandardCharsets.UTF_8));
            return bytesToHex(messageDigest.digest());
        } catch (NoSuchAlgorithmException unused) {
            // The fallback is the decimal hashCode, not a hex digest.
            return String.valueOf(text.hashCode());
        }
    }
}
