/*
 * Wraps SearchManager access behind one support check taken when the object loads. When
 * isSdkAtLeast34 is false, every method returns null or false without touching the SDK.
 */
package com.oplus.filemanager.exportdmp

import android.content.Context
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.VersionUtils
import com.oplus.dmp.sdk.InitConfig
import com.oplus.dmp.sdk.SearchManager
import com.oplus.dmp.sdk.client.SearchClient

object SearchManagerUtil {
    private const val TAG = "SearchManagerUtil"
    private val isDmpSupported: Boolean = VersionUtils.isSdkAtLeast34()

    /**
     * An exception from getClient is logged and reported as null, the same result as an
     * unsupported device.
     */
    @JvmStatic
    fun getClient2(name1: String, name2: String): SearchClient? {
        if (!isDmpSupported) {
            return null
        }
        return try {
            SearchManager.getInstance().getClient(name1, name2)
        } catch (e: Exception) {
            FileManagerLog.debugWithTag(TAG, "getClientWrapper error ${e.message}")
            null
        }
    }

    @JvmStatic
    fun getSearchManager(): SearchManager? {
        if (!isDmpSupported) {
            return null
        }
        return SearchManager.getInstance()
    }

    /**
     * An exception from initSync is logged and reported as false.
     */
    @JvmStatic
    fun initSync2(context: Context, initConfig: InitConfig): Boolean {
        if (!isDmpSupported) {
            return false
        }
        return try {
            SearchManager.getInstance().initSync(context, initConfig)
        } catch (e: Exception) {
            FileManagerLog.debugWithTag(TAG, "initSyncWrapper error ${e.message}")
            false
        }
    }
}
