/*
 * Declares a status callback with title and subtitle getters, a message method and close.
 */
package app.common.scheduler;

public interface StatusCallback {
    void close();

    String getSubtitle();

    String getTitle();

    void showMessage(String str, int i);
}
