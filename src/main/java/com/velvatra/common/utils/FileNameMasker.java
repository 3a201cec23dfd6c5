/*
 * Hides parts of a string with the same number of asterisks; for file names, only the text after
 * the last dot is masked.
 */
package com.velvatra.common.utils;

public abstract class FileNameMasker {
    public static String maskAfter(String s, int maskStart) {
        int length = s.length();
        if (maskStart >= length) {
            return s;
        }
        return maskRange(s, maskStart, length - maskStart);
    }

    /**
     * maskStart plus maskLen must not exceed the length, or substring throws; maskAfter keeps to
     * this.
     */
    public static String maskRange(String s, int maskStart, int maskLen) {
        int length = s.length();
        StringBuilder sb = new StringBuilder();
        sb.append(s.substring(0, maskStart));
        for (int i = maskStart; i < maskStart + maskLen; i++) {
            sb.append("*");
        }
        sb.append(s.substring(maskStart + maskLen, length));
        return sb.toString();
    }

    /**
     * Examples: "report.pdf" gives "report.p**". "ab.cd" gives "ab.**", because an extension of
     * two or fewer characters is fully masked. "readme", which has no dot, gives "r*****".
     */
    public static String maskFileName(String fileName) {
        int lastIndexOf = fileName.lastIndexOf(".");
        if (lastIndexOf == -1) {
            return maskAfter(fileName, 1);
        }
        String prefix = fileName.substring(0, lastIndexOf + 1);
        String extension = fileName.substring(lastIndexOf + 1, fileName.length());
        return prefix + maskAfter(extension, extension.length() <= 2 ? 0 : 1);
    }
}
