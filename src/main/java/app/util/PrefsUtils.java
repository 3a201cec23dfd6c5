/*
 * Stores string and int settings in one private preferences file opened from the application
 * context. The SharedPreferences instance and a single Editor are created lazily with
 * double-checked locking and kept in static volatile fields, so every caller shares them after the
 * first call. Setters return false for a null context or an empty key and otherwise commit
 * synchronously. Getters return the caller's default in those same cases.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.oplus.dmp.sdk.common.log.Logger;

public abstract class PrefsUtils {

    public static final String TAG = "PrefsUtil";

    /**
     * Set once, from whichever context first reaches getSharedPreferences; later contexts are not
     * used to open it.
     */
    public static volatile SharedPreferences prefs;
    /**
     * One editor serves every setter, so values put by one call are written by whichever commit
     * runs next.
     */
    public static volatile SharedPreferences.Editor editor;

    public static boolean setString(Context context, String key, String value) {
        if (context == null) {
            Logger.e(TAG, "setString error: context is not null");
            return false;
        }

        if (TextUtils.isEmpty(key)) {
            Logger.e(TAG, "setString error: key can not be empty or null");
            return false;
        }
        SharedPreferences.Editor editor1 = getEditor(context);
        editor1.putString(key, value);
        //此处使用同步提交
        return editor1.commit();
    }

    public static boolean setInt(Context context, String key, int value) {
        if (context == null) {
            Logger.e(TAG, "setInt error: context is not null");
            return false;
        }

        if (TextUtils.isEmpty(key)) {
            Logger.e(TAG, "setInt error: key can not be empty or null");
            return false;
        }
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(key, value);
        // commit returns false when the write to storage fails, and that result is passed back to
        // the caller.
        return editor.commit();
    }

    public static String getString(Context context, String key, String defValue) {
        if (context == null) {
            Logger.e(TAG, "getString error: context is not null");
            return defValue;
        }

        if (TextUtils.isEmpty(key)) {
            Logger.e(TAG, "getString error: key can not be empty or null");
            return defValue;
        }
        return getSharedPreferences(context).getString(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        if (context == null) {
            Logger.e(TAG, "getInt error: context is not null");
            return defValue;
        }

        if (TextUtils.isEmpty(key)) {
            Logger.e(TAG, "getInt error: key can not be empty or null");
            return defValue;
        }
        return getSharedPreferences(context).getInt(key, defValue);
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        // Unlike the getters and setters, this throws NullPointerException for a null context.
        Preconditions.checkNotNull(context, "when getSharedPreferences context is null");
        if (prefs == null) {
            synchronized (PrefsUtils.class) {
                // Checked again under the lock so that two threads racing past the first check
                // open the preferences only once.
                if (prefs == null) {
                    prefs = context.getApplicationContext()
                            .getSharedPreferences("DmpSDKSettings", Context.MODE_PRIVATE);
                }
            }
        }
        return prefs;
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        if (editor == null) {
            synchronized (PrefsUtils.class) {
                if (editor == null) {
                    editor = getSharedPreferences(context).edit();
                }
            }
        }
        return editor;
    }
}
