/*
 * Records a stat whose getStatType is 1003, holding a time string, a duration and an activities
 * string. Each setter keeps the value in a field and also writes it under a fixed key through the
 * StatsBase put methods, while the getters read only the fields.
 */
package stats;

import android.content.Context;

public class ActivityStats extends StatsBase {
    public String time;
    public long duration;
    public String activities;

    public ActivityStats(Context context) {
        super(context);
    }

    @Override
    public int getStatType() {
        return 1003;
    }

    public String getActivities() {
        return this.activities;
    }

    public long getDuration() {
        return this.duration;
    }

    public String getTime() {
        return this.time;
    }

    /**
     * Assigning the public fields directly skips the put call, so the stored key keeps its old
     * value.
     */
    public void setActivities(String activities) {
        this.activities = activities;
        putString("activities", activities);
    }

    public void setDuration(long duration) {
        this.duration = duration;
        putLong("duration", duration);
    }

    public void setTime(String time) {
        this.time = time;
        putString("time", time);
    }

    @Override
    public String toString() {
        return "time is :" + getTime() + "\nduration is :" + getDuration() + "\nactivities is :" + getActivities() + "\n";
    }
}
