package app.logging;

/**
 * Log sink handle log message.
 */
public interface LogSink {

    /**
     * Writes a message.
     * @param priority priority of the message.
     * @param tag tag of the message.
     * @param content content of the message.
     * @return the result of the write.
     */
    int println(int priority, String tag, String content);

    /**
     * Checks whether messages of the given priority are accepted.
     * @param priority priority of the message.
     * @return whether the message should be written.
     */
    boolean isLoggable(int priority);
}
