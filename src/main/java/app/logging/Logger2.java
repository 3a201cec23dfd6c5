package app.logging;

import android.util.Log;

import java.util.List;

/**
 * Static logging entry points that forward to a {@link LogDispatcher}.
 */
public abstract class Logger2 {

    /**
     * Public and non-final, so it can be replaced. All logging goes through whatever instance is
     * here at call time, and a null instance throws NullPointerException on the next log call.
     */
    public static LogDispatcher dispatcher = new LogDispatcher();

    /**
     * Adds the specified {@code sink}.
     *
     * @param sink The sink.
     */
    public static void addSink(LogSink sink) {
        // A null sink throws NullPointerException here, at registration, not later during
        // dispatch.
        dispatcher.addSink((LogSink) LogUtil.requireNonNull(sink));
    }

    public static void addSinks(List<LogSink> sinks) {
        dispatcher.addSinks((List<LogSink>) LogUtil.requireNonNull(sinks));
    }

    /** Removes all sinks that have been added with {@link #addSink}.*/
    public static void clearSinks() {
        // Also removes sinks added through addSinks. Until a sink is added again, every message is
        // dropped.
        dispatcher.clearSinks();
    }

    /**
     * Logs the message with {@link Log#DEBUG} level.
     *
     * @param tag The tag of message.
     * @param message The message that will be logged.
     */
    public static int debug(String tag, String message) {
        return logMessage(Log.DEBUG, tag, message);
    }

    /**
     * Logs the message with {@link Log#DEBUG} level.
     *
     * @param tag The tag of message.
     * @param message The message that will be logged.
     * @param throwable An exception to the message logged.
     */
    public static int debugWithThrowable(String tag, String message, Throwable throwable) {
        return logMessageWithThrowable(Log.DEBUG, tag, message, throwable);
    }

    /**
     * Logs the message with {@link Log#ERROR} level.
     *
     * @param tag The tag of message.
     * @param message The message that will be logged.
     */
    public static int error(String tag, String message) {
        return logMessage(Log.ERROR, tag, message);
    }

    /**
     * Logs the message with {@link Log#ERROR} level.
     *
     * @param tag The tag of message.
     * @param message The message that will be logged.
     * @param throwable An exception to the message logged.
     */
    public static int errorWithThrowable(String tag, String message, Throwable throwable) {
        return logMessageWithThrowable(Log.ERROR, tag, message, throwable);
    }

    /**
     * Logs the message with {@link Log#INFO} level.
     *
     * @param tag The tag of message.
     * @param message The message that will be logged.
     */
    public static int info(String tag, String message) {
        return logMessage(Log.INFO, tag, message);
    }

    /**
     * Logs the message at the given priority.
     *
     * @param priority priority of the message.
     * @param tag The tag of message.
     * @param message The message that will be logged.
     */
    public static int logMessage(int priority, String tag, String message) {
        // Same as passing a null throwable, so the message reaches the sinks unchanged.
        return logMessageWithThrowable(priority, tag, message, null);
    }

    /**
     * Logs the message at the given priority.
     *
     * @param priority priority of the message.
     * @param tag The tag of message.
     * @param message The message that will be logged.
     * @param throwable An exception to the message logged.
     */
    public static int logMessageWithThrowable(
            int priority, String tag, String message, Throwable throwable) {
        // Returns what dispatch returns, which is always 0, so callers cannot tell whether any
        // sink wrote the message.
        return ((LogDispatcher) LogUtil.requireNonNull(dispatcher)).dispatch(priority, tag, message, throwable);
    }

    /**
     * Logs the message with {@link Log#WARN} level.
     *
     * @param tag The tag of message.
     * @param message The message that will be logged.
     */
    public static int warn(String tag, String message) {
        return logMessage(Log.WARN, tag, message);
    }

    /**
     * Logs the message with {@link Log#WARN} level.
     *
     * @param tag The tag of message.
     * @param message The message that will be logged.
     * @param throwable An exception to the message logged.
     */
    public static int warnWithThrowable(String tag, String message, Throwable throwable) {
        return logMessageWithThrowable(Log.WARN, tag, message, throwable);
    }
}
