/*
 * Holds feature flags computed once when the class loads and read back through static or instance
 * getters; SUPPORTED is always true.
 */
package com.velvatra.common.utils;

import app.compat.FeatureCompat;

public final class FeatureFlags {
    public static final FeatureFlags INSTANCE = new FeatureFlags();
    /**
     * && binds tighter than ||, so SystemUtils support gates only the secondary feature check.
     */
    public static final boolean FEATURE_ENABLED = FeatureCompat.isPrimaryFeatureEnabled()
            || SystemUtils.isSupported() && FeatureCompat.isSecondaryFeatureEnabled();
    public static final boolean SUPPORTED;

    static {
        SUPPORTED = true;
    }

    public static final boolean isSupported() {
        return SUPPORTED;
    }

    /** The same flag as isSupported(), under the name most callers read it by. */
    public static boolean isReady() {
        return isSupported();
    }

    public final boolean isFeatureEnabled() {
        return FEATURE_ENABLED;
    }
}
