package com.ixlalor.inner.os;

import app.base.platform.reflect.ClassLookup;
import app.base.platform.reflect.ReflectUtils;

/**
 * Stand-in for the vendor framework's inner SystemProperties wrapper (outside code, can't be had):
 * reads a system property through the platform's android.os.SystemProperties.
 */
public final class SystemPropertiesWrapper {
    private SystemPropertiesWrapper() {
    }

    public static String get(String key) {
        return (String) ReflectUtils.invoke(ReflectUtils.getMethod(
                ClassLookup.classForName("android.os.SystemProperties"), "get", String.class), null, key);
    }
}
