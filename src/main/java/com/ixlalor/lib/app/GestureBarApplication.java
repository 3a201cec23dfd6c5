/*
 * Registers itself for activity lifecycle callbacks and, on each resume, adjusts the window of any
 * activity annotated with GestureTransparent to the current navigation mode. Activities are keyed
 * by the hash code of their class name. onActivityCreated attaches one GestureBarHandler per key,
 * and that handler's listener callback updates gestureButtonEnabled. onActivityDestroyed detaches
 * the handler and drops the key's saved navigation bar colour. onCreate stores the static instance
 * and calls onCodeChanged when AppVersionUtils reports a changed version code.
 */
package com.ixlalor.lib.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import app.annotation.GestureBarHandler;
import app.annotation.GestureTransparent;
import ui.util.AppVersionUtils;

import java.util.concurrent.ConcurrentHashMap;

@SuppressLint({"Registered"})
public class GestureBarApplication extends Application implements Application.ActivityLifecycleCallbacks, GestureBarHandler.GestureBarListener {

    private static final String TAG = GestureBarApplication.class.getSimpleName();
    // Set in onCreate; getAppContext returns null before that.
    private static GestureBarApplication instance;
    private boolean gestureButtonEnabled;
    // Both maps use the class-name hash as key; the colour map holds the navigation bar colour an
    // activity had before it was made transparent.
    private ConcurrentHashMap<Integer, GestureBarHandler> activityHandlers = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Integer, Integer> navigationBarColors = new ConcurrentHashMap<>();

    public static Context getAppContext() {
        return instance;
    }

    // Default only logs both codes; it runs once per detected change, before the new code is
    // saved.
    protected void onCodeChanged(int previousVersionCode, int currentVersionCode) {
        Log.i(TAG, getPackageName() + " previousCode is: " + previousVersionCode);
        Log.i(TAG, getPackageName() + " currentCode is: " + currentVersionCode);
    }

    @Override
    public void onNavigationBarModeChanged(boolean gestureBarMode) {
        gestureButtonEnabled = gestureBarMode;
        Log.d(TAG, " onNavigationBarModeChanged " + gestureButtonEnabled);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        GestureBarHandler gestureBarHandler = new GestureBarHandler(new Handler(), this, this);
        int activityId = activity.getClass().getName().hashCode();
        // A handler is built on every creation but attached and stored only when no activity with
        // the same class-name hash already has one.
        if (!activityHandlers.containsKey(activityId)) {
            gestureBarHandler.attach(activity);
            activityHandlers.put(activityId, gestureBarHandler);
        }
        // Overwrites whatever the last mode callback stored with the value read from
        // AppVersionUtils.
        gestureButtonEnabled = AppVersionUtils.isGestureButtonEnabled(this);
        Log.d(TAG, " mGestureButtonEnabled " + gestureButtonEnabled);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d("GestureBarAdapterPolicy", " onActivityResumed " + gestureButtonEnabled);
        GestureTransparent gestureTransparent = activity.getClass().getAnnotation(GestureTransparent.class);
        int activityHash = activity.getClass().getName().hashCode();
        // Activities without the annotation are left untouched in both modes.
        if (gestureTransparent == null) {
            return;
        }

        // 512 is the flag that lays the content out behind the navigation bar
        if (gestureButtonEnabled) {
            if (gestureTransparent.transparentGestureButton()) {
                int flag = activity.getWindow().getDecorView().getSystemUiVisibility();
                flag |= 512;
                activity.getWindow().getDecorView().setSystemUiVisibility(flag);
                // putIfAbsent keeps the colour from before the first transparent resume, so later
                // resumes do not replace it with the 0 set just below.
                navigationBarColors.putIfAbsent(activityHash, activity.getWindow().getNavigationBarColor());
                activity.getWindow().setNavigationBarColor(0);
            }
        } else {
            int flag2 = activity.getWindow().getDecorView().getSystemUiVisibility();
            // -513 has every bit set except 512, so the AND clears only that flag and keeps the
            // others.
            activity.getWindow().getDecorView().setSystemUiVisibility(flag2 & -513);
            // A colour is restored only if one was saved during an earlier gesture-mode resume;
            // otherwise the window keeps its current colour.
            if (navigationBarColors.containsKey(activityHash)) {
                activity.getWindow().setNavigationBarColor(navigationBarColors.get(activityHash));
            }

        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        int activityHash = activity.getClass().getName().hashCode();
        GestureBarHandler gestureBarHandler = activityHandlers.get(activityHash);
        if (gestureBarHandler != null) {
            gestureBarHandler.detach(activity);
            // Removing the key lets a later activity of the same class attach a new handler and
            // save its own colour.
            activityHandlers.remove(activityHash);
            navigationBarColors.remove(activityHash);
            Log.d(TAG, " onActivityDestroyed " + activity.getClass().getName());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Runs before callbacks are registered, so onCodeChanged can use getAppContext.
        if (AppVersionUtils.isVersionChanged(this)) {
            onCodeChanged(AppVersionUtils.getPreviousVersionCode(this), AppVersionUtils.getCurrentVersionCode(this));
            AppVersionUtils.saveCurrentVersionCode(this);
        }
        // Registered last, so every lifecycle callback sees instance already set.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
