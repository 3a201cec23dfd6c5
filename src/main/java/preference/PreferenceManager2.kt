package preference

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * The application's default preferences, opened with the context given to init.
 */
object PreferenceManager2 {
    private lateinit var appContext: Context

    @JvmStatic
    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    @JvmStatic
    fun getInstance(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext)
}
