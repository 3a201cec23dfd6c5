/*
 * Holds one application context for the process. setContext stores the application context of what
 * it is given, and getContext, when none is stored, fetches ActivityThread.currentApplication by
 * reflection and caches that.
 */
package com.ixlalor.lib.app;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * The application context, for code that has no context at hand.
 */
public class AppContextHolder {

    private static Context context;

    public static synchronized void setContext(Context app) {
        context = app.getApplicationContext();
    }

    public static synchronized Context getContext() {
        if (context == null) {
            try {
                Method current = Class.forName("android.app.ActivityThread").getMethod("currentApplication");
                Context app = (Context) current.invoke(null);
                context = app == null ? null : app.getApplicationContext();
            } catch (ReflectiveOperationException e) {
                // On a reflection failure it returns null without caching anything, so the next
                // call tries again.
                return null;
            }
        }
        return context;
    }
}
