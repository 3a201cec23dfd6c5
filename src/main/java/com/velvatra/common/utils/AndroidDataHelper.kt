package com.velvatra.common.utils

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import app.compat.FeatureCompat
import app.filelist.FileItem2
import app.helper.VolumeEnvironment
import com.velvatra.common.ColorRes
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.FileDisplayHelper
import java.io.File
import java.util.Locale
import app.fileinfo.DestPathHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import com.coui.appcompat.clickablespan.COUIClickableSpan

object AndroidDataHelper {

    /**
     * Whether the Android/data feature entry is enabled.
     */
    var enabledFlag: Boolean = true

    var supportAccessFlag: Boolean = false

    var initializedFlag: Boolean = true

    /**
     * Loaded once and never refreshed. If access was off or the permission missing on first use,
     * the map stays empty for the process.
     */
    private val appLabelsLazy = lazy {
        loadInstalledAppLabels()
    }
    /**
     * Evaluated once. Later changes to the directory contents are not rechecked.
     */
    private val permissionLazy = lazy {
        checkAndroidDataSupport()
    }

    /**
     * Read when the object initializes, so MyApplication.getAppContext() must already be usable on
     * first access.
     */
    @JvmField
    val externalStorageRoot: String = VolumeEnvironment.getInternalSdPath(MyApplication.getAppContext())

    /**
     * This spelling has a zero-width space (U+200B) before "data". Listing and search use it,
     * while the checks below accept both spellings.
     */
    val androidDataPathZws: String = "$externalStorageRoot/Android/\u200bdata"

    val androidDataPath: String = "$externalStorageRoot/Android/data"

    private var androidDataAccessPref: Boolean? = null

    val cachedAppLabels: HashMap<String, String>
        get() = appLabelsLazy.value

    /**
     * Check whether the user's OS supports Android/data directory query.
     */
    fun hasAndroidDataPermission(): Boolean = permissionLazy.value

    /**
     * Check whether the Android/data directory feature is turned on (this is the user's preference), the default fallback is true.
     */
    fun isAndroidDataAccessEnabled(): Boolean {
        // The stored preference is read once and cached. The default true applies when nothing was
        // stored.
        if (androidDataAccessPref == null) {
            androidDataAccessPref = PreferenceUtils.getBoolean(key = "pref_android_data_access", defaultValue = true)
        }
        // && short-circuits, so the support check runs only when the preference and enabledFlag
        // both allow it.
        return androidDataAccessPref == true && enabledFlag && hasAndroidDataPermission()
    }

    /**
     * Check whether the path contains `Android/data` directory files.
     * - true means that there are `Android/data` directory files in the list
     * - false means there is no `Android/data` directory file in the list
     */
    @JvmStatic
    fun containsAndroidDataPath(list: List<FileItem2>?): Boolean {
        if (!isAndroidDataAccessEnabled()) return false
        if (list.isNullOrEmpty()) return false
        // Either spelling counts. The comparison here is case-sensitive, unlike
        // startsWithAndroidData.
        return list.any { item ->
            item.path?.startsWith(androidDataPathZws) == true ||
                    item.path?.startsWith(androidDataPath) == true
        }
    }

    /**
     * Traverse the subdirectories under the Android/data directory and match whether the folder names or corresponding application names meet the search results.
     */
    @JvmStatic
    fun searchAndroidDataMainDirectory(key: String): ArrayList<FileItem2>? {
        if (!isAndroidDataAccessEnabled()) return null
        // list() returns null when the directory is missing or unreadable. The result is then an
        // empty list, not null.
        val f = File(androidDataPathZws).list()
        val list = ArrayList<FileItem2>()
        val labels = cachedAppLabels
        if (labels != null && f != null) {
            f.forEach { fileName ->
                val label = labels[fileName]
                // A folder matches by its installed app label or by its own name, ignoring case.
                // Folders without a known label can still match by name.
                if ((label?.contains(key, true) == true || fileName.contains(key, true)) &&
                        FileDisplayHelper.shouldShow(fileName)
                ) {
                    FileManagerLog.debugWithTag("AndroidDataHelper", "searchAndroidDataMainDirectory find $label")
                    // Results use the zero-width-space path, with the bare folder name as display
                    // name.
                    list.add(DestPathHolder("$androidDataPathZws${File.separator}$fileName").apply {
                        displayName = fileName
                    })
                }
            }
        }
        return list
    }

    /**
     * Null clears the cache, so the next isAndroidDataAccessEnabled call reads the stored
     * preference again.
     */
    fun setAndroidDataAccessPref(enabled: Boolean?) {
        androidDataAccessPref = enabled
    }

    /**
     * Builds a text in which the target string is clickable.
     * click action is called externally.
     *
     * @param targetStringRes Target result string, such as: "View android/data" or "Enter android/data"
     * @param fullStringRes String such as "No results found, view %s directory." or "No results found, enter %s directory."
     * @param listener View.OnClickListener
     * @return CharSequence
     */
    @JvmStatic
    fun buildClickableText(context: Context, fullStringRes: Int, targetStringRes: Int, listener: View.OnClickListener?): CharSequence {
        val resources = MyApplication.getAppContext().resources
        val viewAndroidData = resources.getString(targetStringRes)
        val fullText = String.format(Locale.getDefault(), resources.getString(fullStringRes), viewAndroidData)
        val spannable = SpannableStringBuilder(fullText)
        // The clickable range is located by searching for the target text in the formatted string.
        val clickStart = fullText.indexOf(viewAndroidData)

        // A target that is not found (-1) leaves the text without any spans.
        if (clickStart >= 0) {
            val clickEnd = clickStart + viewAndroidData.length
            // The jump text is highlighted
            spannable.setSpan(object : COUIClickableSpan(context) {
                // The external listener runs before the click is reported.
                override fun onClick(widget: View) {
                    listener?.onClick(widget)
                    // Report to this onclick event
                    OptimizeStatisticsUtil.reportDeepSearchClick()
                }
            }, clickStart, clickEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            // Only the text before the target is tinted. Text after the target gets no color span.
            spannable.setSpan(
                ForegroundColorSpan(context.getColor(ColorRes.text_color_black_alpha_60)),
                0,
                clickStart,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        return spannable
    }

    /**
     * Check whether the Android/data directory can be listed on this device.
     */
    @JvmStatic
    fun checkAndroidDataSupport(): Boolean {
        // Large-screen builds never support this, whatever the OS version or directory contents.
        if (FeatureCompat.isLargeScreenOs()) {
            return false
        }
        try {
            // A null from list() throws here and is caught below as unsupported. An empty
            // directory also counts as unsupported.
            val hasChildren = File(androidDataPathZws).list().isNotEmpty()
            FileManagerLog.debugWithTag("AndroidDataHelper", "checkSupportViewAndroidData $hasChildren")
            // API 30 or newer is required as well.
            return VersionUtils.isSdkAtLeast30() && hasChildren
        } catch (throwable: Throwable) {
            FileManagerLog.errorWithTag("AndroidDataHelper", "checkSupportViewAndroidData ${throwable.message}")
            return false
        }
    }

    /**
     * Check whether the path is exactly the 'Android/data' or 'Android/\u200bdata' directory.
     */
    @JvmStatic
    fun isAndroidDataPathExact(path: String): Boolean {
        // Exact match ignoring case. A trailing separator makes it fail.
        return path.equals(androidDataPathZws, true) || path.equals(androidDataPath, true)
    }

    /**
     * Check if the path starts with the android/data or android/\u200bdata directory.
     */
    @JvmStatic
    fun startsWithAndroidData(path: String): Boolean {
        return path.startsWith(androidDataPathZws, true) || path.startsWith(androidDataPath, true)
    }

    /**
     * Replace the Android/data part of the path with Android/\u200bdata when the feature is enabled.
     */
    @JvmStatic
    fun replaceAndroidDataSegment(originalPath: String): String {
        return if (!isAndroidDataAccessEnabled()) originalPath
        else originalPath.replace(Regex("(?<=^|/)Android/data(?=/|$)"), "Android/\u200bdata")
    }

    /**
     * Walk the files under the Android/data directory and report those whose names match the key.
     */
    @JvmStatic
    fun searchAndroidDataFiles(key: String, deepSearchListener: DeepSearchListener) {
        val resultPaths = ArrayList<String>()
        // When access is off, the method returns without calling the listener at all.
        if (!isAndroidDataAccessEnabled()) return
        // Runs on GlobalScope, so the walk is not tied to any caller's lifecycle. Listener
        // callbacks arrive on an IO thread.
        GlobalScope.launch(Dispatchers.IO) {
            var c = 0L
            File(androidDataPathZws).listFiles().forEach { file ->
                val filterList = file.walk().filter {
                    // The filter is lazy, so c counts every visited entry, matched or not, as
                    // forEach pulls it. It is only logged.
                    c++
                    it.name != file.name && it.name.contains(key, true)
                }
                filterList.forEach { dItem ->
                    if (FileDisplayHelper.shouldShow(dItem.path)) {
                        deepSearchListener.onFileFound(dItem.path)
                        resultPaths.add(dItem.path)
                    }
                }
            }
            FileManagerLog.debugWithTag("AndroidDataHelper", "searchAndroidDataFiles $c")
            // Receives every path already sent to onFileFound, in the same order.
            deepSearchListener.onSearchComplete(resultPaths)
        }
    }

    @JvmStatic
    private fun loadInstalledAppLabels(): HashMap<String, String> {
        // Requires the permission to query installed packages.
        if (isAndroidDataAccessEnabled() && PermissionUtils.canGetInstalledApps()) {
            val pm = MyApplication.getContext().packageManager
            val pinfos = pm.getInstalledPackages(0)
            if (pinfos.isNotEmpty()) {
                val map = HashMap<String, String>()
                for (pinfo in pinfos) {
                    val info = pinfo.applicationInfo
                    if (info != null) {
                        val appName = info.loadLabel(pm).toString()
                        if (appName != null) {
                            // Keyed by package name, which searchAndroidDataMainDirectory looks up
                            // using folder names.
                            map[pinfo.packageName] = appName
                        }
                    }
                }
                return map
            }
        } else {
            FileManagerLog.errorWithTag("AndroidDataHelper", "no installed permission")
        }
        // Returns an empty map, never null, when access or permission is missing or no packages
        // are returned.
        return HashMap()
    }

    /**
     * Callbacks for searchAndroidDataFiles, invoked from the IO dispatcher.
     */
    interface DeepSearchListener {
        fun onFileFound(fileName: String)
        fun onSearchComplete(s:List<String>)
    }
}
