/*
 * Makes English count phrases singular when count is 1 or less under an English default locale,
 * checking items, then files, then seconds, and replacing every occurrence of the first that
 * matches. For example, "%d files" with count 1 becomes "%d file".
 */
package com.ixlalor.filemanager.utils;

import java.util.Locale;

public class LocalUtil {
    public static String getFormatString(String format, int count) {
        if (count > 1) {
            return format;
        }
        String curLanguage = Locale.getDefault().getLanguage();
        if (!"en".equals(curLanguage)) {
            return format;
        }
        if (format.contains("items")) {
            format = format.replace("items", "item");
        } else if (format.contains("files")) {
            format = format.replace("files", "file");
        } else if (format.contains("seconds")) {
            format = format.replace("seconds", "second");
        }
        return format;
    }
}
