/*
 * Opens a file item in an external app. run() first checks that the file exists. dispatchOpen()
 * then resolves a numeric file type, builds a view intent and picks a target package through
 * candidate apps, default-app checks and fallbacks, and launchIntent() starts it. Progress and
 * failures go out through notifyAction codes, and run() turns dispatchOpen's return codes into
 * more notifications. When nothing can handle the file, openWithAnyApp, checkEvsaTix and
 * openUnknownFile may offer to install an app or ask the callback to show a dialog. Options come
 * from the nested Builder; dialogMode moves launches onto the UI thread and finishes the host
 * activity afterwards.
 */
package com.velvatra.fileoperate.open

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import app.compat.FeatureCompat
import app.fileaction.ActionNotifier
import app.fileinfo.DestPathHolder
import media.MediaItem
import app.filelist.FileItem2
import com.velvatra.common.FileExtensions
import com.velvatra.common.MyApplication
import com.velvatra.common.fileutils.FileUtils2
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.AndroidVersion
import com.velvatra.common.utils.BlacklistParser
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileExtensionUtils
import com.velvatra.common.utils.FileNameUtils
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.KtAppUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.MediaDurationUtil
import com.velvatra.common.utils.OpenAnyManager
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.PackageUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.WpsStateUtils
import com.velvatra.fileoperate.MimeTypeUtil
import com.oplus.filemanager.interfaze.selronor.ISelroNor
import com.oplus.filemanager.interfaze.privacy.CollectPrivacyUtils
import coui.R
import java.io.File
import java.util.Locale
import kotlin.text.Regex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import market.IMarketAccess
import org.apache.commons.io.FilenameUtils
import evsatix.InstallResultCallback
import evsatix.EvsaTixManager

class FileActionOpen(private val builder: Companion.Builder) : ActionNotifier(builder.activity) {
    /**
     * Most options are copied from the builder once, at construction; orderMediaIdList is the
     * exception and is read from the builder when dispatchOpen runs.
     */
    val file = builder.file
    override val context: Context = builder.activity
    private val openByOtherWay: Boolean = builder.openByOtherWay
    private val recent: Boolean = builder.recent
    private val dialogMode: Boolean = builder.dialogMode
    private val sortType: Int? = builder.sortType
    /**
     * Created on the first checkEvsaTix call and reused by later calls on this instance.
     */
    private var evsaTixManager: EvsaTixManager? = null
    /**
     * Kept in a field so the install callback can dismiss the same dialog it belongs to.
     */
    private var confirmDialog: Dialog? = null
    private var failureDialog: Dialog? = null
    /**
     * The process-wide singleton, so matches found here are also visible to other users of
     * UnknownFileManager.instance.
     */
    private val unknownFileManager by lazy { UnknownFileManager.instance }

    /**
     * Holds the result of the last successful extension match: file names, package names and a
     * type code. startUnknownFiles and initUnknownFileDialog both read these fields. A failed
     * match leaves them unchanged.
     */
    class UnknownFileManager {
        var fileNameArray: Array<String> = emptyArray()
            private set
        var pkgNameArray: Array<String> = emptyArray()
            private set
        private var unknownType = -1

        /**
         * Looks up the file's dotted, lower-cased extension in the entries from
         * BlacklistParser.getEightPaths and fills the three fields from the first entry that
         * contains it. Returns false when there is no extension, no list or no matching entry.
         */
        private fun matchUnknownFile(context: Context, file: FileItem2): Boolean {
            val ext = FileNameUtils.getFileExtension(file.path) ?: return false
            if (ext.isEmpty()) return false
            val dottedExt = ".$ext"
            val comparedContent = dottedExt.lowercase(Locale.getDefault())
            LogUtils.debugWithTag(TAG, "isUnknownFile type = $comparedContent")
            val list = BlacklistParser.getEightPaths(context) ?: return false
            for (it in list) {
                // This is a substring test on the whole entry, so the first entry containing the
                // dotted extension anywhere in its text is taken.
                if (!it.contains(comparedContent)) {
                    continue
                }
                // An entry is split on ':' and each list field on ';'. For example, "x:a;b:1"
                // gives 3 parts: packages [a, b] and type 1. With more than 3 parts, part 1 holds
                // file names, part 2 packages and part 3 the type.
                val splitStrings = it.split(Regex(":")).toTypedArray()
                if (splitStrings.size == 3) {
                    fileNameArray = arrayOf("")
                    pkgNameArray = splitStrings[1].split(Regex(";")).toTypedArray()
                    unknownType = splitStrings[2].toInt()
                    return true
                } else if (splitStrings.size > 3) {
                    fileNameArray = splitStrings[1].split(Regex(";")).toTypedArray()
                    pkgNameArray = splitStrings[2].split(Regex(";")).toTypedArray()
                    unknownType = splitStrings[3].toInt()
                    return true
                }
            }
            return false
        }

        /** Whether one of the apps named for the file's type ([pkgNames]) is there, enabled, to open it. */
        fun isOpenable(context: Context, pkgNames: Array<String>?): Boolean =
            pkgNames?.any { CommonUtils.isAppEnabled(context, it) } == true

        /**
         * 对于未知类型的文件进行相关处理
         */
        fun startUnknownFiles(context: Context, file: FileItem2): Boolean? {
            // Unless at least one of the two market packages is enabled, nothing is attempted and
            // the method returns false.
            if (!CommonUtils.isAppEnabled(context, "com.heytap.market")) {
                LogUtils.warnWithTag(TAG, "startUnknownFiles: new market not exist !")
                if (!CommonUtils.isAppEnabled(context, "com.oppo.market")) {
                    LogUtils.warnWithTag(TAG, "startUnknownFiles: market not exist !")
                    return false
                }
            }
            // When nothing matches, type -1 goes to the else branch and the result is false. The
            // stored arrays are not passed on in that case.
            val matched = matchUnknownFile(context, file)
            val pkgNameArray = if (matched) this.pkgNameArray else null
            val type = if (matched) unknownType else -1
            // Each type code selects an OpenFileFactory opener, which gets the matched package
            // names. Its result is returned as is, so it may be null; openUnknownFile treats null
            // differently from false.
            return when (type) {
                0 -> OpenFileFactory.openAudioFiles(context, file, pkgNameArray)
                1 -> OpenFileFactory.openVideoFiles(context, file, pkgNameArray)
                2, 4, 5, 6, 7 -> OpenFileFactory.openOfficeFiles(context, file, pkgNameArray)
                3 -> OpenFileFactory.openTorrentFiles(context, file, pkgNameArray)
                else -> false
            }
        }

        companion object {
            private const val TAG = "UnknownFileManager"

            /** The one manager the open action and the open-file intents share (the last match is kept). */
            val instance by lazy { UnknownFileManager() }

            /**
             * Records a statistics event, then returns early unless an injected IMarketAccess
             * reports itself available. Otherwise it opens the package's detail page in the market
             * app. A failed start is logged and not thrown.
             */
            fun downloadApps(context: Context, pkgName: String) {
                StatisticsUtils.statisticsEvent(
                    context,
                    "download_app"
                )
                val marketAccess = Injector.injectFactory<IMarketAccess>()
                if (marketAccess?.isAvailable(context) != true) return
                LogUtils.debugWithTag(TAG, "downloadApps pkg= $pkgName")
                val uri = Uri.parse("oppomarket://details?packagename=$pkgName")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.putExtra("extra.key.intent.from", 1000)
                intent.putExtra("extra.key.productdetail_start_with_download", true)
                intent.putExtra("go_back_to_launcher_app", true)
                try {
                    context.startActivity(intent)
                } catch (ex: Exception) {
                    LogUtils.errorWithTag(
                        TAG,
                        "downloadApps : " + ex.message
                    )
                }
            }

            /**
             * Returns true when any name in pkgNameArray equals the package of some launcher
             * activity. A null array, no match or a failed query gives false.
             */
            fun isAnyAppInstalled(context: Context, pkgNameArray: Array<String>?): Boolean {
                val packageManager = context.packageManager
                val it = Intent(Intent.ACTION_MAIN)
                it.addCategory(Intent.CATEGORY_LAUNCHER)
                val list: List<ResolveInfo> = try {
                    packageManager.queryIntentActivities(it, 0)
                } catch (exception: Exception) {
                    LogUtils.error("isForNameFindApp: queryIntentActivities failed")
                    return false
                }
                // For each wanted name, every launcher entry is scanned; return@forEach only skips
                // an entry that has no package name.
                pkgNameArray?.forEach { pkgName ->
                    list.forEach {
                        val pStr = it.activityInfo.packageName
                        if (pStr == null) return@forEach
                        // trim leading and trailing whitespace, including non-breaking spaces
                        val string = Regex("^[ \r\n\t\u00a0]+|[ \r\n\t\u00a0]+$").replace(pStr, "")
                        // Package names are trimmed of spaces, tabs, line breaks and non-breaking
                        // spaces before the exact comparison.
                        LogUtils.debugWithTag(TAG, "isForNameFindApp: loadAllApplicationIons string = $string")
                        if (string == pkgName) {
                            return true
                        }
                    }
                }
                return false
            }
        }

    }

    /**
     * True only when exactly one activity resolves the intent and it belongs to this app. A query
     * that throws, no match, or several matches all give false.
     */
    fun isHandledBySelfOnly(intent: Intent): Boolean {
        val pm = MyApplication.appContext.packageManager
        val resolveInfoList = try {
            pm.queryIntentActivities(intent, 0)
        } catch (e: Exception) {
            LogUtils.error("isForNameFindApp: queryIntentActivities failed")
            return false
        }
        val myPackageName = MyApplication.appContext.packageName
        return resolveInfoList.size == 1 && resolveInfoList[0].activityInfo.packageName == myPackageName
    }

    /**
     * Returns false only when the file is a directory or does not exist, and true after any
     * dispatch attempt. Codes not listed in the when block, such as -1000 from paths that already
     * notified, add no notification here.
     */
    override fun run(): Boolean {
        var needCheckStatus = true
        if (file.isDirectory || !JavaFileHelper.fileExists(file)) {
            LogUtils.errorWithTag(TAG, "file == null or file is a directory")
            // 如果是丢失的文件，则提示错误信息
            if (StorageUtils.isMissingDfmPath(file.path)) {
                notifyAction(8)
            } else {
                notifyAction(1)
            }
            needCheckStatus = false
        } else {
            val openStatus = dispatchOpen()
            when (openStatus) {
                -1001 -> notifyAction(-1001)
                -1000 -> {
                    // When the user chose another way to open, the extension is reported before
                    // notifying; the extension is null when the path is null.
                    if (openByOtherWay) {
                        val path = file.path
                        val ext = if (path != null) FileNameUtils.getFileExtension(path) else null
                        StatisticsUtils.statisticsMapEvent(
                            MyApplication.appContext,
                            "other_ways_to_open",
                            mapOf("file_type" to ext)
                        )
                    }
                    notifyAction(-1000)
                }

                5 -> notifyAction(5)
            }
        }
        return needCheckStatus
    }

    private fun dispatchOpen(): Int {
        // A null path or a URI that cannot be built returns -1001, which run() passes on to
        // notifyAction.
        val path = file.path ?: return -1001
        val fileType = resolveFileType(path)
        val uri = UriHelper.getFileUri(
            file, null, fileType
        ) ?: return -1001
        var baseIntent = createBaseIntent()

        // The open time is recorded and the background-open flag set before any branch runs, so
        // they are set even if the launch later fails.
        Injector.injectFactory<ISelroNor>()?.updateOpenTime(path, file.modifiedTime)
        MyApplication.setOpenFileCauseBg(true)
        var wpsActivityOverridePending = false
        when (fileType) {
            // For type 4 the intent gets order extras and image setup. The optional media-id list
            // is added only when non-empty.
            4 -> {
                baseIntent = applyOrderExtras(baseIntent, path, uri)
                val orderMediaIdList = builder.orderMediaIdList
                if (!orderMediaIdList.isNullOrEmpty()) {
                    baseIntent.putExtra("order-media-id-list", orderMediaIdList)
                }
                baseIntent.putExtra("enable_thumbLine_preview", true)
                LogUtils.debugWithTag(TAG, "orderMediaIdList size=" + builder.orderMediaIdList?.size)
            }
            8 -> {
                // The audio report names the default app's package, or an empty string when none
                // resolves.
                baseIntent = OpenFileFactory.applyAudioIntent(uri, baseIntent)
                OptimizeStatisticsUtil.reportOpenAudioFile(
                    path, resolveDefaultApp(baseIntent).second
                )
                notifyAction(4)
            }
            16 -> {
                baseIntent = buildVideoIntent(uri, baseIntent)
            }
            524288 -> {
                baseIntent = buildOpenIntent(fileType, path, uri, baseIntent)
            }
            // Returns before any intent is built or launched; run() maps code 5 to
            // notifyAction(5).
            1610612736 -> return 5
            512 -> {
                baseIntent =
                    OpenFileFactory.applyTypeByFlag(context, fileType, path, uri, baseIntent)
                // Short-circuit order: a reader app is targeted only when the user did not choose
                // another way, the screen is not large and no default app is set. Only then does
                // tryReaderApp run with the intent and set its package.
                val isOpenByReader =
                    !(openByOtherWay || FeatureCompat.isLargeScreenOs()) && !resolveDefaultApp(baseIntent).first && tryReaderApp(
                        baseIntent,
                        path
                    )
                if (!isOpenByReader) {
                    reportOpenDoc()
                    wpsActivityOverridePending = tryWpsFallback(baseIntent)
                }
                notifyAction(4)
                // tryReaderApp(null, path) only checks whether a reader is installed, without
                // changing the intent. The fallback is needed only when neither a default app nor
                // a reader exists.
                val isNeedOpenByUnknown =
                    !(resolveDefaultApp(baseIntent).first || tryReaderApp(null, path))
                if (!FeatureCompat.isLargeScreenOs() && isPackageEmpty(baseIntent) && !openByOtherWay && (isNeedOpenByUnknown)) {
                    fallbackOpen(baseIntent, fileType, path, uri)
                    return -1000
                }
            }
            33554432, 33554433, 32768, 1048576, 2097152, 4194304, 8388608, 16777216 -> {
                reportOpenDoc()
                baseIntent =
                    OpenFileFactory.applyTypeByFlag(context, fileType, path, uri, baseIntent)
                // The return value is true only when tryWpsFallback set a package; choosing the
                // documents reader returns false.
                wpsActivityOverridePending = tryOpenDocument(baseIntent)
                notifyAction(4)
                // The fallback runs only when nothing set a package and no default app resolves.
                // It returns -1000 so the normal launch below is skipped.
                if (!FeatureCompat.isLargeScreenOs()
                    && isPackageEmpty(baseIntent)
                    && !openByOtherWay
                    && !resolveDefaultApp(baseIntent).first
                ) {
                    fallbackOpen(baseIntent, fileType, path, uri)
                    return -1000
                }
            }
            3, 5, 6, Int.MIN_VALUE, 32, 64, 96, 112, 256, 1024, 2048, 4096, 8192, 16384 -> {
                baseIntent =
                    OpenFileFactory.applyTypeByFlag(context, fileType, path, uri, baseIntent)
                notifyAction(4)
                // foundActivitiesByIntent already runs fallbackOpen when no activity matches, so
                // this only returns.
                if (!foundActivitiesByIntent(baseIntent, fileType, path, uri)) {
                    return -1000
                }
            }
            else -> {
                // A separate fresh intent is used to probe for a user default app, so the probe's
                // data and type never touch baseIntent. The documents reader package does not
                // count as a default here.
                val defaultIntent = createBaseIntent()
                OpenFileFactory.applyDefaultAppIntent(fileType, uri, defaultIntent)

                val (isExistApk, _) = resolveDefaultApp(defaultIntent, "andes.oplus.documentsreader")
                if (isExistApk) {
                    notifyAction(4)
                    LogUtils.debugWithTag(TAG, "open by default app")
                    return doStartActivity(defaultIntent, fileType, path, uri, false)
                }
                if (openByOtherWay) {
                    setOpenAnyAppIntent(baseIntent, path, uri, fileType)
                } else if (FileExtensionUtils.hasSupportedExtension(path)) {
                    wpsActivityOverridePending = tryWpsFallback(baseIntent)
                    baseIntent.action = Intent.ACTION_VIEW
                    baseIntent.setDataAndType(uri, "text/plain")
                } else if (canOpenByQuickPreview(path)) {
                    return openWithAnyApp(baseIntent, fileType, path, uri)
                } else {
                    val mimeType = FileTypeHelper.getMimeType(fileType)
                    // Only the two generic MIME types go to the unknown-file flow; any other type
                    // gets the open-any intent with its extras.
                    if (mimeType == "*/*" || mimeType == "application/octet-stream") {
                        return openUnknownFile(path, uri, baseIntent, dialogMode, fileType)
                    } else setOpenAnyAppIntent(baseIntent, path, uri, fileType)
                }
            }
        }

        LogUtils.debugWithTag(TAG, "wpsActivityOverridePending $wpsActivityOverridePending")
        // If this app is the only handler, nothing is launched and the callback gets code 7 with
        // the open parameters.
        if (isHandledBySelfOnly(baseIntent)) {
            notifyAction(7, OpenCallback.Params(path, uri, openByOtherWay, dialogMode))
            return -1000
        }

        return doStartActivity(baseIntent, fileType, path, uri, wpsActivityOverridePending)
    }

    /**
     * The final type comes from the context-aware FileTypeHelper overload, given the category
     * found from the path alone.
     */
    private fun resolveFileType(path: String): Int {
        var category = FileTypeHelper.getFileType(path)
        // 根据扩展名划分类别
        if (category == 1) {
            category = FileTypeHelper.getFileType(path)
        }
        return FileTypeHelper.getFileType(context, category, path)
    }

    /**
     * The statistics job runs on a new MainScope with the IO dispatcher and is not awaited. It
     * does not delay the returned intent.
     */
    fun buildVideoIntent(uri: Uri, baseIntent: Intent): Intent {
        val fileType = FileNameUtils.getFileExtension(file.path)
        val openVideoType = if (fileType == null || file.isDirectory) "other_file" else fileType
        MainScope().launch(Dispatchers.IO) {
            // The duration is converted from milliseconds to seconds before formatting, e.g.
            // 125000 ms becomes 125.
            val duration = MediaDurationUtil.getMediaDuration(file) / 1000
            val formatDuration = StorageUtils.formatDuration(duration)
            StatisticsUtils.statisticsMapEvent(
                MyApplication.appContext,
                "open_video",
                mapOf(
                    "file_type" to openVideoType,
                    "open_video_time" to formatDuration
                )
            )
        }
        notifyAction(4)
        return OpenFileFactory.applyVideoIntent(uri, baseIntent)
    }

    private fun reportOpenDoc() {
        val path = file.path
        val fileExtension = FileNameUtils.getFileExtension(path)
        // Directories and paths without an extension are reported as "other_file".
        val fileType = if (fileExtension == null || file.isDirectory) "other_file" else fileExtension
        StatisticsUtils.statisticsMapEvent(
            context,
            "open_doc",
            mapOf("file_type" to fileType)
        )
    }

    /**
     * Returns true only when the fallback package was chosen; launchIntent then uses this as
     * inPendingTransition.
     */
    fun tryOpenDocument(baseIntent: Intent): Boolean {
        // 第一优先级：尝试 Oplus 的 Reader
        if (tryOplusDocumentsReader(baseIntent)) {
            return false
        }
        // 第二优先级：WPS fallback
        return tryWpsFallback(baseIntent)
    }

    fun tryOplusDocumentsReader(baseIntent: Intent): Boolean {
        LogUtils.debugWithTag(TAG, "openDocumentByOplusDocumentsReader mIsOpenByOtherWay = $openByOtherWay")
        // Never chosen when the user asked to open another way.
        if (openByOtherWay) return false
        try {
            val appContext = MyApplication.appContext
            val mPkgManager = appContext.packageManager
            val resolveInfo = mPkgManager.resolveActivity(baseIntent, PackageManager.MATCH_DEFAULT_ONLY)
            val resolvePackageName = resolveInfo?.activityInfo?.applicationInfo?.packageName
            LogUtils.debugWithTag(TAG, "openDocumentByOplusDocumentsReader resolvePackageName = $resolvePackageName")
            // The reader is targeted only when no activity resolves, the system resolver
            // ("android") resolves, or the reader itself resolves. A concrete third-party default
            // is left alone.
            if (resolvePackageName.isNullOrEmpty() || "android".equals(resolvePackageName, ignoreCase = true)
                || "andes.oplus.documentsreader".equals(resolvePackageName, ignoreCase = true)
            ) {
                // Both checks must pass: the package must be force-enabled and must declare
                // preview support or be recent enough.
                if (isAppAvailable("andes.oplus.documentsreader") && isDocumentsReaderSupported()) {
                    LogUtils.debugWithTag(TAG, "openDocumentByOplusDocumentsReader success")
                    baseIntent.setPackage("andes.oplus.documentsreader")
                    CollectPrivacyUtils.recordPackage("andes.oplus.documentsreader")
                    return true
                }
            }
        } catch (throwable: Throwable) {
            // ignored
        }
        return false
    }

    private fun isNetworkConnected(): Boolean {
        try {
            val context = MyApplication.appContext
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val activeNetworkInfo = connectivityManager?.activeNetworkInfo
            // Needs an active network that is both connected and in state CONNECTED; any exception
            // gives false.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected && activeNetworkInfo.state == NetworkInfo.State.CONNECTED
        } catch (e: Exception) {
            LogUtils.errorWithTag("isNetworkConnect: error", "" + e.toString())
        }
        return false
    }

    fun isPackageEmpty(intent: Intent): Boolean {
        // True when no explicit package has been set on the intent yet; the fallback checks in
        // dispatchOpen use this.
        return intent.`package`.isNullOrEmpty()
    }

    fun tryWpsFallback(baseIntent: Intent): Boolean {
        // Only tried when the user did not choose another way and WpsStateUtils reports preview
        // support.
        if (!openByOtherWay && WpsStateUtils.isWpsPreviewSupported()) {
            try {
                val packageManager = context.packageManager
                val resolveInfo =
                    packageManager.resolveActivity(baseIntent, PackageManager.MATCH_DEFAULT_ONLY)
                // No resolving activity, an empty package, or the system resolver means there is
                // no default, so a fallback package is tried. Any concrete package returns false
                // untouched.
                if (resolveInfo == null) {
                    LogUtils.debugWithTag(TAG, "openFile resolveInfo null")
                    return tryWpsOpen(baseIntent)
                }
                val resolvePackageName =
                    resolveInfo.activityInfo.applicationInfo.packageName
                LogUtils.debugWithTag(TAG, "openFile resolve=$resolvePackageName")
                if (TextUtils.isEmpty(resolvePackageName) || "android".equals(
                        resolvePackageName,
                        ignoreCase = true
                    )
                ) {
                    return tryWpsOpen(baseIntent)
                }
            } catch (e: Exception) {
                LogUtils.errorWithTag(TAG, "openFile ${e.message}")
            }
        }
        return false
    }

    /**
     * Tries two candidate packages in order and sets the first usable one on the intent. Only the
     * first also gets the preview extra. Returns false when neither qualifies.
     */
    private fun tryWpsOpen(baseIntent: Intent): Boolean {
        // check wps installed and open wps preview
        if (WpsStateUtils.isWpsEngEnabled() && isAppAvailable("cn.wps.moffice_eng")) {
            baseIntent.setPackage("cn.wps.moffice_eng")
            CollectPrivacyUtils.recordPackage("cn.wps.moffice_eng")
            baseIntent.putExtra("oplusPreview", 1)
            return true
        } else if (PackageUtils.isApkInstalled(
                context,
                "cn.wps.moffice.lite"
            ) && isAppAvailable("cn.wps.moffice.lite")
        ) {
            baseIntent.setPackage("cn.wps.moffice.lite")
            CollectPrivacyUtils.recordPackage("cn.wps.moffice.lite")
            return true
        }
        return false
    }

    fun openUnknownFile(
        path: String?, uri: Uri, baseIntent: Intent, dialogMode: Boolean,
        fileType: Int
    ): Int {
        LogUtils.debugWithTag(TAG, "openUnknownFile")
        OptimizeStatisticsUtil.reportOpenUnknownFile(path ?: "")
        // With this feature the callback gets code 2 at once and no package lookup is attempted.
        if (FeatureCompat.isLinearMotor()) {
            notifyAction(2, OpenCallback.Params(path, uri, openByOtherWay, dialogMode))
        } else {
            val filePath = file.path
            if (filePath.isNullOrEmpty()) {
                return -1001
            }
            val isStartApp: Boolean? = unknownFileManager.startUnknownFiles(context, DestPathHolder(file.path!!).apply { this.uri = uri })

            // Because && binds tighter, the block runs when startUnknownFiles returned false, or
            // when it returned null and the download dialog could not be requested. A true result
            // skips it and returns -1000.
            if (isStartApp == false || isStartApp == null && !initUnknownFileDialog()) {
                val javaFile: File? = FileUtils2.createFile(file.path!!)
                // The MIME type is detected from the file's content. A missing file or the generic
                // octet-stream type ends in callback code 2.
                val type: String? = if (javaFile != null) MimeTypeUtil.detectMimeType(javaFile) else null
                LogUtils.debugWithTag(TAG, "openUnknownFile mimeType:$type file:$javaFile")
                if (!type.isNullOrEmpty() && type != "application/octet-stream") {
                    baseIntent.setAction(Intent.ACTION_VIEW)
                    baseIntent.setDataAndType(uri, type)
                    // As in dispatchOpen, an intent only this app handles goes to the callback,
                    // with code 2 here, instead of being launched.
                    if (isHandledBySelfOnly(baseIntent)) {
                        notifyAction(2, OpenCallback.Params(path, uri, openByOtherWay, dialogMode))
                        return -1000
                    }
                    notifyAction(4)
                    // dialogMode is passed as inPendingTransition here, so in non-dialog mode code
                    // 3 depends on the file type.
                    return doStartActivity(baseIntent, fileType, path, uri, dialogMode)
                }
                else notifyAction(2, OpenCallback.Params(path, uri, openByOtherWay, dialogMode))
            }
            return -1000

        }
        return -1000
    }

    /**
     * Asks the callback for the download dialog with code 6 and the first file-name and package
     * pair. Returns false without notifying when offline or when either stored array is empty.
     */
    private fun initUnknownFileDialog(): Boolean {
        if (!isNetworkConnected()) {
            LogUtils.debugWithTag(TAG, "initUnknownFileDialog: no network connected")
            return false
        }
        if (unknownFileManager.fileNameArray.isEmpty() || unknownFileManager.pkgNameArray.isEmpty()) {
            LogUtils.debugWithTag(TAG, "mUnknownFileNameArray or mUnknownPckNameArray is empty")
            return false
        }
        val fileName = unknownFileManager.fileNameArray[0]
        val pkgName = unknownFileManager.pkgNameArray[0]
        notifyAction(4)
        notifyAction(6, Pair(fileName, pkgName))
        return true
    }

    /**
     * Mutates and returns the same intent. A file that cannot be opened as a java.io.File reports
     * size 0 and modified time 0.
     */
    private fun setOpenAnyAppIntent(baseIntent: Intent, path: String, uri: Uri?, fileType: Int): Intent {
        baseIntent.setDataAndType(
            uri,
            FileTypeHelper.getMimeType(fileType)
        )
        baseIntent.action = Intent.ACTION_VIEW
        val javaFile: File? = FileUtils2.createFile(path)
        val fileName = FilenameUtils.getName(path)
        val fileSize: Long = javaFile?.length() ?: 0
        val dateModified = javaFile?.lastModified() ?: 0
        LogUtils.debugWithTag(
            TAG,
            "setOpenAnyAppIntent fileName:$fileName fileSize:$fileSize dateModified:$dateModified"
        )
        baseIntent.putExtra("file_name_key", fileName)
        baseIntent.putExtra("file_size_key", fileSize)
        baseIntent.putExtra("file_modify_key", dateModified)
        baseIntent.putExtra("file_absolute_path", path)
        baseIntent.putExtra("file_has_label", file.hasLabel)
        return baseIntent
    }

    private fun canOpenByQuickPreview(path: String): Boolean {
        // A path without an extension gives an empty extension, which the known-extension check
        // decides.
        val extension = FilenameUtils.getExtension(path).lowercase(Locale.ROOT)
        val canOpen = extension in FileExtensions.getAllExtensions()
        LogUtils.debugWithTag(TAG, "canOpenByQuickPreview canOpen:$canOpen ext:$extension")
        val hasIntegrated = OpenAnyManager.hasIndependentApk()
        LogUtils.debugWithTag(TAG, "canOpenByQuickPreview -> hasIntegrated = $hasIntegrated")
        // Both conditions must hold: the extension is known and OpenAnyManager.hasIndependentApk()
        // is true.
        return (canOpen && hasIntegrated)
    }

    private fun openWithAnyApp(baseIntent: Intent, fileType: Int, path: String, uri: Uri): Int {
        LogUtils.debugWithTag(TAG, "startOpenAnyApp")
        // If the documents reader is installed, the file is launched in it directly.
        if (PackageUtils.isPackageInstalled(MyApplication.appContext, "andes.oplus.documentsreader")) {
            setOpenAnyAppIntent(baseIntent, path, uri, fileType)
            baseIntent.`package` = "andes.oplus.documentsreader"
            CollectPrivacyUtils.recordPackage("andes.oplus.documentsreader")
            return doStartActivity(baseIntent, fileType, path, uri, false)
        }
        // Otherwise the install offer runs asynchronously, and only when the context is a
        // ComponentActivity. -1000 is returned without waiting for it.
        val activity = context as? ComponentActivity
        activity?.let { activity1 ->
            checkEvsaTix(activity1, path, uri, baseIntent, fileType)
        }
        return -1000
    }

    private fun checkEvsaTix(
        activity: ComponentActivity, path: String, uri: Uri?, baseIntent: Intent,
        fileType: Int) {
        // The manager is created once per FileActionOpen and reused by later calls.
        if (evsaTixManager == null) {
            evsaTixManager = EvsaTixManager(activity)
        }
        val evsaTixInfo = evsaTixManager?.queryDocumentsReaderApp()
        // With no installable reader info, the unknown-file flow runs instead, provided the URI is
        // not null.
        if (evsaTixInfo == null) {
            LogUtils.debugWithTag(TAG, "checkEvsaTix evsaTixInfo null")
            uri?.let {
                openUnknownFile(
                    path,
                    uri,
                    baseIntent,
                    dialogMode, fileType
                )
            }
            return
        }
        // The dialog is built and shown on the main dispatcher in the activity's lifecycle scope,
        // so the work is cancelled when the activity is destroyed.
        activity.lifecycleScope.launch(Dispatchers.Main) {
            confirmDialog = evsaTixManager?.createInstallConfirmDialog(
                activity, evsaTixInfo
            ) { acceptInstall: Boolean ->
                if (!acceptInstall) {
                    //取消安装
                    if (dialogMode) {
                        (context as Activity).finish()
                    }
                } else {
                    //确认安装
                    //关闭确认弹框
                    if (confirmDialog?.isShowing == true) {
                        // confirmDialog is assigned before the user can answer, so this dismisses
                        // the same dialog the callback came from.
                        confirmDialog?.dismiss()
                    }
                    evsaTixManager?.restoreApp(activity, evsaTixInfo, object : InstallResultCallback {
                        override fun onResult(success: Boolean) {
                            // The install result is handled on the UI thread. Success opens the
                            // file in the reader; failure shows the failure dialog unless it is
                            // already showing.
                            activity.runOnUiThread {
                                LogUtils.debugWithTag(TAG, "onInstalledResult -> success = $success")
                                if (success) {
                                    //打开文件
                                    setOpenAnyAppIntent(baseIntent, path, uri, fileType)
                                    baseIntent.`package` = "andes.oplus.documentsreader"
                                    CollectPrivacyUtils.recordPackage("andes.oplus.documentsreader")
                                    doStartActivity(baseIntent, fileType, path, uri, false)
                                } else {
                                    //显示安装失败弹框
                                    failureDialog = evsaTixManager?.createInstallFailureDialog(
                                        activity, this)
                                    if (failureDialog?.isShowing != true) {
                                        failureDialog?.show()
                                    }
                                }
                            }

                        }

                    })
                }
            }
            StatisticsUtils.statisticsFileOpenMode(
                MyApplication.appContext,
                "event_open_any_install_dialog",
                emptyMap<Any?, Any?>()
            )
            // Shown only if not already showing; a null dialog is skipped.
            if (confirmDialog?.isShowing != true) {
                confirmDialog?.show()
            }
        }
    }

    /**
     * In dialog mode the launch is posted to the UI thread and -1000 is returned at once, so
     * launch failures only show up as callback code 2. Otherwise launchIntent's code is returned.
     */
    fun doStartActivity(intent: Intent, fileType: Int, path: String?, uri: Uri?, inPendingTransition: Boolean): Int {
        LogUtils.debugWithTag(TAG, "doStartActivity")
        if (dialogMode) {
            val activity = context as? Activity
            activity?.runOnUiThread {
                launchIntent(
                    intent,
                    fileType,
                    path,
                    uri,
                    inPendingTransition
                )
            }
            return -1000
        } else {
            return launchIntent(intent, fileType, path, uri, inPendingTransition)
        }
    }

    private fun launchIntent(
        intent: Intent,
        fileType: Int,
        path: String?,
        uri: Uri?,
        inPendingTransition: Boolean
    ): Int {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // Type 2048 always goes through the system chooser; type 4 opened another way uses the
            // chooser built by OpenFileFactory.createExcludingChooser.
            if (fileType == 2048) {
                context.startActivity(Intent.createChooser(intent, null))
            } else if (fileType == 4 && openByOtherWay) {
                context.startActivity(
                    OpenFileFactory.createExcludingChooser(
                        context,
                        intent
                    )
                )
            } else {
                context.startActivity(intent)
            }
            // Outside dialog mode, code 3 is sent for type 4 or a pending fallback launch. In
            // dialog mode the host activity is finished with the bottom-dialog animations instead.
            if (!dialogMode && (fileType == 4 || inPendingTransition)) {
                notifyAction(3)
            } else if (dialogMode) {
                val activity = context as? Activity
                // 关闭弹窗并渲染进入动画
                activity?.let {
                    it.overridePendingTransition(
                        R.anim.coui_bottom_dialog_enter,
                        R.anim.coui_bottom_dialog_exit
                    )
                    it.finish()
                }
            }
        } catch (e: Exception) {
            LogUtils.errorWithTagAndThrowable(TAG, "doStartActivity e:${e.message}", e)
            // On failure, -1001 is returned only when there is no URI; otherwise the callback gets
            // code 2 and -1000 is returned.
            if (uri == null) {
                return -1001
            }
            notifyAction(2, OpenCallback.Params(path, uri, openByOtherWay, dialogMode))
        }
        return -1000
    }

    /**
     * Adds file-type 2 and maps sort type 2 to order-type 0, passing any other value through (e.g.
     * 3 stays 3). A null sort adds no order-type extra.
     */
    fun applyOrderExtras(baseIntent: Intent, path: String?, uri: Uri): Intent {
        val sort = sortType
        baseIntent.putExtra("file-type", 2)
        if (sort != null) {
            when (sort) {
                2 -> baseIntent.putExtra("order-type", 0)
                else -> baseIntent.putExtra("order-type", sort)
            }
        }
        return OpenFileFactory.applyImageIntent(path, uri, baseIntent)
    }

    /**
     * Every call returns a fresh intent with the same extras and read/write URI grant flags, so
     * several probes never share state.
     */
    private fun createBaseIntent(): Intent {
        val baseIntent = Intent()
        baseIntent.putExtra("media-from", "from_file_manager")
        baseIntent.putExtra("oppo_filemanager_openflag", openByOtherWay)
        baseIntent.putExtra("oplus_filemanager_openflag", openByOtherWay)
        baseIntent.putExtra("file-manager-recent", recent)
        baseIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        baseIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        val mediaFile = file as? MediaItem
        // Only a MediaItem with a positive duration gets the extra bundle; anything else, or a
        // zero duration, skips it.
        if ((mediaFile?.duration ?: 0L) > 0L) {
            val bundle = Bundle()
            bundle.putBoolean("not_display_cshot_btn", false)
            baseIntent.putExtras(bundle)
        }
        baseIntent.putExtra("File_Path", file.path)
        baseIntent.putExtra("need_auto_save", false)

        return baseIntent
    }

    // Oplus Documents Reader 支持格式
    private fun isDocumentsReaderSupported(): Boolean {
        try {
            // A missing package or an absent meta-data bundle throws and is caught, which gives
            // false.
            val ai = MyApplication.appContext.packageManager.getApplicationInfo("andes.oplus.documentsreader",
                PackageManager.GET_META_DATA)
            val supportPreview = ai.metaData.getBoolean("support_preview")
            LogUtils.debugWithTag(TAG, "isOplusDocumentsReaderSupport supportPreview = $supportPreview")
            // Unsupported only when the preview flag is false and the version code is below the
            // threshold; either condition alone passes.
            if (!supportPreview && PackageUtils.getVersionCodeByPackage("andes.oplus.documentsreader") < 14141000) {
                return false
            }
            return true
        } catch (throwable: Throwable) {
            LogUtils.errorWithTag(TAG, "it = ${throwable.message}")
            return false
        }
    }

    /**
     * Returns (true, package) only when a concrete default resolves that is not the system
     * resolver, not pkgName and not this app. For example, an unset default resolving to "android"
     * gives (false, "android"), and no resolution gives (false, "").
     */
    fun resolveDefaultApp(baseIntent: Intent, pkgName: String? = null): Pair<Boolean, String> {
        val packageManager = context.packageManager
        val resolveInfo = packageManager.resolveActivity(baseIntent, PackageManager.MATCH_DEFAULT_ONLY)
        var resolvePackageName = ""
        if (resolveInfo != null) {
            resolvePackageName = resolveInfo.activityInfo?.applicationInfo?.packageName ?: ""
            LogUtils.debugWithTag(TAG, "isSetFileDefaultOpenWay resolvePackageName:$resolvePackageName")
            if (!TextUtils.isEmpty(resolvePackageName)
                && !"android".equals(resolvePackageName, ignoreCase = true)
                && pkgName != resolvePackageName
                && resolvePackageName != context.packageName
            ) {
                return Pair(true, resolvePackageName)
            }
        }
        return Pair(false, resolvePackageName)
    }

    fun isAppAvailable(packageName: String): Boolean {
        // Only a SUCCESS result from KtAppUtils.checkAppForceEnabled counts as available.
        return KtAppUtils.checkAppForceEnabled(packageName) == KtAppUtils.ConnectionResult.SUCCESS
    }

    fun foundActivitiesByIntent(intent: Intent, fileType: Int, path: String?, uri: Uri): Boolean {
        val packageManager = MyApplication.appContext.packageManager
        // Only ActivityNotFoundException is caught here.
        val hasActivity = try {
            packageManager.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES).isNotEmpty()
        } catch (e: ActivityNotFoundException) {
            LogUtils.errorWithTag(TAG, e.message)
            false
        }
        LogUtils.debugWithTag(TAG, "foundActivitiesByIntent hasActivity $hasActivity")
        if (hasActivity) {
            return true
        }
        // When no activity matches, fallbackOpen runs before false is returned, and callers must
        // not start another fallback.
        fallbackOpen(intent, fileType, path, uri)
        return false
    }

    fun buildOpenIntent(fileType: Int, path: String?, uri: Uri, baseIntent: Intent): Intent {
        var baseIntent = baseIntent
        // The reader lookup may set a package before the type flags are applied. Its result is
        // ignored, and path must be non-null or the !! below throws.
        if (!openByOtherWay && !FeatureCompat.isLargeScreenOs()) {
            tryReaderApp(baseIntent, path)
        }
        notifyAction(4)
        baseIntent = OpenFileFactory.applyTypeByFlag(context, fileType, path!!, uri, baseIntent)
        return baseIntent
    }

    /**
     * Tries three reader packages in order and uses the first installed one. With an intent it
     * sets the package and extras and reports a statistics event. With a null intent it only tests
     * installation. Returns true if any is installed.
     */
    private fun tryReaderApp(
        baseIntent: Intent?,
        path: String?
    ): Boolean {
        if (PackageUtils.isApkInstalled(context, "com.heytap.reader")) {
            baseIntent?.let {
                it.setPackage("com.heytap.reader")
                CollectPrivacyUtils.recordPackage("com.heytap.reader")
                it.putExtra("code_id", "SCREEN,SCREEN_AD")
                it.putExtra("app_start_the_source", 1)
                val ext = if (path != null) FileNameUtils.getFileExtension(path) else null
                StatisticsUtils.statisticsMapEvent(
                    context,
                    "reader_to_open",
                    mapOf("file_type" to ext)
                )
            }
            return true
        }
        if (PackageUtils.isApkInstalled(context, "com.oppo.reader")) {
            baseIntent?.let {
                it.setPackage("com.oppo.reader")
                CollectPrivacyUtils.recordPackage("com.oppo.reader")
                it.putExtra("code_id", "SCREEN,SCREEN_AD")
                it.putExtra("app_start_the_source", 1)
                val ext = if (path != null) FileNameUtils.getFileExtension(path) else null
                StatisticsUtils.statisticsMapEvent(
                    context,
                    "reader_to_open",
                    mapOf("file_type" to ext)
                )
            }
            return true
        }
        if (PackageUtils.isApkInstalled(context, "com.heytap.book")) {
            baseIntent?.let {
                it.setPackage("com.heytap.book")
                CollectPrivacyUtils.recordPackage("com.heytap.book")
                it.putExtra("readType", "browse")
                val ext = if (path != null) FileNameUtils.getFileExtension(path) else null
                StatisticsUtils.statisticsMapEvent(
                    context,
                    "book_to_open",
                    mapOf("file_type" to ext)
                )
            }
            return true
        }
        return false
    }

    private fun fallbackOpen(baseIntent: Intent, fileType: Int, path: String?, uri: Uri) {
        // On API 33 and later, outside the light version, the open-any flow is used; otherwise the
        // unknown-file flow. The Int result of either is discarded.
        if (AndroidVersion.isOsAtLeast33() && !FeatureCompat.isLightVersion()) {
            LogUtils.debugWithTag(TAG, "doStartActivity exception -> startOpenAnyApp")
            // openWithAnyApp needs a non-null path, so a null path does nothing on this branch.
            if (path != null) {
                openWithAnyApp(baseIntent, fileType, path, uri)
            }
        } else {
            LogUtils.debugWithTag(TAG, "doStartActivity exception -> openUnknownFile")
            openUnknownFile(path, uri, baseIntent, dialogMode, fileType)
        }
    }

    /** The builder under the name the shortcut and card openers use. */
    object OpenActions {
        /**
         * Returns a plain Builder with default options, the same as constructing one directly.
         */
        fun OpenBuilder(activity: ComponentActivity, file: FileItem2): Companion.Builder = Companion.Builder(activity, file)
    }

    companion object {
        private const val TAG = "FileActionOpen"

        /**
         * Fluent builder: each setter stores one option and returns itself. build() passes the
         * builder to FileActionOpen, which reads it once at construction, except orderMediaIdList,
         * which is read later.
         */
        class Builder(val activity: ComponentActivity, val file: FileItem2) {
            var openByOtherWay = false
                private set
            var recent = false
                private set
            var dialogMode = false
                private set
            var orderMediaIdList: ArrayList<*>? = null
                private set
            var sortType: Int? = null
                private set

            fun setRecent(recent: Boolean): Builder {
                this.recent = recent
                return this
            }

            fun setDialogMode(dialogMode: Boolean): Builder {
                this.dialogMode = dialogMode
                return this
            }

            /**
             * The same option as setDialogMode, under another name.
             */
            fun setShowDialog(showDialog: Boolean): Builder = setDialogMode(showDialog)

            fun setOpenByOtherWay(openByOtherWay: Boolean): Builder {
                this.openByOtherWay = openByOtherWay
                return this
            }

            fun setOrderMediaIdList(orderMediaIdList: ArrayList<*>?): Builder {
                this.orderMediaIdList = orderMediaIdList
                return this
            }

            /**
             * A null sortType leaves the order-type extra out of image intents.
             */
            fun setSortType(sortType: Int?): Builder {
                this.sortType = sortType
                return this
            }

            fun build(): FileActionOpen {
                return FileActionOpen(this)
            }
        }
    }
}
