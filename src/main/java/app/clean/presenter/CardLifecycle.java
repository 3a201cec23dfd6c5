/*
 * Declares the two lifecycle callbacks, resume and pause, for implementers.
 */
package app.clean.presenter;

public interface CardLifecycle {
    void onResume();
    void onPause();
}
