/*
 * Adds activity resume and pause callbacks to the browser callbacks, along with visibility changes
 * for a target and a check of whether a target can be handled.
 */
package app.lifecycle;

import android.app.Activity;

import filemanager.navigation.BrowserCallbacks;

public interface ActivityStateListener extends BrowserCallbacks {
    void onVisibilityChanged(Object target, boolean visible);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    boolean canHandle(Object target);
}
