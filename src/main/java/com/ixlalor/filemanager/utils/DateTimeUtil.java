/*
 * Formats millisecond timestamps as day strings in "yyyy.MM.dd", as detail strings down to the
 * minute, or as localized abbreviated dates. It can also replace today's or yesterday's day string
 * with a localized label. formatTime(Context,String) only recognizes strings in the paserTime
 * format, because it compares them as text against freshly formatted today and yesterday strings.
 */
package com.ixlalor.filemanager.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.ixlalor.filemanager.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtil {

    private static final String PATTERN = "yyyy.MM.dd";
    private static final String DETAIL_PATTERN = "yyyy-MM-dd HH:mm";

    public static String paserTime(long time) {
        // Each call creates a new formatter, so nothing is shared between threads; it uses the
        // default time zone and locale.
        SimpleDateFormat formatter = new SimpleDateFormat(PATTERN);
        return formatter.format(new Date(time));
    }

    public static String getTodayTime() {
        long time = System.currentTimeMillis();
        return paserTime(time);
    }

    public static String getYestodayTime() {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, a fixed 24 hours before now.
        long time = System.currentTimeMillis() - 24 * 60 * 60 * 1000;
        return paserTime(time);
    }

    public static String formatDetailTime(long time) {
        SimpleDateFormat formatter = new SimpleDateFormat(DETAIL_PATTERN);
        return formatter.format(new Date(time));
    }

    public static String formatTime(Context context,String time) {
        // Any string that matches neither today nor yesterday, including one in another format, is
        // returned unchanged.
        if (time.equals(getTodayTime())) {
            return context.getResources().getString(R.string.today_string);
        } else if(time.equals(getYestodayTime())) {
            return context.getResources().getString(R.string.yestoday_string);
        }
        return time;
    }

    /**
     * Formats the given time as an abbreviated date with year.
     */
    public static String formatTime(Context context, long timeInMilliseconds){

        // FORMAT_NO_NOON and FORMAT_NO_MIDNIGHT only affect time output, and no time flag is set
        // here, so the result is a date such as an abbreviated month, day and year.
        int flag = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT;

        flag |= DateUtils.FORMAT_SHOW_DATE;
        flag |= DateUtils.FORMAT_SHOW_YEAR;

        return  DateUtils.formatDateTime(context, timeInMilliseconds, flag);
    }
}
