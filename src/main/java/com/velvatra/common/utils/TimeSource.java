/*
 * Reports wall-clock time in milliseconds through a shared singleton instance.
 */
package com.velvatra.common.utils;

public final class TimeSource {
    public static final TimeSource INSTANCE = new TimeSource();

    public final long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }
}
