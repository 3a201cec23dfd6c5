package com.oplus.compat.app;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Stand-in for the vendor compat library's ActivityManagerNative: the system's current
 * configuration.
 */
public final class ActivityManagerNative {
    private ActivityManagerNative() {
    }

    public static Configuration getConfiguration() {
        return new Configuration(Resources.getSystem().getConfiguration());
    }
}
