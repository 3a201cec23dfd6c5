/*
 * Decides once, at class initialization, whether the running OS version is at least a threshold
 * version, reading both values by reflection from a platform build class. Any reflection failure,
 * such as a missing class, field or method, is logged and yields false.
 */
package oplus.version;

import android.annotation.SuppressLint;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class OplusVersionUtils {
    private static final String TAG = "OplusVersionUtils";

    public static final boolean isOs113 = checkOs113();

    @SuppressLint("PrivateApi")
    public static boolean checkOs113() {
        boolean supportRet = false;
        try {
            Class<?> cls = Class.forName("com.oplus.os.OplusBuild");
            Field field = cls.getField("OplusOS_11_3");
            int daVersion = (Integer) field.get(null);
            Method method = cls.getMethod("getOplusOSVERSION");
            int mCurVersion = (int) method.invoke(null);
            // Equal versions count as supported.
            if (mCurVersion >= daVersion) {
                supportRet = true;
            }
        } catch (Exception e) {
            Log.w(TAG, "isOsVersion_11_3: " + e.toString());
        }
        return supportRet;
    }
}
