/*
 * Sets a NotificationChannel's system blockable flag through whichever path the platform offers.
 * On API 29 and above, when DeviceFeatures reports support, it uses the wrapper. Otherwise it
 * calls the hidden setBlockableSystem(boolean) by reflection on API 26, 28, or 29 and above. Every
 * other level, including 27 and anything below 26, gets NotSupportedException.
 */
package app.notification;

import app.base.compat.error.NotSupportedException;
import app.base.platform.DeviceFeatures;
import app.base.platform.reflect.ReflectUtils;

import android.app.NotificationChannel;
import android.os.Build;

import com.ixlalor.inner.app.NotificationChannelWrapper;

import java.lang.reflect.Method;

public class NotificationChannelHelper {
    public static void setBlockable(NotificationChannel channel, boolean blockable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && DeviceFeatures.isSupported()) {
            NotificationChannelWrapper.setBlockableSystem(channel, blockable);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.P
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            Method method = ReflectUtils.getMethod(NotificationChannel.class,
                    "setBlockableSystem", boolean.class);
            ReflectUtils.invoke(method, channel, blockable);
        } else {
            throw new NotSupportedException("not Supported");
        }
    }
}
