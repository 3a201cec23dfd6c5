/*
 * Records a stat whose getStatType is 1004, holding an exception string, a count and a time. Each
 * setter updates its field and writes the same value under the matching key through StatsBase, so
 * a key is written only when its setter runs.
 */
package stats;

import android.content.Context;

public class ExceptionStats extends StatsBase {
    public int count;
    public long time;
    public String exception;

    public ExceptionStats(Context context) {
        super(context);
    }

    @Override
    public int getStatType() {
        return 1004;
    }

    public int getCount() {
        return this.count;
    }

    public long getTime() {
        return this.time;
    }

    public String getException() {
        return this.exception;
    }

    public void setCount(int count) {
        this.count = count;
        putInt("count", count);
    }

    public void setTime(long time) {
        this.time = time;
        putLong("time", time);
    }

    public void setException(String exception) {
        this.exception = exception;
        putString("exception", exception);
    }

    @Override
    public String toString() {
        return "exception is :" + getException() + "\ncount is :" + getCount() + "\ntime is :" + getTime() + "\n";
    }

}
