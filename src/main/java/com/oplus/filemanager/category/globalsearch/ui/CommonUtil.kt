/*
 * Helpers for global search items. They classify a FileItem2 by the storage type StorageUtils
 * reports for its path, and map that type to a text label and an icon. The label and icon can then
 * be joined into a Spannable that leads with an image span. Each helper queries the storage type
 * again on every call instead of caching it. Other helpers decide whether third-party app search
 * needs initialising, open the P2P link for DFM depending on the manager state, and resolve app
 * names or icons from package names.
 */
package com.oplus.filemanager.category.globalsearch.ui

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import androidx.core.content.res.ResourcesCompat
import app.compat.FeatureCompat
import app.filelist.FileItem2
import app.guide.VerticalCenterImageSpan
import appswitch.AppSwitchApi
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.utils.FeatureFlags
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.PreferenceUtils
import com.velvatra.common.utils.StorageUtils
import com.oplus.filemanager.dfm.DfmManager
import globalsearch.DimenRes
import globalsearch.DrawableRes

object CommonUtil {
    private const val TAG: String = "CommonUtil"

    @JvmStatic
    fun getTypeForFileBean(context: Context?, bean: FileItem2): Int {
        val path = bean.path
        val result = StorageUtils.getStorageTypeByPath(context, path)
        FileManagerLog.info(TAG, "checkAndGetTypeForFileBean result $result, path $path")
        return result
    }

    @JvmStatic
    fun getTypeStringForFileBean(context: Context?, bean: FileItem2): String {
        // A null context yields an empty label.
        if (context == null) {
            FileManagerLog.info(TAG, "checkAndGetTypeStringForFileBean $")
            return ""
        }
        val path = bean.path
        val type = StorageUtils.getStorageTypeByPath(context, path)
        var result = ""
        // Type 2 maps to the external-storage string and type 3 to the OTG string. Type 4 takes
        // the DfmManager device name, or "" when that is null. Any other type also gives "".
        result = when (type) {
            2 -> context.resources.getString(StringRes.storage_external)
            3 -> context.resources.getString(StringRes.storage_otg)
            4 -> DfmManager.getDeviceName().let {
                if (it != null) {
                    it
                } else {
                    result
                }
            }
            else -> result
        }

        FileManagerLog.info(TAG, "checkAndGetTypeStringForFileBean path $path, type $type, result $result")
        return result
    }

    @JvmStatic
    fun getSpannableForFileBean(context: Context, inputFileBean: FileItem2):Spannable {
        // The storage label is the text. If an icon exists, a space is inserted at index 0 and the
        // image span covers it, so "OTG" becomes " OTG" with the icon drawn over the space.
        // Without an icon, the plain label is returned.
        val end = getTypeStringForFileBean(context, inputFileBean)
        val spannableString = SpannableStringBuilder(end)
        val drawable = getSourceIconForFileBean(context, inputFileBean)
        drawable?.let {
            val left = context.resources.getDimensionPixelSize(DimenRes.image_spanable_left)
            val right = context.resources.getDimensionPixelSize(DimenRes.image_spanable_right)
            val span = VerticalCenterImageSpan(it, left, right)
            spannableString.insert(0, " ")
            spannableString.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        }
        return spannableString
    }

    @JvmStatic
    fun getSpannableWithSourceIcon(context: Context, inputFileBean: FileItem2, inputString: String): Spannable {
        val spannableString = SpannableStringBuilder(inputString)
        val drawable = getSourceIconForFileBean(context, inputFileBean)
        drawable?.let {
            val left = context.resources.getDimensionPixelSize(DimenRes.image_spanable_left)
            val right = context.resources.getDimensionPixelSize(DimenRes.image_spanable_right)
            val span = VerticalCenterImageSpan(it, left, right)
            spannableString.insert(0, " ")
            spannableString.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        }
        return spannableString
    }

    @JvmStatic
    fun getSourceIconForFileBean(context: Context?, bean: FileItem2): Drawable? {
        if (context == null) {
            FileManagerLog.info(TAG, "getSourceIconForFileBean context null, return")
            return null
        }
        val path = bean.path
        val type = StorageUtils.getStorageTypeByPath(context, path)
        var result: Drawable? = null
        // Types 2 and 3 get fixed icons. Type 4 reads device_type from DfmManager.getDeviceInfo(),
        // defaulting to 0. A value of 8 gives the phone icon and 10 the pad icon. Any other value,
        // missing device info or any other storage type leaves the result null.
        when (type) {
            2 -> result = ResourcesCompat.getDrawable(context.resources, DrawableRes.sdcard_icon, null)
            3 -> result = ResourcesCompat.getDrawable(context.resources, DrawableRes.otg_icon, null)
            4 -> {
                DfmManager.getDeviceInfo()?.let {
                    val deviceType = it.getInt("device_type", 0)
                    when (deviceType) {
                        8 -> result = ResourcesCompat.getDrawable(context.resources, DrawableRes.phone_icon, null)
                        10 -> result = ResourcesCompat.getDrawable(context.resources, DrawableRes.pad_icon, null)
                        else -> {
                        }
                    }
                    FileManagerLog.info(TAG, "getSourceInconForFileBean deviceType $deviceType")
                }
            }
            else -> {
            }
        }

        FileManagerLog.info(TAG, "getSourceInconForFileBean path $path, type $type, result $result")
        return result
    }

    @JvmStatic
    fun checkNeedInit(): Boolean {
        // Returns true only when the search switch preference is off, the ignore preference is
        // off, the app-switch feature is on and MyApplication is initialised. With both
        // preferences at their false defaults, a missing AppSwitchApi still gives false.
        val searchSwitch = PreferenceUtils.getBoolean(key = "third_app_search_function_show", defaultValue = false)
        val ignore = PreferenceUtils.getBoolean(key = "third_app_card_ignore", defaultValue = false)
        val appSwitchApi = Injector.injectFactory<AppSwitchApi>()
        val dumpIndexSupport = appSwitchApi?.isFeatureOn() ?: false
        val supportXSpaceInit = MyApplication.isInitialized()
        val result = !searchSwitch && dumpIndexSupport && supportXSpaceInit && !ignore
        FileManagerLog.info(
            TAG,
            "checkNeedInit searchSwitch $searchSwitch, dumpIndexSupport $supportXSpaceInit, ignoreClicked $ignore featureOn $dumpIndexSupport result $result"
        )
        return result
    }

    @JvmStatic
    fun openP2pForDfm(invokeTpye: Int) {
        FileManagerLog.info(TAG, "checkAndOpenP2PForDfm invokeType $invokeTpye start")
        val startCheckTime = System.currentTimeMillis()
        val spacePlus = FeatureCompat.isMultiWindow()
        val dmfManagerState = DfmManager.getDfmManagerState()
        val featureOn = FeatureFlags.isReady()
        // dfmAvailable is queried only when FeatureFlags is ready, and it is used only in the
        // final log line.
        var dfmAvailable = false
        if (featureOn) {
            dfmAvailable = DfmManager.isDfmAvailable()
        }
        // States 2 and 4 open the P2P connection. The argument is true only when invokeTpye is 2,
        // and the time taken is logged.
        if (dmfManagerState == 2 || dmfManagerState == 4) {
            val startDmfTime = System.currentTimeMillis()
            FileManagerLog.info(TAG, "checkAndOpenP2PForDfm openP2pConnectAndWaitDFSReady start")
            val result = DfmManager.openP2pConnectAndWaitDFSReady(if(invokeTpye == 2) true else false)
            val cost = System.currentTimeMillis() - startDmfTime
            FileManagerLog.info(TAG, "checkAndOpenP2PForDfm openP2pConnectAndWaitDFSReady end, result $result, costTime $cost")
        } else if (dmfManagerState == 0 && !spacePlus) {
            FileManagerLog.info(TAG, "checkAndOpenP2PForDfm not support DFM")
        } else if (dmfManagerState == 1) {
            FileManagerLog.info("XYZ", "checkAndInitDfm dmfManagerState init, no init")
        }
        FileManagerLog.info(TAG, "checkAndOpenP2PForDfm duration ${System.currentTimeMillis() - startCheckTime}, supportDfm $spacePlus, featureOn ${FeatureFlags.isReady()}, dfmAvailable $dfmAvailable, dmfManagerState $dmfManagerState, invokeType $invokeTpye")
    }

    @JvmStatic
    fun isFileBeanDfm(context: Context?, bean: FileItem2): Boolean {
        val type = getTypeForFileBean(context, bean)
        // A file counts as DFM exactly when its storage type is 4.
        val result = (type == 4)
        FileManagerLog.info(TAG, "checkFileBeanIsDFM bean $bean result $result")
        return result
    }

    @JvmStatic
    fun getApplicationIconForPackage(context: Context, packageName: String?): Drawable? {
        try {
            val pm = context.packageManager
            // packageName must not be null: the non-null assertion throws a NullPointerException,
            // which this catch does not handle. An unknown package is logged and gives null.
            val packageInfo = pm.getPackageInfo(packageName!!, PackageManager.GET_META_DATA)
            packageInfo?.applicationInfo?.let {
                return it.loadIcon(pm)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            FileManagerLog.errorWithTagAndThrowable(TAG, "getApplicationIconForPackage error, ", e)
        }
        return null
    }

    @JvmStatic
    fun getApplicationNameForPackage(context: Context, packageName: String?): String? {
        try {
            val pm = context.packageManager
            // Flag 0 is enough here because only the application label is read.
            val packageInfo = pm.getPackageInfo(packageName!!, 0)
            packageInfo?.applicationInfo?.let {
                return pm.getApplicationLabel(it).toString()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            FileManagerLog.errorWithTagAndThrowable(TAG, "getApplicationIconForPackage error, ", e)
        }
        return null
    }

    @JvmStatic
    fun getThirdAppNameForPackage(context: Context, packageName: String): String? {
        // An empty name gives "" rather than null. Prefixes are matched case-insensitively, in
        // order, against a fixed list, and a match returns a bundled string resource without
        // querying PackageManager. Any other package falls back to its installed label, or null if
        // it is not found.
        return when {
            TextUtils.isEmpty(packageName) -> {
                FileManagerLog.errorWithTag(TAG, "getThirdAppNameForPackage packageName empty")
                ""
            }
            packageName.startsWith("com.ss.android.lark", true) -> {
                context.getString(StringRes.serach_item_substring_feishu)
            }
            packageName.startsWith("com.tencent.mm", true) -> {
                context.getString(StringRes.string_wechat)
            }
            packageName.startsWith("com.alibaba.android.rimet", true) -> {
                context.getString(StringRes.serach_item_substring_dingtalk)
            }
            packageName.startsWith("com.tencent.wework", true) -> {
                context.getString(StringRes.serach_item_substring_wework)
            }
            packageName.startsWith("com.tencent.mobileqq", true) -> {
                context.getString(StringRes.string_qq)
            }
            else -> {
                getApplicationNameForPackage(context, packageName)
            }
        }
    }
}
