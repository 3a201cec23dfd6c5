/*
 * Holds a lunar year, month, day and leap flag and formats them in Chinese. For example, (12, 3,
 * 5, true) gives 12年闰3月5日, with unpadded numbers.
 */
package ui.lunar;

public class LunarDate {

    private int year;
    private int month;
    private int day;
    private boolean leap;

    public LunarDate(int year, int month, int day, boolean leap) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.leap = leap;
    }

    public String formatDate(){
        StringBuilder builder = new StringBuilder();
        builder.append(year).append("年");
        // The leap marker belongs to the month, so it goes just before the month number.
        if (leap) {
            builder.append("闰");
        }
        builder.append(month).append("月");
        builder.append(day).append("日");
        return builder.toString();
    }
}
