/*
 * Holds the crash-count store shared with CrashHandler and derives from it whether the monitored
 * SDKs may still be called. Each package name maps to a JSON entry in the crash_info preferences.
 * isCanCallSdkByPackage reads an entry's count, and updateSdkCallFlags folds those answers into
 * cached flags. CrashHandler refreshes those flags after a reset or a third same-day crash.
 * loadLocalConfig supplies the package list CrashHandler matches stack frames against.
 */
package com.velvatra.common.crashhandler

import android.content.Context
import android.content.SharedPreferences
import com.velvatra.common.MyApplication
import com.velvatra.common.crashhandler.CrashHandler.SdkCrashInfo
import com.velvatra.common.utils.FileManagerLog
import org.json.JSONObject
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

object SdkCrashCatchUtils {
    private const val TAG = "SdkCrashCatchUtils"
    private const val CRASH_COUNT = "crash_count"
    /**
     * Cached answers that change only when updateSdkCallFlags runs, not on every read.
     */
    private var canCallSdk: Boolean = true
    private var canCallCloudConfig: Boolean = true
    private val sdkPackages: Array<String> =
        arrayOf("com.opos", "com.vungle", "com.heytap.nearx.cloudconfig")

    var crashPrefs: SharedPreferences? = null
        private set
    fun getCanCallSdk(): Boolean = canCallSdk

    /**
     * Returns false only for a stored count of 3 or more; a null store, missing or empty entry, or
     * unreadable JSON all yield true.
     */
    fun isCanCallSdkByPackage(pkgName: String?): Boolean {
        try {
            if (crashPrefs != null) {
                val countString = crashPrefs!!.getString(pkgName, "")
                if (countString != null) {
                    if (countString.isNotEmpty()) {
                        val jsonObject = JSONObject(countString)
                        val crashCount: Int = jsonObject.getInt(CRASH_COUNT)
                        FileManagerLog.debugWithTag(TAG, "isCanCallSdkByPKG  $pkgName crashCount:$crashCount")
                        // The entry's date is not checked here, so a count of 3 from an earlier
                        // day keeps blocking until recordCrash resets it or an app update does.
                        if (crashCount >= 3) {
                            return false
                        }
                    }
                }
            }
        } catch (throws: Throwable) {
            FileManagerLog.errorWithTag(TAG, "isCanCallSdkByPKG has error:${throws.message}")
        }
        return true
    }

    /**
     * Compares calendar year, month and day in the default time zone, so a crash at 23:50 and a
     * call at 00:10 the next day are different days.
     */
    fun isSameDay(date2: Long): Boolean {
        val currentTime = System.currentTimeMillis()
        val date1 = Date(date2)
        val date2 = Date(currentTime)
        val calendar1: Calendar = Calendar.getInstance()
        val calendar2: Calendar = Calendar.getInstance()
        calendar1.setTime(date1)
        calendar2.setTime(date2)
        val sameYear = calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
        val sameMonth: Boolean = calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)
        val sameDay: Boolean = calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH)
        return sameYear && sameMonth && sameDay
    }

    fun updateSdkCallFlags() {
        // canCallSdk is true only while both com.opos and com.vungle are below three crashes.
        canCallSdk = isCanCallSdkByPackage("com.opos") && isCanCallSdkByPackage("com.vungle")
        canCallCloudConfig = isCanCallSdkByPackage("com.heytap.nearx.cloudconfig")
    }

    fun loadLocalConfig(): ArrayList<SdkCrashInfo> {
        FileManagerLog.debugWithTag(TAG, "loadLocalConfigFile")
        val sdkCrashInfos = ArrayList<SdkCrashInfo>()
        // Each call builds a fresh list with sdkCrashCount 3 and firstCrashTime 0 for every
        // package.
        for (pkgName in sdkPackages) {
            sdkCrashInfos.add(SdkCrashInfo(3, pkgName))
        }
        return sdkCrashInfos
    }

    /**
     * Runs on first access to this object, which needs the application context to be available
     * then.
     */
    init {
        crashPrefs = MyApplication.getAppContext().getSharedPreferences("crash_info", Context.MODE_PRIVATE)
    }
}
