/*
 * Computes millisecond time ranges from local-time midnights for filtering by period.
 * getDefaultRange spans today, from 00:00:00 to 23:59:59. getRangeForType starts a week, one
 * month, three months or one year back and ends at 23:59:59 of yesterday. All rounding uses
 * Calendar.getInstance, so results follow the device's default time zone, and each helper writes a
 * debug log line.
 */
package app.time;

import android.util.Range;

import com.velvatra.common.utils.FileManagerLog;

import java.time.YearMonth;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public final class TimeRangeUtils {

    /**
     * Every method is static, and this instance holds no state.
     */
    public static final TimeRangeUtils INSTANCE = new TimeRangeUtils();


    public static final Range<Long> getDefaultRange() {
        long nowTime = System.currentTimeMillis();
        long tomorrowTime = increaseDays(nowTime, 1);
        long start = getDayZeroHour(nowTime);
        // Tomorrow's midnight minus one second gives 23:59:59 today, so the range stays within one
        // date.
        long end = getDayZeroHour(tomorrowTime) - 1000;
        return new Range<>(start, end);
    }


    public static final android.util.Range<Long> getRangeForType(int type) {
        long nowTime = System.currentTimeMillis();
        long start;
        switch (type) {
            case 0:
                start = decreaseDays(nowTime, 7);
                break;
            case 1:
                start = decreaseMonths(nowTime, 1);

                break;
            case 2:
                start = decreaseMonths(nowTime, 3);
                break;
            case 3:
                start = decreaseYears(nowTime, 1);
                break;
            default:
                // Any other type starts at the current instant, not rounded to a midnight.
                start = nowTime;
                break;
        }

        // Ends one second before today's midnight, so today is excluded. Type 0 thus covers the
        // midnight seven days back up to yesterday 23:59:59.
        long end = getDayZeroHour(nowTime) - 1000;
        return new android.util.Range<>(start, end);
    }


    public static final long increaseDays(long time, long day) {
        // Adds a fixed 24 hours per day and then truncates to local midnight, so the result is
        // always a midnight whatever the time of day of the input.
        long result = time + TimeUnit.DAYS.toMillis(day);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(result);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day2 = calendar.get(Calendar.DATE);
        calendar.set(year, month, day2, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long zeroTime = calendar.getTimeInMillis();
        // month in this log line is Calendar's zero-based month.
        FileManagerLog.d("CollectTimeUtils", "increaseDays current:" + time + " day:" + day + " -> " + year + '-' + month + '-' + day2 + " time:" + zeroTime);
        return zeroTime;
    }


    public static final long decreaseDays(long time, long day) {
        // Subtracts a fixed 24 hours per day, then rounds down to that day's local midnight.
        long result = time - TimeUnit.DAYS.toMillis(day);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(result);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day2 = calendar.get(Calendar.DATE);
        calendar.set(year, month, day2, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long zeroTime = calendar.getTimeInMillis();
        FileManagerLog.d("CollectTimeUtils", "decreaseDays current:" + time + " day:" + day + " -> " + year + '-' + month + '-' + day2 + " time:" + zeroTime);
        return zeroTime;
    }


    public static final long decreaseMonths(long time, long month) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int year = calendar.get(Calendar.YEAR);
        int month2 = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        // Calendar months count from 0 and YearMonth months from 1, so the +1 here is undone by
        // the -1 below.
        YearMonth yearMonth = YearMonth.of(year, month2 + 1).minusMonths(month);

        // Clamp to the last day when the target month is shorter
        int validDay = yearMonth.isValidDay(day) ? day : yearMonth.lengthOfMonth();
        // For example, going back one month from the 31st into a 30-day month gives the 30th at
        // 00:00:00.000.
        calendar.set(yearMonth.getYear(), yearMonth.getMonthValue() - 1, validDay, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long zeroTime = calendar.getTimeInMillis();
        FileManagerLog.d("CollectTimeUtils", "decreaseMonths current:" + time + " month:" + month + " -> " + yearMonth + '-' + day + " time:" + zeroTime);
        return zeroTime;
    }


    public static final long decreaseYears(long time, long year) {
        // Works in months, so a year back from the 29th of February clamps to the 28th.
        return decreaseMonths(time, year * 12);
    }


    public static final long getDayZeroHour(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        // Keeps the date and zeroes the hour, minute and second, then the millisecond on the next
        // line.
        calendar.set(year, month, day, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long zeroTime = calendar.getTimeInMillis();
        FileManagerLog.d("CollectTimeUtils", "getDayZeroHour current:" + time + " -> " + year + '-' + month + '-' + day + " time:" + zeroTime);
        return zeroTime;
    }
}
