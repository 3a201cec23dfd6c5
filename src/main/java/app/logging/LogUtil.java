package app.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

public abstract class LogUtil {
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public static Object requireNonNull(Object obj) {
        if (obj == null) {
            // Thrown without a detail message.
            throw new NullPointerException();
        }

        return obj;
    }
    /**
     * Appends the stack trace of a throwable to a message.
     *
     * @param message The message.
     * @param throwable An instance of {@link Throwable} whose stack trace is appended.
     * @return The message.
     */
    public static String appendThrowable(String message, Throwable throwable) {
        // When the stack trace is suppressed, the result is the message plus a trailing newline.
        return throwable == null
                ? message
                : (message + "\n" + getStackTraceString(throwable));
    }

    /**
     * Handy method to get the stacktrace from a {@link Throwable} as a {@link
     * String}. Returns an empty string when an {@link UnknownHostException} is in the cause chain.
     *
     * @param throwable The {@link Throwable} to be parsed.
     * @return The stack trace of the {@link Throwable} in a {@link String}.
     */
    public static String getStackTraceString(Throwable throwable) {
        if (throwable  == null) {
            return "";
        }
        Throwable t = throwable ;
        while (t != null) {
            // One UnknownHostException anywhere in the cause chain suppresses the whole trace,
            // including the outer exceptions.
            if (t instanceof UnknownHostException) {
                return "";
            }
            t = t.getCause();
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // printStackTrace includes the cause chain, so one call covers nested exceptions.
        throwable.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    public static boolean isEmpty(CharSequence charSequence) {
        return charSequence == null || charSequence.length() == 0;
    }
}
