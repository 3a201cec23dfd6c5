package preference

import android.content.Context
import android.preference.PreferenceManager

/**
 * Writes to the application's default preferences, the store PreferenceManager2 reads.
 */
object SpUtils {
    @JvmStatic
    fun saveIntData(context: Context, key: String, value: Int) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply()
    }
}
