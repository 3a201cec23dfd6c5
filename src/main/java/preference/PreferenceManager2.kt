/*
 * Wraps the application's default SharedPreferences. getInstance returns the store cached by init.
 * The context-taking getters and setters look the store up on every call, so they work before
 * init. Every save helper goes through put.
 */
package preference

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * The application's default preferences. SpUtils, PreferencesUtils and PreferencesHelper name the
 * same store: a value put under one of them is read back under another.
 */
object PreferenceManager2 {
    private var preferences: SharedPreferences? = null

    @JvmStatic
    fun init(context: Context) {
        preferences = prefs(context)
    }

    /** The store opened by init; reading it before init throws IllegalStateException. */
    @JvmStatic
    fun getInstance(): SharedPreferences = checkNotNull(preferences) { "init not called" }

    @JvmStatic
    fun getSharedPreferences(): SharedPreferences = getInstance()

    @JvmStatic
    fun getValue(context: Context, key: String, default: String): String =
        prefs(context).getString(key, default) ?: default

    @JvmStatic
    fun get(context: Context, key: String, default: Boolean): Boolean =
        prefs(context).getBoolean(key, default)

    @JvmStatic
    fun put(context: Context, key: String, value: Any?) {
        val editor = prefs(context).edit()
        when (value) {
            // A null value removes the key. Types other than Boolean, Int, Long and Float are
            // stored through toString(): a Double 1.5 is saved as the string "1.5" and must be
            // read back as a string.
            null -> editor.remove(key)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        // apply updates the in-memory store at once and writes to disk in the background, so a
        // read right after put sees the new value.
        editor.apply()
    }

    @JvmStatic
    fun putValue(context: Context, key: String, value: Any?) = put(context, key, value)

    @JvmStatic
    fun saveIntData(context: Context, key: String, value: Int) = put(context, key, value)

    @JvmStatic
    fun saveStatus(context: Context, key: String, value: Boolean) = put(context, key, value)

    private fun prefs(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context.applicationContext ?: context)
}
