/*
 * Formats a timestamp as the localized "today" string when it falls on the current calendar day.
 * Any other timestamp becomes a year.month.day string with four-digit year, two-digit month and
 * day, and US locale digits. Day comparisons use Calendar in the device's default time zone.
 */
package com.ixlalor.smart.ui.util;

import android.content.Context;

import com.ixlalor.filemanager.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class DateFormatter {
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd",
            Locale.US);

    public static String formatDate(Context context, long millis) {
        if (isToday(millis)) {
            return context.getString(R.string.smart_date_title_today);
        }
        return DATE_FORMAT.format(millis);
    }

    public static boolean isToday(long millis) {
        return isSameDay(millis, System.currentTimeMillis());
    }

    /**
     * Same day means equal YEAR and DAY_OF_YEAR, so 23:59 and 00:01 a minute later are different
     * days, while 00:00 and 23:59 of one day match.
     */
    public static boolean isSameDay(long millis1, long millis2) {
        Calendar now = Calendar.getInstance();
        Calendar theDay = Calendar.getInstance();
        now.setTimeInMillis(millis1);
        theDay.setTimeInMillis(millis2);
        return (now.get(Calendar.YEAR) == theDay.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == theDay.get(Calendar.DAY_OF_YEAR));
    }
}
