/*
 * Declares the hooks an implementer receives for one ComponentActivity at each stage of its life,
 * each taking that activity, plus createPresenter, which builds the Presenter for it. Nothing here
 * enforces the order of the calls.
 */
package com.velvatra.common.controller;

import androidx.activity.ComponentActivity;

import presenter.Presenter;

public interface ActivityLifecycleCallbacks {
    void onActivityCreated(ComponentActivity activity);

    void onActivityResumed(ComponentActivity activity);

    void onActivityPaused(ComponentActivity activity);

    void onActivityStopped(ComponentActivity activity);

    void onActivityDestroyed(ComponentActivity activity);

    Presenter createPresenter(ComponentActivity activity);

    void onActivitySaved(ComponentActivity activity);

    void onActivityStarted(ComponentActivity activity);

    void onActivityConfigured(ComponentActivity activity);
}
