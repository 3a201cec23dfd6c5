/*
 * Reads a system property by key. On API 29 and above, when DeviceFeatures reports support, it
 * uses the wrapper. Otherwise it calls android.os.SystemProperties.get(String) by reflection on
 * API 26, 28, or 29 and above. Other levels, 27 included, throw NotSupportedException.
 */
package app.sysprop;

import app.base.compat.error.NotSupportedException;
import app.base.platform.DeviceFeatures;
import app.base.platform.reflect.ClassLookup;
import app.base.platform.reflect.ReflectUtils;

import android.os.Build;

import androidx.annotation.NonNull;

import com.ixlalor.inner.os.SystemPropertiesWrapper;

import java.lang.reflect.Method;

public class SystemPropertyHelper {
    public static String getProperty(@NonNull String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && DeviceFeatures.isSupported()) {
            return SystemPropertiesWrapper.get(key);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.P
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            Method method = ReflectUtils.getMethod(ClassLookup.classForName("android.os.SystemProperties"), "get", String.class);
            // The reflected get is static, so it is invoked with a null receiver and its result is
            // cast to String.
            return (String) ReflectUtils.invoke(method, null, key);
        } else {
            throw new NotSupportedException("not Supported");
        }
    }
}
