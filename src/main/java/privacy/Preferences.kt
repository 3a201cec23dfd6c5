package privacy

import android.content.Context
import android.content.SharedPreferences
import com.velvatra.common.MyApplication

/**
 * Whether the first-run privacy dialog is still to be shown: set when the preferences are first
 * prepared, cleared once the user has agreed.
 */
object Preferences {
    private const val NAME = "privacy_policy"
    private const val KEY_SHOULD_SHOW_POLICY = "should_show_policy"

    private fun preferences(context: Context?): SharedPreferences =
        (context ?: MyApplication.getAppContext()).getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /** Marks the dialog as due when nothing is stored yet. */
    @JvmStatic
    fun initPreferences(context: Context) {
        val preferences = preferences(context)
        if (!preferences.contains(KEY_SHOULD_SHOW_POLICY)) {
            preferences.edit().putBoolean(KEY_SHOULD_SHOW_POLICY, true).apply()
        }
    }

    @JvmStatic
    fun shouldShowPolicy(context: Context, defaultValue: Boolean): Boolean =
        preferences(context).getBoolean(KEY_SHOULD_SHOW_POLICY, defaultValue)

    /** The user has agreed: the dialog is no longer shown. */
    @JvmStatic
    fun setShouldShowPolicy() {
        preferences(null).edit().putBoolean(KEY_SHOULD_SHOW_POLICY, false).apply()
    }
}
