/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as lowercase hex.
 */
package com.ixlalor.filemanager.util;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    public Md5Util() {
    }

    public static String md5(String text) {
        // Null or empty input returns "" without hashing.
        return TextUtils.isEmpty(text) ? "" : md5Buffer(text);
    }

    private static String md5Buffer(String text) {
        String result = "";

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes("utf-8"));
            StringBuffer buffer = new StringBuffer();

            for (byte b : hash) {
                // Masking with 255 turns each signed byte into 0..255, and a single digit is
                // zero-padded: byte -1 gives "ff", byte 10 gives "a" then "0a". A successful
                // result is therefore 32 characters.
                String hex = Integer.toHexString(b & 255);
                if (hex.length() < 2) {
                    hex = "0" + hex;
                }
                buffer.append(hex);
            }

            result = buffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
