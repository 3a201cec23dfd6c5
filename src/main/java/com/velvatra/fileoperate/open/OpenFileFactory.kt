/*
 * Builds and launches ACTION_VIEW intents for files, working from a numeric category, a URI and a
 * path. getOpenFileIntent is the entry point for building an intent. It adds two opener flags,
 * sends categories 4, 8 and 16 to the image, audio and video helpers, and sends every other
 * category to applyOtherIntent when an injected FileExtensionConfig supports the path, or to
 * applyTypeByFlag's category-to-MIME table when it does not. The open*Files methods instead take a
 * FileItem2, pick a MIME type from its extension, check the shared openability rule and start the
 * activity themselves. The chooser helpers list the activities that resolve an intent, so callers
 * can hide some of them.
 */
package com.velvatra.fileoperate.open

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import extension.FileExtensionConfig
import com.velvatra.common.StringRes
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileNameUtils
import com.velvatra.common.utils.IntentUtils
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.KtAppUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.ToastUtils
import com.velvatra.common.utils.VersionUtils
import com.oplus.filemanager.interfaze.privacy.CollectPrivacyUtils
import app.compat.FeatureCompat
import app.filelist.FileItem2
import org.apache.commons.io.FilenameUtils
import storage2.StorageLocations
import java.io.File
import java.util.Locale

internal object OpenFileFactory {

    private const val TAG = "OpenFileFactory"

    /**
     * Used as the MIME type in the category-64 branch of applyTypeByFlag; it is public, so code
     * outside the object can read it too.
     */
    const val APK_MIME_TYPE = "application/vnd.android.package-archive"

    @JvmStatic
    fun createExcludingChooser(context: Context, intent: Intent): Intent {
        val packageManager = context.packageManager
        val componentList = mutableListOf<ComponentName>()
        val resolveInfoList = packageManager.queryIntentActivities(intent, 0)
        for (resolveInfo in resolveInfoList) {
            // A null entry or a null activityInfo skips the entry instead of failing the whole
            // loop.
            val packageName = resolveInfo?.activityInfo?.packageName ?: continue
            val name = resolveInfo.activityInfo?.name ?: continue
            LogUtils.debugWithTag(TAG, "getQuickPreviewComponentName name = $name")
            if (packageName == "andes.oplus.documentsreader") {
                componentList.add(ComponentName(packageName, name))
            }
            // Runs for each package that resolves the intent, not only for the excluded one.
            CollectPrivacyUtils.collectPackage(packageName)
        }
        // Passing a null title lets the chooser use its default heading.
        return Intent.createChooser(intent, null).apply {
            this.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, componentList.toTypedArray())
        }
    }

    @JvmStatic
    @Suppress("NestedBlockDepth")
    fun getExcludeComponents(context: Context, intent: Intent): Array<ComponentName> {
        val packageManager = context.packageManager
        val componentList = mutableListOf<ComponentName>()
        val resolveInfoList = packageManager.queryIntentActivities(intent, 0)
        for (resolveInfo in resolveInfoList) {
            val packageName = resolveInfo?.activityInfo?.packageName ?: continue
            val name = resolveInfo.activityInfo?.name ?: continue
            LogUtils.debugWithTag(TAG, "getExcludeComponent name = $name")
            if (packageName == context.packageName) {
                componentList.add(ComponentName(packageName, name))
            }
        }
        return componentList.toTypedArray()
    }

    /**
     * The category decides which helper fills in the action, data and type. A category that no
     * helper matches leaves only the two flag extras on the intent.
     */
    fun getOpenFileIntent(context: Context, category: Int, localFileUri: Uri, filePath: String): Intent {
        val intent = Intent()
        // Both flag extras are written on every intent, whatever the category, before any helper
        // runs.
        intent.putExtra("oppo_filemanager_openflag", true)
        intent.putExtra("oplus_filemanager_openflag", true)
        return when (category) {
            // image
            4 -> {
                applyImageIntent(filePath, localFileUri, intent)
            }
            // audio
            8 -> {
                applyAudioIntent(localFileUri, intent)
            }
            // video
            16 -> {
                applyVideoIntent(localFileUri, intent)
            }
            else -> {
                // The injector can return null. In that case the comparison with true fails and
                // the path is treated as unsupported, so the category table decides.
                val fileExtensionConfig = Injector.injectFactory<FileExtensionConfig>()
                if (fileExtensionConfig?.supportsPath(filePath) == true) {
                    applyOtherIntent(filePath, localFileUri, intent)
                } else {
                    applyTypeByFlag(context, category, filePath, localFileUri, intent)
                }
            }
        }
    }

    /**
     * Below SDK 30, when the fold-animation feature is on, the intent is pinned to one fixed
     * package, so only that app can receive it. The package name is also recorded. In every other
     * case any audio handler can receive the intent.
     */
    fun applyAudioIntent(uri: Uri?, intent: Intent): Intent {
        LogUtils.verbose("listen one song")
        if (!VersionUtils.isSdkAtLeast30() && FeatureCompat.isFoldAnimation()) {
            intent.setPackage("com.oppo.music")
            CollectPrivacyUtils.collectPackage("com.oppo.music")
        }
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(uri, "audio/*")
        return intent
    }

    /**
     * On large-screen systems, IntentUtils.processIntentData receives the path as well as the uri
     * and sets the image data. On other systems only the uri is used.
     */
    fun applyImageIntent(path: String?, uri: Uri?, intent: Intent): Intent {
        intent.action = Intent.ACTION_VIEW
        if (FeatureCompat.isLargeScreenOs()) {
            IntentUtils.processIntentData(intent, uri, path, "image/*")
        } else {
            intent.setDataAndType(uri, "image/*")
        }
        // These two extras give the viewer this app's id and a back-label resource, so it can show
        // navigation back to this app.
        intent.putExtra("navigate_parent_package", KtAppUtils.getApplicationId())
        intent.putExtra("navigate_title_id", StringRes.string_back)
        return intent
    }

    fun applyVideoIntent(uri: Uri?, intent: Intent): Intent {
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(uri, "video/*")
        return intent
    }

    /**
     * Maps each category flag to an action and a MIME type through a fixed table. For example,
     * category 1048576 gets ACTION_VIEW with the OpenXML word-processing type. A category that is
     * not listed leaves the intent exactly as it came in, with no action set.
     */
    fun applyTypeByFlag(context: Context, category: Int, path: String?, uri: Uri?, intent: Intent): Intent {
        when (category) {
            // Int.MIN_VALUE is matched as a category value of its own and gets the bittorrent
            // type.
            Int.MIN_VALUE -> {
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(uri, "application/x-bittorrent")
            }
            3, 512, 1024 -> {
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(uri, "text/plain")
            }
            5 -> {
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(uri, "application/x-expandedbook")
            }
            6 -> {
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(uri, "application/x-chm")
            }
            // This branch sets no data or type. It sends the file path as an extra under an action
            // name chosen by three checks. Only API at least 27, OS at least 23 and a large-screen
            // OS together select the first action and its extra key. Every other combination uses
            // one of two other action names with the same path extra key.
            32 -> {
                if (CommonUtils.isApiAtLeast27()) {
                    if (VersionUtils.isOsAtLeast23()) {
                        if (FeatureCompat.isLargeScreenOs()) {
                            intent.action = "com.oplus.themestore.action.PREVIEW_THEME"
                            intent.putExtra("oplus_preview_theme_path", path)
                        } else {
                            intent.action = "oppo.intent.action.OPPO_PREVIEW_THEME"
                            intent.putExtra("oppo_preview_theme_path", path)
                        }
                    } else {
                        intent.action = "oppo.intent.action.OPPO_PREVIEW_THEME"
                        intent.putExtra("oppo_preview_theme_path", path)
                    }
                } else {
                    intent.action = "android.intent.action.OPPO_PREVIEW_THEME"
                    intent.putExtra("oppo_preview_theme_path", path)
                }
            }
            // Category 64 gets the APK type. Above API 27 the incoming uri is replaced by a
            // FileProvider content URI built from the path, when there is a path. Otherwise the
            // given uri is kept.
            64 -> {
                var apkUri = uri
                if (CommonUtils.isApiAbove27()) {
                    if (path != null) {
                        apkUri =
                            FileProvider.getUriForFile(context, StorageLocations.fileProviderAuthority, File(path))
                    }
                }
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(apkUri, APK_MIME_TYPE)
            }
            96 -> {
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(uri, "application/x-pkcs12")
            }
            112 -> {
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(uri, "application/pkix-cert")
            }
            256 -> {
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(uri, "text/html")
            }
            // CSV files are handled differently on each side of SDK 30.
            2048 -> {
                intent.action = Intent.ACTION_VIEW
                if (VersionUtils.isSdkAtLeast30()) {
                    // On SDK 30 and above the intent needs a path. An empty or null path is only
                    // logged, and the intent goes back with just the action set.
                    if (!path.isNullOrEmpty()) {
                        val authority: String = StorageLocations.fileProviderAuthority
                        val csvUri: Uri? = FileProvider.getUriForFile(context, authority, File(path))
                        intent.setDataAndType(csvUri, "text/comma-separated-values")
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // The stream extra is a string, either the content URI's text or, if the
                        // URI is null, the raw path.
                        intent.putExtra(Intent.EXTRA_STREAM, csvUri?.toString() ?: path)
                    } else {
                        LogUtils.debugWithTag(TAG, "CSV_TYPE open error, path is null!")
                    }
                } else {
                    intent.setDataAndType(uri, "text/comma-separated-values")
                    intent.putExtra(Intent.EXTRA_STREAM, path)
                }
            }
            // The type is set first, so the else branch still sends text/x-vcard even though it
            // attaches no data URI.
            4096 -> {
                intent.action = Intent.ACTION_VIEW
                intent.type = "text/x-vcard"
                // A content URI with a read grant is built only on SDK 30 and above when a path is
                // present. In every other case only the raw path goes into the stream extra.
                if (VersionUtils.isSdkAtLeast30() && !path.isNullOrEmpty()) {
                    val authority: String = StorageLocations.fileProviderAuthority
                    val vcfUri: Uri? = FileProvider.getUriForFile(context, authority, File(path))
                    intent.setDataAndType(vcfUri, "text/x-vcard")
                    intent.putExtra(Intent.EXTRA_STREAM, vcfUri?.toString() ?: path)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } else {
                    intent.putExtra(Intent.EXTRA_STREAM, path)
                }
            }
            // Both categories get the calendar type, along with the raw path as the stream extra.
            8192, 16384 -> {
                LogUtils.debugWithTag(TAG, "VCS_TYPE")
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(uri, "text/calendar")
                intent.putExtra(Intent.EXTRA_STREAM, path)
            }
            32768 -> {
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(uri, "application/msword")
            }
            524288 -> {
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(uri, "application/epub+zip")
            }
            1048576 -> {
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(
                    uri,
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                )
            }
            2097152 -> {
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(uri, "application/vnd.ms-excel")
            }
            4194304 -> {
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(uri, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
            }
            8388608 -> {
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(uri, "application/vnd.ms-powerpoint")
            }
            16777216 -> {
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(
                    uri,
                    "application/vnd.openxmlformats-officedocument.presentationml.presentation"
                )
            }
            33554432 -> {
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(uri, "application/pdf")
            }
            33554433 -> {
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(uri, "application/ofd")
            }
        }
        return intent
    }

    /**
     * Derives the MIME type from the path's extension. For example, for a path ending in ".xyz",
     * FileNameUtils supplies the extension and FileTypeHelper maps it to a type. The type may be
     * whatever FileTypeHelper returns for an unknown extension.
     */
    fun applyOtherIntent(path: String?, uri: Uri?, intent: Intent): Intent {
        val filterExtension = FileNameUtils.getFileExtension(path)
        val convertMimeType = FileTypeHelper.getMimeType(filterExtension)
        LogUtils.debugWithTag(TAG, "intentToOpenOther -> mimeType = $convertMimeType")
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(uri, convertMimeType)
        return intent
    }

    /**
     * Unlike applyTypeByFlag, this method asks FileTypeHelper for the MIME type of the category
     * instead of using the local table.
     */
    fun applyDefaultAppIntent(category: Int, uri: Uri?, intent: Intent): Intent {
        val mimeType = FileTypeHelper.getMimeTypeByType(category)
        LogUtils.debugWithTag(TAG, "obtainIntentForDefaultApp -> mimeType = $mimeType")
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(uri, mimeType)
        return intent
    }

    /**
     * Returns true when the activity starts. It returns false when no URI can be obtained or the
     * start throws. It returns null when the openability check fails, which lets callers tell a
     * refusal apart from a failure.
     */
    fun openAudioFiles(context: Context, fileItem: FileItem2, authorities: Array<String>?): Boolean? {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        // NEW_TASK is added here only, so this method can start an activity from a context that is
        // not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // An existing item URI gets read and write grants. Otherwise UriHelper builds a URI from
        // the item and the intent, and a null result ends the method with false.
        val originUri = if (fileItem.uri != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            fileItem.uri
        } else {
            UriHelper.getFileUri(fileItem, intent) ?: return false
        }
        intent.setDataAndType(originUri, "audio/*")
        // The check runs after the intent is fully built, so a refusal costs nothing but the
        // return value null.
        if (FileActionOpen.UnknownFileManager.instance.isOpenable(context, authorities).not()) {
            return null
        }
        try {
            // When the zoom window is showing, the user is told first that the file opens outside
            // window mode.
            if (UIConfigMonitor.isZoomWindowShow()) {
                ToastUtils.showToast(StringRes.toast_opened_without_window_mode)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            LogUtils.warnWithTag(TAG, "openAudioFiles : ${e.message}")
            return false
        }
        return true
    }

    /**
     * Picks a MIME type from a fixed list of office, PDF and OFD extensions and returns false for
     * any other extension. For example, "Report.DOCX" gives the extension "DOCX", which becomes
     * ".docx" and then application/vnd.ms-word. The grant, openability, toast and start steps
     * follow the same order as in openAudioFiles.
     */
    fun openOfficeFiles(context: Context, fileItem: FileItem2, authorities: Array<String>?): Boolean? {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        val originUri = if (fileItem.uri != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            fileItem.uri
        } else {
            // This call passes a third argument of null, unlike the two-argument call in
            // openAudioFiles.
            UriHelper.getFileUri(fileItem, intent, null) ?: return false
        }
        // FilenameUtils returns the text after the last dot. A name with no dot gives an empty
        // string, so extensionName stays null, no branch matches and the method returns false.
        val extension = FilenameUtils.getExtension(fileItem.path)
        var extensionName: String? = null
        if (!extension.isNullOrEmpty()) {
            extensionName = ".$extension".lowercase(Locale.getDefault())
        }
        // The name is already lowercase, and the comparisons also ignore case, so ".DOC" and
        // ".doc" match in the same way.
        if (extensionName?.equals(".doc", true) == true ||
            extensionName?.equals(".docx", true) == true ||
            extensionName?.equals(".dot", true) == true ||
            extensionName?.equals(".dotx", true) == true
        ) {
            intent.setDataAndType(originUri, "application/vnd.ms-word")
        } else if (extensionName?.equals(".pdf", true) == true ||
            extensionName?.equals(".pdfx", true) == true
        ) {
            intent.setDataAndType(originUri, "application/pdf")
        } else if (extensionName?.equals(".ofd", true) == true) {
            intent.setDataAndType(originUri, "application/ofd")
        } else if (extensionName?.equals(".ppt", true) == true ||
            extensionName?.equals(".pptx", true) == true ||
            extensionName?.equals(".pps", true) == true ||
            extensionName?.equals(".ppsx", true) == true ||
            extensionName?.equals(".pot", true) == true ||
            extensionName?.equals(".potx", true) == true
        ) {
            intent.setDataAndType(originUri, "application/vnd.ms-powerpoint")
        } else if (extensionName?.equals(".xls", true) == true ||
            extensionName?.equals(".xlsx", true) == true ||
            extensionName?.equals(".xlt", true) == true ||
            extensionName?.equals(".xltx", true) == true
        ) {
            intent.setDataAndType(originUri, "application/vnd.ms-excel")
        } else {
            return false
        }
        if (FileActionOpen.UnknownFileManager.instance.isOpenable(context, authorities).not()) {
            return null
        }
        try {
            if (UIConfigMonitor.isZoomWindowShow()) {
                ToastUtils.showToast(StringRes.toast_opened_without_window_mode)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            LogUtils.warnWithTag(TAG, "openOfficeFiles : ${e.message}")
            return false
        }
        return true
    }

    /**
     * Accepts only the .torrent extension and gives it the bittorrent type. Any other extension,
     * or no extension, returns false before the openability check runs.
     */
    fun openTorrentFiles(context: Context, fileItem: FileItem2, authorities: Array<String>?): Boolean? {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        val originUri = if (fileItem.uri != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            fileItem.uri
        } else {
            UriHelper.getFileUri(fileItem, intent, null) ?: return false
        }
        val extension = FilenameUtils.getExtension(fileItem.path)
        var extensionName: String? = null
        if (!extension.isNullOrEmpty()) {
            extensionName = ".$extension".lowercase(Locale.getDefault())
        }
        if (extensionName?.equals(".torrent", true) == true) {
            intent.setDataAndType(originUri, "application/x-bittorrent")
        } else {
            return false
        }
        if (FileActionOpen.UnknownFileManager.instance.isOpenable(context, authorities).not()) {
            return null
        }
        try {
            if (UIConfigMonitor.isZoomWindowShow()) {
                ToastUtils.showToast(StringRes.toast_opened_without_window_mode)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            LogUtils.warnWithTag(TAG, "openTorrentFiles : ${e.message}")
            return false
        }
        return true
    }

    /**
     * Only .rmvb, .rm and .ac3 are handled, all with the same realaudio type. A file such as
     * "clip.mp4" returns false here without starting anything.
     */
    fun openVideoFiles(context: Context, fileItem: FileItem2, authorities: Array<String>?): Boolean? {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        val originUri = if (fileItem.uri != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            fileItem.uri
        } else {
            UriHelper.getFileUri(fileItem, intent) ?: return false
        }
        val extension = FilenameUtils.getExtension(fileItem.path)
        var extensionName: String? = null
        if (!extension.isNullOrEmpty()) {
            extensionName = ".$extension".lowercase(Locale.getDefault())
        }
        when {
            extensionName?.equals(".rmvb", true) == true ||
                extensionName?.equals(".rm", true) == true ||
                extensionName?.equals(".ac3", true) == true -> {
                intent.setDataAndType(originUri, "video/x-pn-realaudio")
            }
            else -> {
                return false
            }
        }
        // As in the other open methods, null means the openability rule refused the open, while
        // false means the intent could not be built or started.
        if (FileActionOpen.UnknownFileManager.instance.isOpenable(context, authorities).not()) {
            return null
        }
        try {
            if (UIConfigMonitor.isZoomWindowShow()) {
                ToastUtils.showToast(StringRes.toast_opened_without_window_mode)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            LogUtils.warnWithTag(TAG, "openVideoFiles : ${e.message}")
            return false
        }
        return true
    }
}
