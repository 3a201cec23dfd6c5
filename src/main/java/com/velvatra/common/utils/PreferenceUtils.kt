/*
 * Reads and writes Android SharedPreferences by file name and key, choosing the typed getter or
 * putter from the runtime type of the default or the value. The typed getters pass through one of
 * two generic readers. The context-taking reader opens the file from the given context and tries
 * once. The other opens the file through MyApplication.context and retries after a failure. Both
 * readers load on Dispatchers.IO, wait at most 300 ms, and fall back to the default on a timeout
 * or an error. The writers share writeValueToEditor and end with apply(); putValue and putAll log
 * their failures, while putValueWithContext lets them propagate.
 */
package com.velvatra.common.utils

import android.content.Context
import android.content.SharedPreferences
import com.velvatra.common.MyApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

object PreferenceUtils {
    /**
     * get preference with context
     *
     * @param context
     * @param preferencesName
     * @param key
     * @param def
     * @param allowSet
     * @return
     */
    @JvmStatic
    fun getPreferenceWithContext(
        context: Context,
        preferencesName: String,
        key: String,
        def: Any? = null,
        allowSet: Boolean = false,
    ): Any? {
        // Starts as the default, so any path that never assigns a value still returns it.
        var result: Any? = def
        try {
            // runBlocking holds the calling thread until the read finishes or times out.
            runBlocking {
                // 300 ms limit. When it expires, withTimeout throws TimeoutCancellationException,
                // and the catch below handles it like any other exception.
                withTimeout(300) {
                    // The load runs on an IO thread so the timed await can give up while it blocks.
                    CoroutineScope(Dispatchers.IO).async {
                    val preferences: SharedPreferences? =
                        getSharedPreferences(context, preferencesName)
                    if (preferences != null) {
                        // Branches on the default's type. With a default of 5, getInt is called;
                        // if the key holds a string, getInt throws ClassCastException and the
                        // catch returns 5.
                        result = when (def) {
                            is Int -> preferences.getInt(key, def)
                            is Float -> preferences.getFloat(key, def)
                            is Boolean -> preferences.getBoolean(key, def)
                            is Long -> preferences.getLong(key, def)
                            else -> if (allowSet && (def == null || def is Set<*>)) {
                                // Sets are read only when the caller opts in. The unchecked cast
                                // assumes the default set holds strings.
                                preferences.getStringSet(key, if (def is Set<*>) def as Set<String> else null)
                            } else {
                                // Any other default, such as a Double 1.5, is passed as the text
                                // "1.5", and the stored string is returned rather than a Double.
                                preferences.getString(key, def?.toString())
                            }
                        }
                    }
                    }.await()
                }
            }
        } catch (e: Exception) {
            FileManagerLog.warnWithTag(
                "PreferencesUtils",
                "get failed: $preferencesName: [$key, $def], ${e.message}"
            )
            // Makes sure the default is returned on failure, whatever the background read assigned
            // before this point.
            result = def
        }
        // Logged after both success and failure, with the result beside the default.
        FileManagerLog.debugWithTag(
            "PreferencesUtils",
            "get: $preferencesName: [$key, $result, $def]"
        )
        return result
    }

    /**
     * get preference with retry
     *
     * @param preferencesName
     * @param key
     * @param def
     * @param allowSet
     * @return
     */
    @JvmStatic
    private fun getPreferenceWithRetry(
        preferencesName: String,
        key: String,
        def: Any?,
        allowSet: Boolean = false,
        reTryTimes: Int = 0
    ): Any? {
        var result: Any? = def
        try {
            runBlocking {
                withTimeout(300) {
                    // The load runs on an IO thread so the timed await can give up while it blocks.
                    CoroutineScope(Dispatchers.IO).async {
                    // Opens the file through MyApplication.context instead of a context supplied
                    // by the caller.
                    val preferences: SharedPreferences? = getPreferencesByName(preferencesName)
                    if (preferences != null) {
                        result = when (def) {
                            is Int -> preferences.getInt(key, def)
                            is Float -> preferences.getFloat(key, def)
                            is Boolean -> preferences.getBoolean(key, def)
                            is Long -> preferences.getLong(key, def)
                            else -> if (allowSet && (def == null || def is Set<*>)) {
                                preferences.getStringSet(key, if (def is Set<*>) def as Set<String> else null)
                            } else {
                                preferences.getString(key, def?.toString())
                            }
                        }
                    }
                    }.await()
                }
            }
        } catch (e: Exception) {
            FileManagerLog.warnWithTag(
                "PreferencesUtils",
                "get failed: $preferencesName: [$key, $def], ${e.message}"
            )
            result = def
            // reTryTimes starts at 0, so calls at 0, 1 and 2 each retry once more. That gives at
            // most four attempts, each of up to 300 ms, before the default is kept.
            if (reTryTimes < 3) {
                FileManagerLog.debugWithTag("PreferencesUtils", "key" + key + " reTryTimes" + reTryTimes)
                // The recursive result replaces the default. A failure that never clears keeps
                // failing: for example, getLong on a key that putValue stored as Int 5 fails all
                // four times and returns the default.
                result = getPreferenceWithRetry(preferencesName, key, def, allowSet, reTryTimes + 1)
            }
        }
        FileManagerLog.debugWithTag(
            "PreferencesUtils",
            "get: $preferencesName: [$key, $result, $def]"
        )
        return result
    }

    /**
     * 获取 boolean 属性值
     *
     * @param context
     * @param key
     * @param defaultValue
     * @return
     */
    @JvmStatic
    fun getBooleanWithContext(
        context: Context,
        preferencesName: String,
        key: String,
        defaultValue: Boolean
    ): Boolean {
        return getPreferenceWithContext(context, preferencesName, key, defaultValue) as Boolean?
            ?: defaultValue
    }

    /**
     * 获取 boolean 属性值
     *
     * @param key
     * @param defaultValue
     * @return
     */
    @JvmStatic
    fun getBoolean(
        preferencesName: String = "filemanager_preferences",
        key: String,
        defaultValue: Boolean = false
    ): Boolean {
        return getPreferenceWithRetry(preferencesName, key, defaultValue) as Boolean?
            ?: defaultValue
    }

    /**
     * 获取 int 属性值
     *
     * @param key
     * @param defaultValue
     * @return
     */
    @JvmStatic
    fun getInt(
        preferencesName: String = "filemanager_preferences",
        key: String,
        defaultValue: Int = 0
    ): Int {
        // If this key holds a Long or a String, getInt throws ClassCastException, and after the
        // retries the result is defaultValue.
        return getPreferenceWithRetry(preferencesName, key, defaultValue) as Int? ?: defaultValue

    }

    /**
     * 获取 long 属性值
     *
     * @param key
     * @param defaultValue
     * @return
     */
    @JvmStatic
    fun getLong(
        preferencesName: String = "filemanager_preferences",
        key: String,
        defaultValue: Long = 0
    ): Long {
        return getPreferenceWithRetry(preferencesName, key, defaultValue) as Long? ?: defaultValue
    }

    /**
     * 按名称获取 SharedPreferences
     *
     * @param context
     * @param preferencesName
     * @return
     */
    @JvmStatic
    private fun getSharedPreferences(
        context: Context,
        preferencesName: String
    ): SharedPreferences {
        // MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
    }


    /**
     * 获取 string 属性值
     *
     * @param context
     * @param preferencesName
     * @param key
     * @param defaultValue
     */
    @JvmStatic
    fun getStringWithContext(
        context: Context,
        preferencesName: String = "filemanager_preferences",
        key: String,
        defaultValue: String? = null,
    ): String? {
        // A null default can return null here, because this method has no elvis fallback.
        return getPreferenceWithContext(context, preferencesName, key, defaultValue) as String?
    }

    /**
     * get string with retry
     *
     * @param preferencesName
     * @param key
     * @param defaultValue
     */
    @JvmStatic
    fun getString(
        preferencesName: String = "filemanager_preferences",
        key: String,
        defaultValue: String? = null,
    ): String? {
        // No fallback here either: a missing key with a null default returns null.
        return getPreferenceWithRetry(preferencesName, key, defaultValue) as String?
    }

    @JvmStatic
    fun getStringSet(
        preferencesName: String,
        key: String,
        defaultValue: Set<String>?
    ): Set<String>? {
        // allowSet = true sends both a Set default and a null default through getStringSet instead
        // of getString.
        return getPreferenceWithRetry(
            preferencesName,
            key,
            defaultValue,
            allowSet = true
        ) as Set<String>?
            ?: defaultValue
    }

    /**
     * containsKey
     *
     * @param key
     * @return
     */
    @JvmStatic
    fun containsKey(
        preferencesName: String = "filemanager_preferences",
        key: String,
    ): Boolean {
        // Reads on the calling thread with no timeout, retry or exception handling, unlike the
        // getters.
        val preferences = getPreferencesByName(preferencesName)
        preferences?.let {
            return it.contains(key)
        }
        return false
    }

    /**
     * 保存属性值
     *
     * @param key
     * @param value
     */
    @JvmStatic
    fun putValue(
        preferencesName: String = "filemanager_preferences",
        key: String,
        value: Any?,
    ) {
        // Logged before the write, so the entry appears even when the write then fails.
        FileManagerLog.debugWithTag(
            "PreferencesUtils",
            "put: $preferencesName: [$key, $value]"
        )
        try {
            runBlocking {
                // The block makes no suspending calls and runs on the calling thread inside
                // runBlocking.
                withTimeout(300) {
                    val editor = getPreferencesByName(preferencesName)?.edit()
                    if (editor != null) {
                        writeValueToEditor(editor, key, value)
                        // apply() updates the in-memory values at once and writes to disk in the
                        // background, so a get that follows already sees the new value.
                        editor.apply()
                    }
                }
            }
        } catch (e: Exception) {
            FileManagerLog.warnWithTag(
                "PreferencesUtils",
                "put failed: $preferencesName: [$key, $value], ${e.message}"
            )
        }
    }

    @JvmStatic
    fun putBoolean(preferencesName: String, key: String, value: Boolean) =
        putValue(preferencesName, key, value)

    /**
     * Writes to the default file "filemanager_preferences".
     */
    @JvmStatic
    fun putBoolean(key: String, value: Boolean) = putValue(key = key, value = value)

    /**
     * Reads from the default file "filemanager_preferences", with retries.
     */
    @JvmStatic
    fun getBooleanWithDefault(key: String, defaultValue: Boolean): Boolean =
        getBoolean(key = key, defaultValue = defaultValue)

    /**
     * A null context reads the application's preferences.
     */
    @JvmStatic
    fun getIntWithContext(context: Context? = null, key: String, defaultValue: Int = 0): Int {
        // Always reads "filemanager_preferences"; only the context changes, and it tries once with
        // no retry.
        return getPreferenceWithContext(
            context ?: MyApplication.context, "filemanager_preferences", key, defaultValue
        ) as Int? ?: defaultValue
    }

    /**
     * A null context writes the application's preferences.
     */
    @JvmStatic
    fun putValueWithContext(context: Context? = null, key: String, value: Any?) {
        // There is no timeout or try here, so unlike putValue, any exception reaches the caller.
        val editor = getSharedPreferences(context ?: MyApplication.context, "filemanager_preferences").edit()
        writeValueToEditor(editor, key, value)
        editor.apply()
    }

    /**
     * put all
     *
     * @param preferencesName
     * @param map
     */
    @JvmStatic
    fun putAll(preferencesName: String, map: Map<String, Any?>) {
        FileManagerLog.debugWithTag(
            "PreferencesUtils",
            "putAll: $preferencesName, ${map.size}"
        )
        try {
            runBlocking {
                withTimeout(300) {
                    val editor = getPreferencesByName(preferencesName)?.edit()
                    if (editor != null) {
                        // All entries go into one editor and are applied together by the single
                        // apply() below. An empty map still calls apply(), with no changes.
                        map.forEach {
                            writeValueToEditor(editor, it.key, it.value)
                        }
                        editor.apply()
                    }
                }
            }
        } catch (e: Exception) {
            FileManagerLog.warnWithTag(
                "PreferencesUtils",
                "putAll failed: $preferencesName, ${e.message}"
            )
        }

    }

    /**
     * 获取preferences
     *
     * @param preferencesName
     * @return
     */
    fun getPreferencesByName(preferencesName: String) =
        getSharedPreferences(MyApplication.context, preferencesName)

    /**
     * 写入数据到preferences
     *
     * @param editor
     * @param key
     * @param value
     */
    private fun writeValueToEditor(editor: SharedPreferences.Editor, key: String, value: Any?) {
        // Picks the putter from the value's runtime type, matching the reader's branches. A value
        // written here reads back when the getter is given a default of the same type.
        when (value) {
            is Int -> {
                editor.putInt(key, value)
            }

            is Float -> {
                editor.putFloat(key, value)
            }

            is Boolean -> {
                editor.putBoolean(key, value)
            }

            is Long -> {
                editor.putLong(key, value)
            }

            is Set<*> -> {
                // Unchecked cast: the element types are not checked here.
                editor.putStringSet(key, value as Set<String>)
            }

            else -> {
                // Other types are stored as text. A null value becomes putString(key, null), which
                // Android treats as removing the key.
                editor.putString(key, value?.toString())
            }
        }
    }
}
