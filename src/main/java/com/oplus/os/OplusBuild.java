/*
 * Holds fixed build version constants for the OS; callers read them directly or through the static
 * version getter.
 */
package com.oplus.os;

public class OplusBuild {
    public static class VERSION {
        public static final String RELEASE = "V14.0.0";
        public static final int SDK_SUB_VERSION = 19;
        public static final int SDK_VERSION = 30;
    }
    /**
     * Returns SDK_VERSION (30), not RELEASE or SDK_SUB_VERSION.
     */
    public static int getOplusOSVERSION() {
        return VERSION.SDK_VERSION;
    }
}
