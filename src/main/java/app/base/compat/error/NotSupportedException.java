/*
 * Unchecked exception that platform helpers throw when no code path fits the running API level.
 */
package app.base.compat.error;

public class NotSupportedException extends RuntimeException {
    public NotSupportedException(String message) {
        super(message);
    }
}
