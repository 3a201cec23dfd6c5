/*
 * Builds the list of app-source and system categories for the main category screen, and answers
 * lookups against that list. getCategoryItems resolves a region: the system region on large-screen
 * OS, otherwise "CN". It reads the configured package list from preferences (a JSON list for CN, a
 * '#'-separated string elsewhere) and adds one item per installed package through
 * addMainCategoryItem, or falls back to region defaults in addDefaultItems. It then appends the
 * system categories and writes a compact install-state string under the region key. getInitAppList
 * and getMainSuperInitList decode that cached string without querying the package manager, so they
 * only return data after getCategoryItems has run for the same region key.
 * findSourceBeanByPackage, findSourceBeanByPath and getAllSourceFiles each call getCategoryItems,
 * so each of them rebuilds the list and rewrites the cache.
 */
package com.velvatra.superappsource.helper

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Environment
import android.os.oplusdevicepolicy.OplusDevicepolicyManager
import android.text.TextUtils
import android.util.SparseArray
import app.compat.ApiSelector
import app.compat.FeatureCompat
import app.compat.PropertyCompat
import app.helper.CategoryHelper
import app.helper.VolumeEnvironment
import category.MainCategoryItem
import cloud.CloudDriveNotifier
import cloudconfig.CloudConfigApi
import com.velvatra.common.DrawableResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.BlacklistParser
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.GsonUtil
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.PCConnectAction
import com.velvatra.common.utils.PackageUtils
import com.velvatra.common.utils.PreferenceUtils
import com.velvatra.common.utils.ShortCutUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.StorageUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import storage2.StoragePaths
import java.io.File
import java.util.Locale

object SuperAppHelper {
    /**
     * One decoded cache entry: resourceId is the drawable chosen from the stored flag, and appName
     * is either the text stored after ':' or a localized fallback string.
     */
    data class AppItem(val resourceId: Int, val appName: String)

    /**
     * SharedPreferences name of the cached SuperApp install state.
     */
    private const val PREF_INSTALL_CACHE = "app_install_state_cache"

    /**
     * Relative folders that become a category's fileList and are resolved against a storage root.
     * Each entry ends with '/', so the contains check in isNotQQAndWeChatFile only matches whole
     * folder names.
     */
    private val messengerDirs = arrayOf(
        "Pictures/Messenger/",
        "Movies/Messenger/"
    )
    private val lineDirs = arrayOf(
        "Pictures/LINE/",
        "Pictures/LINE_MOVIE/"
    )
    private val zaloDirs = arrayOf(
        "zalo/picture/",
        "zalo/video/download/",
        "zalo/paint/",
        "zalo/audio/",
        "Zalo/downloads/",
        "Downloads/zalo/",
        "Download/Zalo/",
        "Pictures/Zalo/",
        "Movies/Zalo/"
    )
    private val remotePcDirs = arrayOf(
        "Download/Remote PC Control/"
    )
    private val whatsAppDirs = arrayOf(
        "WhatsApp/Media/WhatsApp Images/",
        "WhatsApp/Media/WhatsApp Video/",
        "WhatsApp/Media/WhatsApp Documents/",
        "WhatsApp/Media/WhatsApp Audio/",
        "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Images/",
        "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Video/",
        "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Documents/",
        "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Audio/"
    )
    private val wechatDirs = arrayOf(
        "Tencent/MicroMsg/WeiXin/",
        "Tencent/MicroMsg/Download/",
        "Tencent/MicroMsg/WeChat/",
        "Pictures/Weixin/",
        "Pictures/Wechat/",
        "Android/data/com.tencent.mm/MicroMsg/Download/",
        "Download/WeiXin/"
    )

    private val qqDirs = arrayOf(
        "Tencent/QQfile_recv/",
        "Tencent/QQ_Images/",
        "Android/data/com.tencent.mobileqq/Tencent/QQfile_recv/",
        "Pictures/QQ/",
        "Download/QQ/",
    )

    private val imoDirs = arrayOf(
        "IMO/IMO images/",
        "IMO/IMO audio/",
        "IMO/IMO documents/",
        "IMO/IMO apps/",
        "DCIM/imo/",
        "IMO/IMO archives/",
    )

    private val telegramPlusDirs = arrayOf(
        "Telegram/Telegram Audio/",
        "Telegram/Telegram Documents/",
        "Telegram/Telegram Video/",
        "Telegram/Telegram Images/",
        "Telegram/Telegram Themes/",
        "Pictures/Telegram/",
        "Music/Telegram/",
    )

    private val telegramDirs = arrayOf(
        "Telegram/Telegram Audio/",
        "Telegram/Telegram Documents/",
        "Telegram/Telegram Images/",
        "Telegram/Telegram Video/",
        "Movies/Telegram/",
        "Pictures/Telegram/",
        "Download/Telegram/",
        "Music/Telegram/",
    )

    /**
     * Holds a single entry, and that entry is a prefix of several entries in other arrays, so a
     * prefix lookup on "Download" can match more than one category.
     */
    private val downloadDirs = arrayOf(
        "Download/",
    )

    /**
     * addShareCategory picks one of this array or the two brand arrays below by comparing the
     * build brand, and uses the chosen array as the share item's fileList.
     */
    private val oppoShareDirs = arrayOf(
        "OPPO Share/",
        "Documents/OPPO Share/",
        "Movies/OPPO Share/",
        "Music/OPPO Share/",
        "Pictures/OPPO Share/",
        "Download/OPPO Share/"
    )

    private val realmeShareDirs = arrayOf(
        "Realme Share/",
        "Documents/Realme Share/",
        "Movies/Realme Share/",
        "Music/Realme Share/",
        "Pictures/Realme Share/",
        "Download/Realme Share/"
    )

    private val oneplusShareDirs = arrayOf(
        "OnePlusShare/",
        "OnePlus Share/",
        "Documents/OnePlus Share/",
        "Movies/OnePlus Share/",
        "Music/OnePlus Share/",
        "Pictures/OnePlus Share/",
        "Download/OnePlus Share/"
    )

    private val bluetoothDirs = arrayOf(
        "bluetooth/",
        "Download/Bluetooth/"
    )

    /**
     * Index-aligned with superAppPackages: iconMap pairs element i of each array. Both arrays must
     * keep the same order. If this array were shorter, building iconMap would throw on first
     * access.
     */
    private val superAppIcons = arrayOf(
        DrawableResIds.file_facebook_icon,
        DrawableResIds.file_whatsapp_icon,
        DrawableResIds.file_bbm_icon,
        DrawableResIds.file_zalo_icon,
        DrawableResIds.file_line_icon,
        DrawableResIds.main_category_qq,
        DrawableResIds.main_category_wechat,
        DrawableResIds.file_telegram_icon,
        DrawableResIds.file_imo_icon,
        DrawableResIds.file_messager_plus_icon,
    )

    /**
     * Both arrays hold ten entries. Position i here pairs with position i in superAppIcons, and
     * only packages listed here get a bundled icon in addMainCategoryItem.
     */
    private val superAppPackages = arrayOf(
        "com.facebook.orca",
        "com.whatsapp",
        "com.bbm",
        "com.zing.zalo",
        "jp.naver.line.android",
        "com.tencent.mobileqq",
        "com.tencent.mm",
        "org.telegram.messenger",
        "com.imo.android.imoim",
        "org.telegram.plus",
    )

    /**
     * Taken from StoragePaths and used unchanged as the owork category's fileList.
     */
    private val oworkDirs = StoragePaths.downloadDirs

    /**
     * Used as both packageName and activityName of the remote PC item, so findSourceBeanByPackage
     * matches it through either field.
     */
    private var REMOTE_PC_PACKAGE = "com.oplus.remote.pc.control"

    /**
     * Overwritten by getCategoryItems with the region it resolved. The methods that take a region
     * parameter or declare a local region shadow this field.
     */
    private var region = "CN"

    /**
     * One entry for the install cache. appName is set only by addMainCategoryItem;
     * saveInstallCacheState writes it after a ':' so the label can be shown later without the
     * package manager.
     */
    data class SaveInitItem(
        val packageName: String,
        val appName: String? = null
    )

    /**
     * Built on first access by walking superAppPackages by index. addMainCategoryItem uses a hit
     * here to show a bundled drawable instead of loading the app's own icon.
     */
    private val iconMap: HashMap<String, Int> by lazy {
        HashMap<String, Int>().apply {
            val count = superAppPackages.size
            for (i in 0 until count) {
                put(superAppPackages[i], superAppIcons[i])
            }
        }
    }

    /**
     * Resolved once from the application context on first access. Every later getStorageRoot call
     * returns that same string for the life of the process.
     */
    private val internalStorageRoot: String by lazy {
        VolumeEnvironment.getInternalSdPath(MyApplication.appContext)
    }

    /**
     * Evaluated on the first isSolleToDisabled call, so the device-policy value is read once and
     * then cached.
     */
    private val solleToDisabled: Boolean by lazy { isSolleToDisabledByCustomize() }

    /**
     * initializing install state cached SharedPreferences
     */
    fun openInstallCachePrefs(context: Context) {
        // The returned preferences object is discarded. The call only asks the platform to open
        // the named file in private mode.
        context.getSharedPreferences(PREF_INSTALL_CACHE, Context.MODE_PRIVATE)
    }

    /**
     * Each item is written as its flag, or as flag:appName when a name is known, always followed
     * by a comma. The string is stored under the region as key, so each region keeps its own
     * cache. Example: an item with flag 7 and name A, then an item with flag 2 and no name, gives
     * "7:A,2,". A null flag is written as the text "null", which getInitAppList later skips as an
     * unknown index. On an exception the previous stored value stays.
     */
    private fun saveInstallCacheState(context: Context?, list: ArrayList<SaveInitItem>, region: String) {
        if (context == null) {
            FileManagerLog.w("SuperAppHelper", "saveInstallCacheState invalid paramters")
            return
        }
        try {
            val sb = StringBuilder()
            for (item in list) {
                val flag = getAppFlag(context, item.packageName)
                sb.append(if (item.appName == null) "$flag" else flag + ":" + item.appName)
                sb.append(",")
            }
            FileManagerLog.d("SuperAppHelper", "saveInstallCacheState flagList: " + sb)
            PreferenceUtils.putValue(PREF_INSTALL_CACHE, region, sb.toString())
        } catch (e: Exception) {
            FileManagerLog.w("SuperAppHelper", "saveInstallCacheState error: " + e)
        }
    }

    /**
     * Flattens every category's fileList into one list using BlacklistParser.toList. A null
     * context yields an empty list, not null. The list comes from getCategoryItems, so this call
     * also rewrites the install cache.
     */
    fun getAllSourceFiles(context: Context?): ArrayList<String>? {
        val paths = ArrayList<String>()
        if (context == null) {
            return paths
        }
        val source = getCategoryItems(MyApplication.appContext)
        if (source.isNotEmpty()) {
            source.forEach {
                paths.addAll(BlacklistParser.toList(it.fileList))
            }
        }
        return paths
    }
    /**
     * Returns a fixed relative folder for either of the two matched package names, and an empty
     * string for any other package.
     */
    fun getQqWechatDir(packageName: String): String {
        return if (packageName == "com.tencent.mobileqq") {
            "Tencent/QQfile_recv"
        } else if (packageName == "com.tencent.mm") {
            "MicroMsg"
        } else {
            ""
        }
    }
    /**
     * Returns the shared map itself, not a copy, so a caller that changes it also changes the icon
     * decisions in addMainCategoryItem.
     */
    fun getPackageIconMap(): HashMap<String, Int> {
        return iconMap
    }
    /**
     * Find the SuperApp's MainCategoryItem from the [pkgName]
     */
    fun findSourceBeanByPackage(context: Context, pkgName: String?): MainCategoryItem? {
        // A null or empty name returns null before the list is rebuilt. Items with an activityName
        // are matched on that field and all others on packageName. System items set both fields to
        // the same value, so either lookup finds them. The first match in list order wins.
        if (pkgName.isNullOrEmpty()) {
            return null
        }
        val sources = getCategoryItems(context)
        val sbean = sources.firstOrNull { item ->
            if (item.activityName != null) {
                item.activityName.equals(pkgName)
            } else {
                item.packageName.equals(pkgName)
            }
        }
        FileManagerLog.d("SuperAppHelper", "find source bean from pkgName $pkgName result:$sbean")
        return sbean
    }

    /**
     * Find the SuperApp's MainCategoryItem whose paths start with [path].
     */
    fun findSourceBeanByPath(context: Context, path: String?): MainCategoryItem? {
        if (path.isNullOrEmpty()) {
            return null
        }
        val sources = getCategoryItems(context)
        // An item matches when any of its relative folders begins with path. The argument
        // therefore has to be in the same relative form as the fileList entries, not an absolute
        // path. Example: "Download" matches the download item's "Download/", but an earlier app
        // item whose list starts with "Download/..." wins, because app items come first.
        val sbean = sources.firstOrNull { item ->
            item.fileList.any {
                it.startsWith(path)
            }
        }
        FileManagerLog.d("SuperAppHelper", "find source bean from path $path result:$sbean")
        return sbean
    }

    /**
     * Maps a SuperApp package name to the flag stored in the install state cache.
     */
    fun getAppFlag(context: Context?, packageName: String?): String? {
        // Flags are one-digit strings that getInitAppList decodes back into an icon and a fallback
        // name. Any package not listed in the when block gets null, as do a null context and an
        // empty name.
        if (context == null || TextUtils.isEmpty(packageName)) {
            FileManagerLog.w("SuperAppHelper", "getAppFlag invalidate parameters")
            return null
        }
        val flag: String? = when (packageName) {
            "com.facebook.orca" -> "1"
            "com.whatsapp" -> "2"
            "com.bbm" -> "3"
            "com.zing.zalo" -> "4"
            "jp.naver.line.android" -> "5"
            "com.tencent.mobileqq" -> "6"
            "com.tencent.mm" -> "7"
            "com.imo.android.imoim" -> "8"
            "org.telegram.plus" -> "9"
            else -> null
        }
        FileManagerLog.d("SuperAppHelper", "getAppFlag flag : $flag")
        return flag
    }

    /**
     * Get internal root path.
     *
     * @return  internal root path.
     */
    fun getStorageRoot(): String {
        return internalStorageRoot
    }

    /**
     * Returns the initial app list from the cached install state of the current region.
     */
    @Synchronized
    fun getInitAppList(context: Context?): MutableList<AppItem>? {
        // Returns null, not an empty list, when there is no context or no cached string.
        if (context == null) {
            FileManagerLog.d("SuperAppHelper", "getInitAppList context is null")
            return null
        }
        // Resolves the region the same way getCategoryItems does, so the key read here matches the
        // key saveInstallCacheState wrote.
        var region = PropertyCompat.getSystemRegion()
        if (!FeatureCompat.isLargeScreenOs()) {
            region = "CN"
        }
        val appCache = PreferenceUtils.getString(PREF_INSTALL_CACHE, region, null)
        FileManagerLog.d("SuperAppHelper", "getInitAppList appCache: $appCache region: $region")
        if (TextUtils.isEmpty(appCache)) {
            FileManagerLog.e("SuperAppHelper", "getInitAppList appCache = null")
            return null
        }
        // The trailing comma leaves an empty last element, and the isEmpty check skips it.
        // Example: "7:A,2," splits to "7:A", "2" and "".
        val appFlags = appCache!!.split(Regex(",")).toTypedArray()
        val retList: MutableList<AppItem> = ArrayList()
        for (appFlag in appFlags) {
            if (TextUtils.isEmpty(appFlag)) {
                continue
            }
            // Splitting a non-empty string always yields at least one element. result[0] is the
            // flag and result[1], when present, the stored name. A name that itself contains ':'
            // keeps only its first part, e.g. "5:X:Y" shows "X".
            val result = appFlag.split(":").toTypedArray()
            if (result.isEmpty()) {
                continue
            }
            val packagIndex = result[0]
            var packagName: String
            // Each flag maps to the same drawable that superAppIcons pairs with that package in
            // getAppFlag. Without a stored name, the localized string is used. Unknown values such
            // as "null" add nothing.
            when (packagIndex) {
                "1" -> {
                    if (result.size > 1) {
                        packagName = result[1]
                    } else {
                        packagName = context.getString(StringRes.facebook)
                    }
                    retList.add(AppItem(DrawableResIds.file_facebook_icon, packagName))
                }

                "2" -> {
                    if (result.size > 1) {
                        packagName = result[1]
                    } else {
                        packagName = context.getString(StringRes.whatapp)
                    }
                    retList.add(AppItem(DrawableResIds.file_whatsapp_icon, packagName))
                }

                "3" -> {
                    if (result.size > 1) {
                        packagName = result[1]
                    } else {
                        packagName = context.getString(StringRes.bbm)
                    }
                    retList.add(AppItem(DrawableResIds.file_bbm_icon, packagName))
                }

                "4" -> {
                    if (result.size > 1) {
                        packagName = result[1]
                    } else {
                        packagName = context.getString(StringRes.zalo)
                    }
                    retList.add(AppItem(DrawableResIds.file_zalo_icon, packagName))
                }

                "5" -> {
                    if (result.size > 1) {
                        packagName = result[1]
                    } else {
                        packagName = context.getString(StringRes.line)
                    }
                    retList.add(AppItem(DrawableResIds.file_line_icon, packagName))
                }

                "6" -> {
                    if (result.size > 1) {
                        packagName = result[1]
                    } else {
                        packagName = context.getString(StringRes.string_qq)
                    }
                    retList.add(AppItem(DrawableResIds.main_category_qq, packagName))
                }

                "7" -> {
                    if (result.size > 1) {
                        packagName = result[1]
                    } else {
                        packagName = context.getString(StringRes.string_wechat)
                    }
                    retList.add(AppItem(DrawableResIds.main_category_wechat, packagName))
                }
                "8" -> {
                    if (result.size > 1) {
                        packagName = result[1]
                    } else {
                        packagName = context.getString(StringRes.imo)
                    }
                    retList.add(AppItem(DrawableResIds.file_imo_icon, packagName))
                }

                "9" -> {
                    if (result.size > 1) {
                        packagName = result[1]
                    } else {
                        packagName = context.getString(StringRes.messenger_plus)
                    }
                    retList.add(AppItem(DrawableResIds.file_messager_plus_icon, packagName))
                }

                else -> {}
            }
        }
        return retList
    }

    /**
     * Builds the main category list from the cached install state plus the system categories.
     */
    fun getMainSuperInitList(): ArrayList<MainCategoryItem>? {
        // Builds a quick list from the cache alone. packageName is set to the display name, both
        // numeric fields are -1L instead of the 0L used elsewhere, and no fileList is assigned.
        // System categories are then appended. Returns null when the cache is missing or decodes
        // to no items.
        val appList = getInitAppList(MyApplication.appContext)
        if (!appList.isNullOrEmpty()) {
            val categoryItemList = ArrayList<MainCategoryItem>()
            for (appItem in appList) {
                val mainCategoryItem = MainCategoryItem(512, appItem.appName, appItem.resourceId, -1L, -1L, null, 0)
                mainCategoryItem.packageName = appItem.appName
                categoryItemList.add(mainCategoryItem)
            }
            addSystemCategories(MyApplication.appContext, categoryItemList)
            FileManagerLog.d("SuperAppHelper", "getMainSuperInitList appList: " + categoryItemList.size)
            return categoryItemList
        }
        return null
    }

    /**
     * Adds at most two installed apps, chosen by region. The non-large-screen branch is tested
     * first, so on those devices the region is not consulted. Region comparisons ignore case: for
     * example, "vn" on large-screen OS takes the VN branch, and any region not listed takes the
     * final branch.
     */
    private fun addDefaultItems(
        region: String,
        categoryItem: MutableList<MainCategoryItem>,
        appList: ArrayList<SaveInitItem>,
        context: Context
    ) {
        FileManagerLog.i("SuperAppHelper", "addDefaultItems= $region")
        if (!FeatureCompat.isLargeScreenOs()) {
            addOneApkInfo(
                categoryItem, appList, context, "com.tencent.mm",
                DrawableResIds.main_category_wechat, StringRes.string_wechat, wechatDirs
            )
            addOneApkInfo(
                categoryItem, appList, context, "com.tencent.mobileqq",
                DrawableResIds.main_category_qq, StringRes.string_qq, qqDirs
            )
        } else if (region.equals("ID", true)) {
            //indonesian
            addOneApkInfo(
                categoryItem,
                appList,
                context,
                "com.facebook.orca",
                DrawableResIds.file_facebook_icon,
                StringRes.facebook,
                messengerDirs
            )
            addOneApkInfo(
                categoryItem,
                appList,
                context,
                "com.whatsapp",
                DrawableResIds.file_whatsapp_icon,
                StringRes.whatapp,
                whatsAppDirs
            )
        } else if (region.equals("VN", true)) {
            //Vietnam
            addOneApkInfo(
                categoryItem, appList, context, "com.zing.zalo",
                DrawableResIds.file_zalo_icon, StringRes.zalo, zaloDirs
            )
            addOneApkInfo(
                categoryItem, appList, context, "com.facebook.orca",
                DrawableResIds.file_facebook_icon, StringRes.facebook, messengerDirs
            )
        } else if (region.equals("TH", true) || region.equals("TW", true)) {
            //Thailand, Taiwan
            addOneApkInfo(
                categoryItem, appList, context, "jp.naver.line.android",
                DrawableResIds.file_line_icon, StringRes.line, lineDirs
            )
            addOneApkInfo(
                categoryItem, appList, context, "com.facebook.orca",
                DrawableResIds.file_facebook_icon, StringRes.facebook, messengerDirs
            )

        } else if (region.equals("UZ", true)) {
            //Uzbekistan
            addOneApkInfo(
                categoryItem, appList, context, "com.imo.android.imoim",
                DrawableResIds.file_imo_icon, StringRes.imo, imoDirs
            )
            addOneApkInfo(
                categoryItem, appList, context, "org.telegram.plus",
                DrawableResIds.file_messager_plus_icon, StringRes.messenger_plus, telegramPlusDirs
            )
        } else if (region.equals("ZA", true) ||
            region.equals("MD", true) ||
            region.equals("RU", true)  // russian
        ) {
            addOneApkInfo(
                categoryItem, appList, context, "org.telegram.messenger",
                DrawableResIds.file_telegram_icon, StringRes.telegram, telegramDirs
            )
            addOneApkInfo(
                categoryItem, appList, context, "com.whatsapp",
                DrawableResIds.file_whatsapp_icon, StringRes.whatapp, whatsAppDirs
            )
        } else {
            addOneApkInfo(
                categoryItem,
                appList,
                context,
                "com.facebook.orca",
                DrawableResIds.file_facebook_icon,
                StringRes.facebook,
                messengerDirs
            )
            addOneApkInfo(
                categoryItem,
                appList,
                context,
                "com.whatsapp",
                DrawableResIds.file_whatsapp_icon,
                StringRes.whatapp,
                whatsAppDirs
            )
        }
    }

    private fun addOneApkInfo(
        list: MutableList<MainCategoryItem>,
        appList: ArrayList<SaveInitItem>,
        context: Context,
        packageName: String,
        resId: Int, appName: Int, paths: Array<String>
    ): Boolean  {
        // Only an installed package produces a category item and a nameless SaveInitItem. Because
        // no name is stored, getInitAppList later shows the localized fallback name for these
        // entries.
        val installed = PackageUtils.isPackageInstalled(context, packageName)
        FileManagerLog.d("SuperAppHelper", "addOneApkInfo $packageName installed $installed")
        if (installed) {
            list.add(
                MainCategoryItem(
                    512,
                    context.getString(appName),
                    resId,
                    0L,
                    0L,
                    null,
                    0
                ).apply {
                    this.packageName = packageName
                    this.fileList = paths
                }
            )
            appList.add(SaveInitItem(packageName))
        }
        return installed
    }

    /**
     * Appends in a fixed order: download, share (conditional), remote PC, bluetooth, PC connect
     * (conditional) and owork (conditional). Each sets a nonzero summaryResId, and the app items
     * numbered from 2097152 in getCategoryItems stay clear of these values.
     */
    private fun addSystemCategories(context: Context, categoryItem: MutableList<MainCategoryItem>) {
        categoryItem.add(
            MainCategoryItem(
                64,
                context.getString(StringRes.download),
                DrawableResIds.main_category_download,
                0L,
                0L,
                null,
                0
            ).apply {
                this.packageName = "com.oplus.download"
                this.activityName = "com.oplus.download"
                this.level = StringRes.download
                this.fileList = downloadDirs
                this.summaryResId = 32
            }
        )
        addShareCategory(context, categoryItem)
        addRemotePcControl(context, categoryItem)
        categoryItem.add(
            MainCategoryItem(
                256,
                context.getString(StringRes.bluetooth),
                DrawableResIds.main_category_bluetooth,
                0L,
                0L,
                null,
                0
            ).apply {
                this.packageName = "com.oplus.blue.tooth"
                this.activityName = "com.oplus.blue.tooth"
                this.level = StringRes.bluetooth
                this.fileList = bluetoothDirs
                this.summaryResId = 128
            }
        )
        // Added only while a PC-connect selection is active. Its fileList is the selected paths,
        // and every rebuild that includes it also records a statistics event.
        if (PCConnectAction.isSelectMode() && PCConnectAction.hasSelection()) {
            categoryItem.add(
                MainCategoryItem(
                    1005,
                    context.getString(StringRes.hey_pc_name),
                    DrawableResIds.pc_connect_icon,
                    0L,
                    0L,
                    null,
                    0
                ).apply {
                    this.packageName = "com.oplus.pcconnect"
                    this.activityName = "com.oplus.pcconnect"
                    this.level = StringRes.hey_pc_name
                    this.summaryResId = 256
                    this.fileList = PCConnectAction.getSelectedPaths()
                }
            )
            StatisticsUtils.statisticsCommonEvent(context, "pc_connect")
        }

        val oworkTitle = StorageUtils.getOworkSpaceTitle(2)
        // The title is computed before this check but is used only when owork is available.
        if (OworkConditions.isOworkAvailable(context)) {
            categoryItem.add(
                MainCategoryItem(
                    2050,
                    oworkTitle,
                    DrawableResIds.main_category_owork,
                    0L,
                    0L,
                    null,
                    0
                ).apply {
                    this.packageName = "com.oplus.owork"
                    this.activityName = "com.oplus.owork"
                    this.level = StorageUtils.getOworkSpaceResId(2)
                    this.summaryResId = 1024
                    this.fileList = oworkDirs
                }
            )
        }
    }

    /**
     * Adds the share category of the current brand; on export builds only when
     * one of its folders holds a file.
     */
    @JvmStatic
    fun addShareCategory(context: Context, mainCategoryItemList: MutableList<MainCategoryItem>) {
        // The brand is compared exactly, so any other brand string, including a different case,
        // falls to the default share folders and package.
        val brand = MyApplication.getBuildBrand()
        val shareDirs: Array<String>
        val shareTitleResId: Int
        val sharePackage: String
        if (brand == "oneplus") {
            shareDirs = oneplusShareDirs
            shareTitleResId = StringRes.oneplus_share
            sharePackage = "com.oplus.oneplus.share"
        } else if (brand == "realme") {
            shareDirs = realmeShareDirs
            shareTitleResId = StringRes.realme_share
            sharePackage = "com.oplus.realme.share"
        } else {
            shareDirs = oppoShareDirs
            shareTitleResId = StringRes.oppo_share
            sharePackage = "com.oplus.oppo.share"
        }
        val shareItem = MainCategoryItem(
            1004,
            context.getString(shareTitleResId),
            DrawableResIds.main_category_share,
            0L,
            0L,
            null,
            0
        ).apply {
            this.packageName = sharePackage
            this.activityName = sharePackage
            this.level = shareTitleResId
            this.fileList = shareDirs
            this.summaryResId = 64
        }
        // Off large-screen OS the item is added without scanning, unless the customization flag
        // disables it; in that case nothing is added. On large-screen OS it is added only when the
        // scan finds a file within the time limit.
        if (!FeatureCompat.isLargeScreenOs() && !isSolleToDisabled()) {
            mainCategoryItemList.add(shareItem)
        } else if (FeatureCompat.isLargeScreenOs()) {
            var hasFile = false
            // Blocks the calling thread. The 1000 ms limit makes a timeout stop waiting for the scan
            // and leave hasFile false.
            runBlocking {
                try {
                    // scanning the folders must not block the caller for long
                    withTimeout(1000L) {
                        // The async job belongs to its own IO scope and is not a child of
                        // runBlocking. When the timeout fires, only the wait is cancelled and the
                        // folder walk runs on until it finishes. The walk stops at the first
                        // folder that holds a file.
                        hasFile = CoroutineScope(Dispatchers.IO).async {
                            var found = false
                            for (dir in shareDirs) {
                                if (hasFileInDir(File(Environment.getExternalStorageDirectory(), dir))) {
                                    found = true
                                    break
                                }
                            }
                            found
                        }.await()
                    }
                } catch (e: TimeoutCancellationException) {
                    FileManagerLog.d("SuperAppHelper", "check hasFileInDir timeout")
                }
            }
            if (hasFile) {
                mainCategoryItemList.add(shareItem)
            }
        }
    }

    /**
     * Get the categories including cell phone category,
     * remote pc control, and other.
     */
    @JvmStatic
    @Synchronized
    fun getCategoryItems(context: Context): MutableList<MainCategoryItem> {
        // Off large-screen OS the region is always "CN", so the JSON-config branch below is taken.
        val region = if (FeatureCompat.isLargeScreenOs()) {
            PropertyCompat.getSystemRegion()
        } else {
            "CN"
        }

        this.region = region
        FileManagerLog.i("SuperAppHelper", "getCategoryItems region= $region")

        val categoryItemList = ArrayList<MainCategoryItem>()
        val flagList = ArrayList<SaveInitItem>()

        // The CN path notifies cloud config first, then reads a JSON list of package and path
        // entries from local preferences. Each entry is added with checkFileFlag true, so an app
        // appears only if one of its folders exists on storage. A null list or an empty list falls
        // back to addDefaultItems.
        if (region.equals("CN", true)) {
            val cloudConfigApi = Injector.injectFactory<CloudConfigApi>()
            CloudDriveNotifier.notifyCloudConfig(cloudConfigApi)

            FileManagerLog.i("SuperAppHelper", "getCategoryItems cn cloudConfigCategoryList is empty")
            val localConfigApi = PreferenceUtils.getString("cn_category_app_list", "category_app_list")
            val configCategoryList = localConfigApi?.let {
                GsonUtil.toListSafe(
                    it,
                    CategoryAppBean::class.java
                )
            }
            FileManagerLog.i("SuperAppHelper", "getCategoryItems cn configCategoryList size is "
                    + configCategoryList?.size)

            if (configCategoryList != null) {
                val listSize = configCategoryList.size

                if (listSize > 0) {
                    for (index in 0 until listSize) {
                        addMainCategoryItem(context,
                            configCategoryList[index].mPackageName,
                            configCategoryList[index].mPaths,
                            true,
                            categoryItemList, flagList)
                    }
                } else {
                    addDefaultItems(region, categoryItemList, flagList, context)
                }
            } else {
                FileManagerLog.d("SuperAppHelper", "cloudConfigApi configCategoryList is null")
                addDefaultItems(region, categoryItemList, flagList, context)
            }
        } else {
            // Other regions read a '#'-separated package string stored under the region key,
            // falling back to the "ALL" key. Example: "a.b#c.d" leads to two addMainCategoryItem
            // calls, each of which looks up that package's own paths. With checkFileFlag false, no
            // folder has to exist.
            val packageNames = PreferenceUtils.getString(
                "filemanager_category_view_app_config",
                region
            )
            var packageName: String? = packageNames
            if (TextUtils.isEmpty(packageNames)) {
                val globalPackageNames =  PreferenceUtils.getString(
                    "filemanager_category_view_app_config",
                    "ALL"
                )
                packageName = globalPackageNames
            }
            FileManagerLog.d("SuperAppHelper", "getCategoryItems: $region + package=$packageName")

            if (!TextUtils.isEmpty(packageName)) {
                val packagenameList = packageName!!.split(Regex("#")).toTypedArray()
                val packageNum = packagenameList.size
                FileManagerLog.i("SuperAppHelper",
                    "getCategoryItems packagenameList size= $packageNum ${packagenameList.getOrNull(1)}")

               for (index in 0 until packageNum) {
                    val name = packagenameList[index]
                    addMainCategoryItem(context, name, null, false, categoryItemList, flagList)
                }
            } else {
                addDefaultItems(region, categoryItemList, flagList, context)
            }
        }
        // Numbers only the app items, since system categories are appended afterwards. Any item
        // still at 0 gets 2097152 plus its position, e.g. the third item gets 2097154.
        for ((index, item) in categoryItemList.withIndex()) {
            if (item.summaryResId == 0) {
                item.summaryResId = 2097152 + index
            }
        }
        // The cache is saved after the list is complete. flagList still holds only app entries,
        // because addSystemCategories does not touch it.
        addSystemCategories(context, categoryItemList)
        saveInstallCacheState(context, flagList, region)
        return categoryItemList
    }

    /**
     * Returns the lazily cached customization value, which is read from device policy once per
     * process.
     */
    @JvmStatic
    fun isSolleToDisabled(): Boolean {
        return solleToDisabled
    }

    /**
     * Returns true when [dir] or one of its subfolders contains a file.
     */
    @JvmStatic
    fun hasFileInDir(dir: File): Boolean {
        // Walks the tree depth first and returns true at the first non-directory entry. Folders
        // that contain only empty subfolders give false, as do a missing path, a plain file, and a
        // null or empty listing.
        if (!dir.exists()) {
            return false
        }
        if (!dir.isDirectory) {
            return false
        }
        val files = JavaFileHelper.listFiles2(dir)
        if (!files.isNullOrEmpty()) {
            for (file in files) {
                if (file.isDirectory) {
                    if (hasFileInDir(file)) {
                        return true
                    }
                    continue
                }
                if (file.exists()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Checks whether the file [item] can be accessed for the given [categoryType].
     */
    fun checkFileAccess(
        context: Context,
        categoryType: Int,
        item: String?,
        extraPaths: String?,
        ignoredItemTypesCache: SparseArray<String>?,
        cloudConfigCategoryList: List<MainCategoryItem>?
    ): Boolean {
        // Type 1 returns the ignored-path check directly. Type 3 returns false when that check
        // fails; otherwise it returns true only if the path lies outside every app folder in
        // cloudConfigCategoryList. A null list is treated as empty, which gives true. Any other
        // type gives false.
        var result = false
        when (categoryType) {
            3 -> {
                if (!CategoryHelper.isIgnoredPathWithType(item, extraPaths, ignoredItemTypesCache)) {
                    return result
                }
                result = isNotQQAndWeChatFile(item, context, cloudConfigCategoryList ?: ArrayList())
            }
            1 -> {
                result = CategoryHelper.isIgnoredPathWithType(item, extraPaths, ignoredItemTypesCache)
            }
        }
        return result
    }

    /**
     * Check the file whether in qq wechatDirs.
     * @param path file path.
     * @param context
     * @param items SuperApp data list.
     */
    fun isNotQQAndWeChatFile(path: String?, context: Context?, items: List<MainCategoryItem>): Boolean {
        // A null path, null context or empty list counts as outside the app folders. Matching is a
        // case-insensitive substring test using the default locale. Example: root
        // "/storage/emulated/0" and folder "Download/" give "/storage/emulated/0/download/", which
        // matches "/storage/emulated/0/Download/a.txt". Items with a null fileList are skipped.
        if (path == null || context == null || items.isEmpty()) {
            return true
        }

        var localPath: String? = path
        for (item in items) {
            val fileList = item.fileList ?: continue
            localPath = localPath!!.lowercase(Locale.getDefault())
            for (extra in fileList) {
                val supperAppPath = (getStorageRoot() + File.separator + extra)
                    .lowercase(Locale.getDefault())
                if (extra != null && localPath.contains(supperAppPath)) {
                    FileManagerLog.v("SuperAppHelper", "isNotQQAndWeChatFile  yes it is  path = $localPath")
                    return false
                }
            }
        }
        return true
    }

    private fun isSolleToDisabledByCustomize(): Boolean {
        // selectByFeatureFlag chooses between the two lambdas. Only the first reads the
        // device-policy boolean, with false as its default; the second always gives false.
        return ApiSelector.selectByFeatureFlag({
            val disabled = OplusDevicepolicyManager.getInstance()
                .getBoolean("customize_set_solleto_disabled", 1, false)
            FileManagerLog.d("SuperAppHelper", "isSolleToDisabledByCustomize $disabled")
            disabled
        }, {
            false
        })
    }

    /**
     * Add the main category item for the given [packageName].
     */
    private fun addMainCategoryItem(context: Context, packageName: String,
                                    extraPathStr: String?,
                                    checkFileFlag: Boolean,
                                    categoryItemList: MutableList<MainCategoryItem>,
                                    flagList: ArrayList<SaveInitItem>
    ) {
        // An uninstalled package returns before anything is added, so it leaves no category item
        // and no cache entry.
        val pm = context.packageManager
        val packageInfo = try {
            context.packageManager
                .getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            FileManagerLog.i("SuperAppHelper", "$packageName is not installed")
            return
        }
        // The label is kept only when loadLabel returns a String. Any other CharSequence type, or
        // a null package info, gives an empty name.
        val appName = packageInfo?.applicationInfo?.loadLabel(pm) as? String ?: ""

        // Paths come from the caller's config entry or, when none is given, from a preference
        // keyed by the package name, separated by '#'.
        val cloudConfigPackage: String? = if (TextUtils.isEmpty(extraPathStr)) {
            PreferenceUtils.getString(
                "filemanager_category_view_app_config", packageName)
        } else {
            extraPathStr
        }
        // A package with no paths gets only a nameless cache entry and no category item.
        if (!TextUtils.isEmpty(cloudConfigPackage)) {
            val extraPaths = cloudConfigPackage!!.split(Regex("#")).toTypedArray()
            val packageNum = extraPaths.size
            var isShowSuperApp = false
            for (index in 0 until packageNum) {
                // Adds the trailing separator that the fixed folder arrays already have, e.g.
                // "Download/Foo" becomes "Download/Foo/".
                if (!extraPaths[index].endsWith(File.separator)) {
                    extraPaths[index] = extraPaths[index] + File.separator
                }
                // Existence is checked only when checkFileFlag is true, and checking stops once
                // one folder exists.
                if (checkFileFlag && !isShowSuperApp) {
                    isShowSuperApp = ShortCutUtils.fileExists(
                        (Environment.getExternalStorageDirectory().path + File.separator
                                + extraPaths[index]))
                }

            }
            FileManagerLog.d("SuperAppHelper", "$packageName: isShowSuperApp = $isShowSuperApp")

            val icon :Drawable?
            val iconId : Int? = getPackageIconMap()[packageName]
            if (iconId != null) {
                icon = null
            } else {
                icon = try {
                    if (CommonUtils.isApiAtLeast24()) {
                        pm.getApplicationIcon(packageName)
                    } else {
                        null
                    }
                } catch (e : Exception) {
                    FileManagerLog.i("SuperAppHelper", "getIcon failed")
                    return
                }
            }
            FileManagerLog.i("SuperAppHelper", "initMainCategoryItems appName = $appName icon i = ${packageName.length}")
            // With checkFileFlag false the item is always shown. With it true, at least one listed
            // folder must exist.
            if (!checkFileFlag || isShowSuperApp) {
                val mainCategoryItem = MainCategoryItem(
                    512,
                    appName,
                    iconId ?: 0,
                    0L,
                    0L,
                    icon,
                    0
                ).apply {
                    this.packageName = packageInfo?.packageName
                    this.fileList = extraPaths
                }
                // Items for the package compared here are prepended to both lists, keeping the
                // list and the cache in the same order. The later summaryResId numbering then
                // gives this item the first number.
                if (mainCategoryItem.packageName == "com.tencent.mm") {
                    categoryItemList.add(0, mainCategoryItem)
                    flagList.add(0, SaveInitItem(mainCategoryItem.packageName, appName))
                } else {
                    categoryItemList.add(mainCategoryItem)
                    flagList.add(SaveInitItem(mainCategoryItem.packageName, appName))
                }
            }

        } else {
            flagList.add(SaveInitItem(packageName))
        }
    }

    /**
     * Always adds the remote PC item. hasFile records whether any of its folders under the
     * internal storage root holds a file. This method scans the internal SD path, whereas
     * addShareCategory scans the external storage directory.
     */
    @JvmStatic
    private fun addRemotePcControl(context: Context, categoryItem: MutableList<MainCategoryItem>) {
        val rootPath = VolumeEnvironment.getInternalSdPath(MyApplication.appContext)
        val hasFileDirs = ArrayList<String>()
        for (dir in remotePcDirs) {
            if (hasFileInDir(File(rootPath, dir))) {
                hasFileDirs.add(dir)
            }
        }
        FileManagerLog.d("SuperAppHelper", "addRemotePcControl hasFile dir count:" + hasFileDirs.size)
        categoryItem.add(
            MainCategoryItem(
                257,
                context.getString(StringRes.remote_computer_file),
                DrawableResIds.remote_mac_file,
                0L,
                0L,
                null,
                0
            ).apply {
                this.packageName = REMOTE_PC_PACKAGE
                this.activityName = REMOTE_PC_PACKAGE
                this.level = StringRes.remote_computer_file
                this.fileList = remotePcDirs
                this.summaryResId = 2049
                this.hasFile = hasFileDirs.isNotEmpty()
            }
        )
    }
}
