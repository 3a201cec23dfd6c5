package com.ixlalor.inner.app;

import android.app.NotificationChannel;

import app.base.platform.reflect.ReflectUtils;

/**
 * Stand-in for the vendor framework's inner NotificationChannel wrapper (outside code, can't be
 * had): marks a channel blockable (or not) through the platform's hidden setter.
 */
public final class NotificationChannelWrapper {
    private NotificationChannelWrapper() {
    }

    public static void setBlockableSystem(NotificationChannel channel, boolean blockable) {
        ReflectUtils.invoke(ReflectUtils.getMethod(NotificationChannel.class, "setBlockable", boolean.class),
                channel, blockable);
    }
}
