package app.logging;

import android.util.Log;

/**
 * A log sink that writes to the Android log.
 */
public class AndroidLogger implements LogSink{
    public int priority;

    /**
     * Create a Logger that accepts messages at or above the given priority.
     */
    public AndroidLogger(int priority) {
        this.priority = priority;
    }

    @Override
    public int println(int priority, String tag, String content) {
        // Writes without checking the threshold; LogDispatcher calls isLoggable first.
        return Log.println(priority, tag, content);
    }

    @Override
    public boolean isLoggable(int priority) {
        // The threshold is inclusive: a logger built with Log.WARN accepts WARN and ERROR.
        return priority >= this.priority;
    }
}
