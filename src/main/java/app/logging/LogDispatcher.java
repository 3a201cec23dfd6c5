package app.logging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dispatches log message to sinks.
 */
public final class LogDispatcher {

    /**
     * List of sink.
     * */
    public final List<LogSink> sinks;

    /**
     * Create a LogDispatcher.
     */
    public LogDispatcher() {
        // Copy-on-write, so dispatch iterates a snapshot. Sinks can be added or cleared from other
        // threads mid-dispatch without ConcurrentModificationException.
        sinks = new CopyOnWriteArrayList();
    }

    /**
     * Adds the  sink. A sink must not be null.
     *
     * @param sink The sink, should not be null.
     */
    public void addSink(LogSink sink) {
        sinks.add((LogSink) LogUtil.requireNonNull(sink));
    }

    /**
     * Adds all the given sinks.
     *
     * @param sinkList The list of sinks.
     */
    public void addSinks(List<LogSink> sinkList) {
        sinks.addAll((List<LogSink>) LogUtil.requireNonNull(sinkList));
    }

    /** Removes all the sinks.*/
    public void clearSinks() {
        sinks.clear();
    }

    /**
     * Dispatch the log message to all sinks.
     *
     * @param priority priority of the message.
     * @param tag The tag of message.
     * @param message The message that will be logged.
     * @param throwable An exception to the message logged.
     */
    public int dispatch(int priority, String tag, String message, Throwable throwable) {
        // Only one message at a time reaches the sinks, so calls from different threads never
        // interleave across sinks.
        synchronized (this) {
            // Attach the stack trace of the throwable to the message.
            if (throwable != null) {
                if (message != null) {
                    message = LogUtil.appendThrowable(message, throwable);
                }else {
                    message = LogUtil.getStackTraceString(throwable);
                }
            }

            // A null message whose throwable has an UnknownHostException in its cause chain
            // becomes empty here and is dropped.
            if (LogUtil.isEmpty(message)) {
                return 0;
            }

            for (LogSink sink : sinks) {
                if (sink.isLoggable(priority)) {
                    sink.println(priority, tag, message);
                }
            }
        }

        // Always 0, whether or not any sink accepted the message.
        return 0;
    }
}
