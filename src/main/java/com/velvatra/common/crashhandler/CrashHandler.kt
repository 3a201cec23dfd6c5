/*
 * Installs a process-wide uncaught exception handler that blames crashes on third-party SDKs by
 * the class names in the stack, and keeps a per-SDK daily crash count in SharedPreferences. init
 * must run first. It installs the handler. On a background coroutine it also loads the SDK list,
 * resets stored counts after a version-code increase and refreshes SdkCrashCatchUtils' call flags.
 * When an exception escapes, uncaughtException matches it to an SDK, recordCrash updates that
 * SDK's JSON entry and may clear the flags, and the exception then goes on to the previously
 * installed handler.
 */
package com.velvatra.common.crashhandler

import androidx.annotation.Keep
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.PackageUtils
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import preference.PreferenceManager2
import preference.SpUtils

class CrashHandler private constructor() : Thread.UncaughtExceptionHandler {
    /**
     * sdkPackageName serves both as the substring matched against stack frame class names and as
     * the preference key under which the crash count is stored.
     */
    @Keep
    data class SdkCrashInfo(val sdkCrashCount: Int, val sdkPackageName: String, val firstCrashTime: Long = 0)

    private val KEY_CRASH_FILE_MANAGERAPP_VERSION = "key_crash_file_manager_app_version"

    private val handlerTag = "CrashHandler"

    companion object {
        /**
         * Synchronized lazy init with a private constructor gives one handler per process, so init
         * and uncaughtException share the same sdkCrashInfos and defaultHandler.
         */
        private val lazyInstance: Lazy<CrashHandler> =
            lazy(LazyThreadSafetyMode.SYNCHRONIZED) { CrashHandler() }

        val instance: CrashHandler by lazyInstance
    }

    /**
     * The handler installed before this one; uncaughtException forwards every exception to it.
     */
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null
    /**
     * Stays empty until init's IO coroutine assigns it, so exceptions thrown before then match no
     * SDK and are not counted.
     */
    private var sdkCrashInfos: ArrayList<SdkCrashInfo> = arrayListOf()

    /**
     * Counts the crashes of an SDK within the same calendar day; from the third one on the SDK calls are blocked.
     */
    fun recordCrash(sdkCrashInfo: SdkCrashInfo) {
        try {
            val prefs = SdkCrashCatchUtils.crashPrefs
            prefs?.let {
                // An entry is a JSON string such as
                // {"crash_count":2,"crash_time":firstCrashMillis}; the empty default means no
                // entry exists yet.
                val countString = prefs.getString(sdkCrashInfo.sdkPackageName, "")
                val currentTime = System.currentTimeMillis()
                FileManagerLog.info(handlerTag, "count countString = $countString")
                countString?.let {
                    if (countString.isNotEmpty()) {
                        val jsonObject = JSONObject(countString)
                        var count: Int = jsonObject.getInt("crash_count")
                        val firstCrashTime: Long = jsonObject.getLong("crash_time")
                        count += 1
                        // Example: stored count 2 with a crash_time from earlier today gives count
                        // 3, which is written and then triggers the flag refresh; a crash_time
                        // from yesterday instead restarts the entry below.
                        if (SdkCrashCatchUtils.isSameDay(firstCrashTime)) {
                            val crashJson = JSONObject()
                            crashJson.put("crash_count", count)
                            crashJson.put("crash_time", firstCrashTime)
                            // commit writes synchronously, so the new count is on disk before
                            // control passes to the previous handler.
                            prefs.edit().putString(sdkCrashInfo.sdkPackageName, crashJson.toString()).commit()
                            if (count >= 3) {
                                SdkCrashCatchUtils.updateSdkCallFlags()
                            }
                        } else {
                            val crashJson = JSONObject()
                            crashJson.put("crash_count", 1)
                            crashJson.put("crash_time", currentTime)
                            prefs.edit().putString(sdkCrashInfo.sdkPackageName, crashJson.toString()).commit()
                        }
                        FileManagerLog.info(handlerTag,
                            "count = ${count}, currentTime = ${currentTime}, firstCrashTime = ${firstCrashTime}")
                        // Returning skips the fresh-entry write below, which is meant only for
                        // missing or empty entries.
                        return
                    }
                }
                // First recorded crash for this package.
                val crashJson = JSONObject()
                crashJson.put("crash_count", 1)
                crashJson.put("crash_time", currentTime)
                prefs.edit().putString(sdkCrashInfo.sdkPackageName, crashJson.toString()).commit()
            }
        } catch (throws: Throwable) {
            // Malformed JSON or a missing key only logs, so uncaughtException still reaches the
            // previous handler.
            FileManagerLog.errorWithTag(handlerTag, "count error:${throws.message}")
        }
    }

    fun init() {
        try {
            // Runs asynchronously, so the handler below is usually installed before sdkCrashInfos
            // is loaded.
            GlobalScope.launch(Dispatchers.IO) {
                sdkCrashInfos = SdkCrashCatchUtils.loadLocalConfig()
                var appUpdate = false
                val nowAppVersionCode = PackageUtils.getAppVersionCode()
                val myPreferenceManager2 = PreferenceManager2
                myPreferenceManager2.init(MyApplication.getAppContext())
                val preferencesFileManager = myPreferenceManager2.getInstance()
                val localAppVersionCode =
                    preferencesFileManager.getInt(KEY_CRASH_FILE_MANAGERAPP_VERSION, 0)
                // The stored default 0 makes a first run count as an update, e.g. stored 0,
                // current 105 gives appUpdate true.
                if (nowAppVersionCode > localAppVersionCode) {
                    appUpdate = true
                }
                // After an app update the stored crash counts start over
                for (sdkCrashInfo in sdkCrashInfos) {
                    val crashPrefs = SdkCrashCatchUtils.crashPrefs
                    // Resetting to count 0 rather than deleting keeps an entry, so the next crash
                    // takes recordCrash's increment path instead of the fresh-entry path.
                    if (crashPrefs != null && appUpdate) {
                        FileManagerLog.info(handlerTag, "init,the app version updated，clear crash times")
                        val currentTime = System.currentTimeMillis()
                        val crashJson = JSONObject()
                        crashJson.put("crash_count", 0)
                        crashJson.put("crash_time", currentTime)
                        crashPrefs.edit().putString(sdkCrashInfo.sdkPackageName, crashJson.toString())
                            .commit()
                        // The current version code is saved only inside this reset, so it is not
                        // stored when crashPrefs is null or when no update was detected.
                        SpUtils.saveIntData(
                            MyApplication.getAppContext(),
                            KEY_CRASH_FILE_MANAGERAPP_VERSION,
                            PackageUtils.getAppVersionCode()
                        )
                    }
                }
                // Recomputed unconditionally so the flags reflect the counts after any reset.
                SdkCrashCatchUtils.updateSdkCallFlags()
            }
            // The previous handler is kept so the normal crash handling still runs after the count
            // is recorded. A second init in the same process (another application, as under tests)
            // finds this handler installed and keeps the earlier one: chained to itself, every
            // uncaught exception would recurse, logging each frame until the stack overflows.
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler().takeIf { it !== this } ?: defaultHandler
            Thread.setDefaultUncaughtExceptionHandler(this)
        } catch (throws: Throwable) {
            FileManagerLog.errorWithTag(handlerTag, "init error:${throws.message}")
        }
    }

    fun matchSdkException(exception: Throwable): SdkCrashInfo? {
        try {
            // Only this exception's own frames are scanned, not those of its cause chain.
            val stringTraces = exception.getStackTrace()
            for (stringTrace in stringTraces) {
                val className = stringTrace.className
                FileManagerLog.info(handlerTag, "matchSdkException className = $className")
                for (sdkCrashInfo in sdkCrashInfos) {
                    FileManagerLog.info(handlerTag,
                        "matchSdkException sdkCrashInfo.crashInfo = ${sdkCrashInfo.sdkPackageName}")
                    // contains matches the package name anywhere in the class name, and the first
                    // matching frame from the top of the stack decides the SDK.
                    if (className.contains(sdkCrashInfo.sdkPackageName)) {
                        return sdkCrashInfo
                    }
                }
            }
        } catch (throws: Throwable) {
            FileManagerLog.errorWithTag(handlerTag, "matchSdkException error:${throws.message}")
        }
        return null
    }

    override fun uncaughtException(thread: Thread, e: Throwable) {
        val sdkCrashInfo = matchSdkException(e)
        sdkCrashInfo?.let {
            recordCrash(sdkCrashInfo)
        }
        // With no previous handler, nothing more happens after the count is recorded.
        defaultHandler?.let { it.uncaughtException(thread, e) }
    }
}
