package stats;

import android.content.ContentValues;
import android.content.Context;

/**
 * One statistics record: its type and the values the subclass's setters store under their keys.
 */
public abstract class StatsBase {
    protected final Context context;
    private final ContentValues values = new ContentValues();

    public StatsBase(Context context) {
        this.context = context;
    }

    public abstract int getStatType();

    public ContentValues getValues() {
        return values;
    }

    protected void putString(String key, String value) {
        values.put(key, value);
    }

    protected void putLong(String key, long value) {
        values.put(key, value);
    }

    protected void putInt(String key, int value) {
        values.put(key, value);
    }
}
