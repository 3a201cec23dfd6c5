/*
 * Reads and writes per-category sort settings in the com.velvatra_preferences store, deriving each
 * key from the category key. The bare key holds the sort-mode code, a _order suffix holds the
 * direction flag, and a _doc suffix holds an integer doc mode.
 */
package sort;

import android.content.Context;

import com.velvatra.common.utils.PreferenceUtils;

import java.util.Objects;

public abstract class SortPrefs {
    public static int getRecordSortMode(Context context, String mCategoryMode) {
        // The recent-file category always reports code 9, whatever is stored, so any value saved
        // under that key is never read here.
        if (Objects.equals(SortRecordModeFactory.getRecentFileKey(), mCategoryMode)) {
            return 9;
        }

        return PreferenceUtils.getInt("com.velvatra_preferences", mCategoryMode, SortRecordModeFactory.INSTANCE.getDefaultValue(mCategoryMode));
    }

    public static String getRecordKey(String path) {
        return SortRecordModeFactory.getBrowserKey(path);
    }

    public static boolean isOrderEnabled(String mCategoryMode) {
        // With nothing stored, the direction defaults to true, which SortPopup treats as
        // descending.
        return PreferenceUtils.getBoolean("com.velvatra_preferences", mCategoryMode + "_order", true);
    }

    public static void setOrderEnabled(String mCategoryMode, boolean isOrder) {
        PreferenceUtils.putValue("com.velvatra_preferences", mCategoryMode + "_order", isOrder);
    }

    public static int getDocMode(String key) {
        return PreferenceUtils.getInt("com.velvatra_preferences", key + "_doc", 0);
    }

    public static void setDocMode(String key, int value) {
        PreferenceUtils.putValue("com.velvatra_preferences", key + "_doc", value);
    }
}
