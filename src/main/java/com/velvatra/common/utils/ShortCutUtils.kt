/*
 * Builds, pins and refreshes home-screen shortcuts that open a file, and records the content ids
 * behind them in a global setting. createShortCut turns a FileItem2 into a ShortcutInfo through
 * createShortcutInfo, which pairs a label, an icon from getIcon and an intent from
 * createOpenIntent, then asks ShortcutManager to pin it. checkDisableShortCut later walks the
 * pinned shortcuts on the IO dispatcher, rebuilds those whose file changed or whose id was asked
 * for, pushes them through updateShortcuts and then rewrites the id list with saveShortcutIds.
 * Each shortcut id is the file path, so the refresh and the duplicate check key on that id, while
 * the recorded list keys on the numeric last segment of each intent's data Uri. Icon loading
 * blocks on Glide futures, and createShortcutInfo runs it inside runBlocking on the IO dispatcher.
 */
package com.velvatra.common.utils

import android.app.PendingIntent
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.PersistableBundle
import android.provider.Settings
import androidx.lifecycle.lifecycleScope
import com.velvatra.common.ColorRes
import com.velvatra.common.DrawableResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.thumbnail.FileThumbnailSignature
import com.velvatra.thumbnail.ThumbnailManager
import com.velvatra.thumbnail.audio.AudioThumbnailNew
import com.velvatra.thumbnail.audio.AudioThumbnailResult
import com.velvatra.thumbnail.audio.AudioThumbnailTransformation
import com.velvatra.thumbnail.doc.DocThumbnail
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.google.gson.JsonSyntaxException
import app.compat.FeatureCompat
import app.filelist.FileItem2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import transform.DrmFileModel
import transform.RoundedCornersTransformation
import org.apache.commons.io.FilenameUtils
import java.io.File

/**
 * Holds no state of its own: pinned shortcuts live in ShortcutManager and the recorded ids live in
 * the global setting named below.
 */
object ShortCutUtils {
    private const val TAG = "ShortCutUtils"

    /**
     * Settings.Global key whose value is the recorded content ids, written with Kotlin's
     * List.toString, for example "[12, 15]", and read back through GsonUtil.fromJson2 as a String
     * array; a value that fails to parse counts as an empty list.
     */
    private const val FILE_MANAGER_SHORTCUT_ID_LIST = "file_manager_shortcut_id_list"

    /**
     * Pushes rebuilt shortcuts to ShortcutManager and then records the content id of each one's
     * intent data. An empty list makes no platform call and returns true; false is returned only
     * when something inside runCatching throws.
     */
    @JvmStatic
    fun updateShortcuts(context: Context, updatePinnedShortcutsList: List<ShortcutInfo>): Boolean {
        val shortcutManager = context.getSystemService(ShortcutManager::class.java)
        FileManagerLog.debugWithTag(TAG, "updatePinnedShortcutsList.isNotEmpty == ${updatePinnedShortcutsList.isNotEmpty()}")
        if (updatePinnedShortcutsList.isNotEmpty()) {
            kotlin.runCatching {
                shortcutManager.updateShortcuts(updatePinnedShortcutsList)
                for (shortcutInfo in updatePinnedShortcutsList) {
                    appendShortcutId(context, shortcutInfo.intent?.data)
                }
                FileManagerLog.debugWithTag(TAG, "updateShortcuts success")
            }.onFailure {
                FileManagerLog.errorWithTag(TAG, "updateShortcuts onFailure: ${it.message}")
                // onFailure is inline, so this return leaves updateShortcuts itself rather than
                // just the lambda.
                return false
            }
        }
        return true
    }

    /**
     * Adds one content id to the recorded list without removing duplicates. Example: stored ids 12
     * and 15 plus a uri ending in /20 give a list written back as "[12, 15, 20]"; appending 20
     * again would store it twice. A null uri or a non-numeric last segment returns before any
     * settings access.
     */
    @JvmStatic
    fun appendShortcutId(context: Context, uri: Uri?) {
        // ContentUris.parseId reads the last path segment as a Long; a non-numeric segment throws
        // NumberFormatException, which becomes null so the elvis returns early.
        val id: Long = try {
            if (uri != null) ContentUris.parseId(uri) else null
        } catch (e: NumberFormatException) {
            null
        } ?: return
        val jsonStr = Settings.Global.getString(context.contentResolver, FILE_MANAGER_SHORTCUT_ID_LIST)
        // A null or empty setting means nothing has been recorded yet.
        val existingIds: Array<String> = if (jsonStr.isNullOrEmpty()) {
            emptyArray()
        } else {
            try {
                GsonUtil.fromJson2(jsonStr, Array<String>::class.java)
            } catch (e: JsonSyntaxException) {
                FileManagerLog.debug(e.message)
                emptyArray()
            }
        }
        val idSet = existingIds.toMutableList()
        idSet.add(id.toString())
        try {
            // Writing global settings needs a system-level permission; without it the
            // SecurityException is logged and the stored value stays as it was.
            Settings.Global.putString(context.contentResolver, FILE_MANAGER_SHORTCUT_ID_LIST, idSet.toString())
        } catch (securityException: SecurityException) {
            FileManagerLog.debug(securityException.message)
        }
    }

    /**
     * Replaces the recorded list with the content ids of every currently pinned shortcut, so ids
     * appended for shortcuts that have since been unpinned drop out. Shortcuts with no intent data
     * or a non-numeric last segment are skipped, and an empty pinned list writes "[]".
     */
    @JvmStatic
    fun saveShortcutIds(context: Context) {
        val shortcutManager = context.getSystemService(ShortcutManager::class.java)
        val pinnedShortcutsList = shortcutManager.pinnedShortcuts
        FileManagerLog.debugWithTag(TAG, "pinnedShortcutsList size ${pinnedShortcutsList.size}")
        val ids = ArrayList<String>()
        for (pinnedShortcut in pinnedShortcutsList) {
            val id: Long = try {
                val uri = (pinnedShortcut.intent as Intent?)?.data
                // continue inside the try expression skips this shortcut when its intent carries
                // no data Uri.
                if (uri != null) ContentUris.parseId(uri) else continue
            } catch (e: NumberFormatException) {
                FileManagerLog.debug(e.message)
                continue
            }
            ids.add(id.toString())
        }
        try {
            // The whole list is written each time; nothing from the previous value is merged in.
            Settings.Global.putString(context.contentResolver, FILE_MANAGER_SHORTCUT_ID_LIST, ids.toString())
        } catch (securityException: SecurityException) {
            FileManagerLog.debug(securityException.message)
        }
    }

    /**
     * Returns the id of the pinned shortcut whose intent data carries the given content id.
     */
    @JvmStatic
    fun findShortcutIdByFileId(context: Context?, fileId: Long): String? {
        // A null context gives null, the same result as no match.
        if (context == null) {
            return null
        }
        val pinnedShortcutsList = context.getSystemService(ShortcutManager::class.java).pinnedShortcuts
        for (pinnedShortcut in pinnedShortcutsList) {
            // Shortcuts whose data Uri is missing or non-numeric cannot match and are passed over.
            val id: Long? = try {
                val uri = pinnedShortcut.intent?.data
                if (uri != null) ContentUris.parseId(uri) else null
            } catch (e: NumberFormatException) {
                null
            }
            if (id == null || fileId != id) {
                continue
            }
            // The first match wins; the returned value is the shortcut id, which
            // createShortcutInfo sets to the file path.
            return pinnedShortcut.id
        }
        return null
    }

    /**
     * Runs the refresh on the IO dispatcher inside the activity's lifecycleScope, which is
     * cancelled when the activity is destroyed. Ids in idsToRefresh are rebuilt even when their
     * stored modification time still matches the file.
     */
    @JvmStatic
    fun checkDisableShortCut(context: BaseVMActivity, idsToRefresh: List<String>? = null) {
        FileManagerLog.debugWithTag(TAG, "checkDisableShortCut in thread")
        context.lifecycleScope.launch(Dispatchers.IO) {
            updatePinnedShortcutsList(context, idsToRefresh)
            // Runs after the update so the recorded list is rebuilt from the pinned set as it
            // stands once updateShortcuts has appended its ids.
            saveShortcutIds(context)
        }
    }

    /**
     * Rebuilds pinned shortcuts whose file was modified or whose id was asked for.
     */
    private fun updatePinnedShortcutsList(context: Context, idsToRefresh: List<String>?) {
        val shortcutManager = context.getSystemService(ShortcutManager::class.java)
        val pinnedShortcutsList = shortcutManager.pinnedShortcuts
        val pinnedShortcutsListNew = ArrayList<ShortcutInfo>()
        FileManagerLog.debugWithTag(TAG, "Update pinnedShortcutsListNew size ${pinnedShortcutsList.size}")
        for (pinnedShortcut in pinnedShortcutsList) {
            // A missing extra gives null, and null passes the != false test below, so only
            // shortcuts that explicitly carry false are skipped.
            val shortCutGenFileManager = pinnedShortcut.intent?.extras?.getBoolean("shortcut_from_file_manager")
            // The shortcut id is the file path, so this checks the file on disk; shortcuts whose
            // file is gone are left untouched here.
            val isFileExist = fileExists(pinnedShortcut.id)
            if (shortCutGenFileManager != false && isFileExist) {
                // Folder and archive intents from createOpenIntent carry no localType, so they
                // read the default 0 and are rebuilt only if isSupportedType accepts 0.
                val type = pinnedShortcut.intent?.extras?.getInt("localType") ?: 0
                if (!ShortCutUtils.isSupportedType(type)) continue
                val file = ShortCutUtils.getExistingFile(pinnedShortcut.id)
                // fileModified is stored by createOpenIntent only on its ACTION_VIEW branch; when
                // extras exist but lack it, this reads 0.
                val oldDateModified = pinnedShortcut.intent?.extras?.getLong("fileModified", 0)
                val fileDateModified = file?.lastModified() ?: 0
                FileManagerLog.debugWithTag(TAG, "oldDateModified $oldDateModified")
                FileManagerLog.debugWithTag(TAG, "lastModified $fileDateModified")
                // Example: a stored 1000 against a file now reporting 2000 rebuilds the shortcut,
                // while equal values skip this block. oldDateModified is null only when the intent
                // or its extras are missing.
                if (oldDateModified == null || oldDateModified != fileDateModified) {
                    FileManagerLog.debugWithTag(TAG, "update id： ${pinnedShortcut.id}")
                    // The FileItem2 carries only path, name, size, date and type; the path is the
                    // shortcut id again, so the rebuilt ShortcutInfo replaces the pinned one with
                    // the same id.
                    val fileItem = FileItem2()
                    fileItem.path = pinnedShortcut.id
                    fileItem.name = FilenameUtils.getName(pinnedShortcut.id)
                    fileItem.size = file?.length() ?: 0
                    fileItem.dateModified = file?.lastModified() ?: 0
                    fileItem.fileType = type
                    pinnedShortcutsListNew.add(ShortCutUtils.createShortcutInfo(context, fileItem))
                }
                // A shortcut that was both modified and listed in idsToRefresh is built twice, and
                // both copies go into the same update list.
                if (idsToRefresh != null && idsToRefresh.contains(pinnedShortcut.id)) {
                    val fileItem = FileItem2()
                    fileItem.path = pinnedShortcut.id
                    fileItem.name = FilenameUtils.getName(pinnedShortcut.id)
                    fileItem.size = file?.length() ?: 0
                    fileItem.dateModified = file?.lastModified() ?: 0
                    fileItem.fileType = type
                    pinnedShortcutsListNew.add(ShortCutUtils.createShortcutInfo(context, fileItem))
                }
            }
        }
        // Called even when nothing changed; updateShortcuts returns early on an empty list.
        updateShortcuts(context, pinnedShortcutsListNew)
    }

    /**
     * Asks the launcher to pin a shortcut for the file and reports through callback. An already
     * pinned shortcut with the same id, the path, gives false with no request. Otherwise callback
     * gets requestPinShortcut's result, which is true once the request is sent, not once the user
     * accepts it; any exception gives false.
     */
    @JvmStatic
    fun createShortCut(
        context: Context,
        file: FileItem2,
        callback: ResultCallback
    ) {
        FileManagerLog.debugWithTag(TAG, "createShortCut file $file")
        val shortcutManager = context.getSystemService(ShortcutManager::class.java)
        FileManagerLog.debugWithTag(TAG, "isRequestPinShortcutSupported ${shortcutManager.isRequestPinShortcutSupported}")
        val id = file.path
        val hasSameId = ShortCutUtils.isShortcutPinned(id, shortcutManager)
        if (hasSameId) {
            FileManagerLog.debugWithTag(TAG, "hasSameId show toast")
            callback.onResult(false)
            return
        }
        val pinShortcutInfo = ShortCutUtils.createShortcutInfo(context, file)
        // The result intent becomes an immutable broadcast PendingIntent that the system sends
        // back once the shortcut is pinned.
        val intent = shortcutManager.createShortcutResultIntent(pinShortcutInfo)
        val successCallback = PendingIntent.getBroadcast(
            context,
            0, intent, PendingIntent.FLAG_IMMUTABLE
        )
        val result = kotlin.runCatching {
            val requested = shortcutManager.requestPinShortcut(pinShortcutInfo, successCallback.intentSender)
            // The id is recorded as soon as the request is sent, before the user confirms the pin.
            if (requested) {
                ShortCutUtils.appendShortcutId(context, pinShortcutInfo.intent?.data)
            }
            requested
        }
        result.onFailure {
            FileManagerLog.errorWithTag(TAG, "requestPinShortcut failed: $it")
            callback.onResult(false)
            return
        }
        result.onSuccess {
            callback.onResult(it)
        }
    }

    /**
     * True when any pinned shortcut's id equals id exactly; platform ids are non-null, so a null
     * id never matches. Paths are compared as plain strings, so "/a/b" and "/a//b" count as
     * different.
     */
    @JvmStatic
    fun isShortcutPinned(id: String?, shortcutManager: ShortcutManager): Boolean {
        val pinnedShortcutsList = shortcutManager.pinnedShortcuts
        FileManagerLog.debugWithTag(TAG, "pinnedShortcutsList ${pinnedShortcutsList.size}")
        return pinnedShortcutsList.any { shortcutInfo ->
            if (shortcutInfo.id == id) {
                FileManagerLog.debugWithTag(TAG, "same id: $id")
                true
            } else {
                false
            }
        }
    }

    /**
     * True for exactly five listed type values; createOpenIntent uses it to choose the archive
     * preview branch.
     */
    private fun isArchiveType(fileBean: FileItem2): Boolean =
        fileBean.fileType == 128
                || fileBean.fileType == 536870912
                || fileBean.fileType == 1073741824
                || fileBean.fileType == 805306368
                || fileBean.fileType == 1342177280

    /**
     * Types the refresh accepts: the four listed values plus whatever FileTypeHelper.isDocType
     * accepts. Shortcuts of any other type are never rebuilt by updatePinnedShortcutsList.
     */
    private fun isSupportedType(type: Int): Boolean {
        return when (type) {
            4,
            16,
            8,
            1610612736 -> true

            else -> FileTypeHelper.isDocType(type)
        }
    }

    /**
     * Picks one of three intents. A directory, or a path AndroidDataHelper reports as under
     * Android data, gets the in-app browse action with CurrentDir; an archive type gets the
     * compress preview action with a zip type; everything else gets ACTION_VIEW with a type chosen
     * by fileType. Every branch sets shortcut_from_file_manager to true, which the refresh reads.
     */
    private fun createOpenIntent(context: Context, fileBean: FileItem2): Intent {
        var openIntent: Intent
        val filePath: String?
        if (fileBean.isDirectory
            || AndroidDataHelper.startsWithAndroidData(fileBean.path ?: "")
        ) {
            openIntent = Intent()
            openIntent.action = "oplus.intent.action.filemanager.BROWSER_FILE"
            openIntent.putExtra("CurrentDir", fileBean.path)
            openIntent.putExtra("fromDetail", true)
            openIntent.putExtra("shortcut_from_file_manager", true)
            // CLEAR_TASK with NEW_TASK starts the browser in a fresh task, dropping whatever that
            // task already held.
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            return openIntent
        } else {
            if (isArchiveType(fileBean)) {
                openIntent = Intent("oppo.intent.action.ACTION_COMPRESS_PREVIEW")
                openIntent.addCategory(Intent.CATEGORY_DEFAULT)
                openIntent.putExtra("shortcut_from_file_manager", true)
                // Same getFileUri arguments as the view branch below, so the data Uri is produced
                // by the same rule.
                val uri = UriHelper.getFileUri(
                    fileBean,
                    openIntent,
                    getFileCategory(fileBean.path),
                    true,
                    true
                )
                openIntent.setDataAndType(uri, "application/zip")
                openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                return openIntent
            }

            openIntent = Intent(Intent.ACTION_VIEW)
            openIntent.addCategory(Intent.CATEGORY_DEFAULT)
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            openIntent.putExtra("shortcut_from_file_manager", true)
            // fileModified and localType are what updatePinnedShortcutsList later compares and
            // filters on, and only this branch stores them.
            openIntent.putExtra("fileModified", fileBean.dateModified)
            openIntent.putExtra("localType", fileBean.fileType)
            filePath = fileBean.path
            // The media uri first (isSD): its id is what appendShortcutId records and
            // findShortcutIdByFileId matches when the media side reports a file's new id.
            val uri = UriHelper.getFileUri(fileBean, openIntent, getFileCategory(filePath), true, true)
            val fileType = fileBean.fileType
            // Most cases only set a MIME type on the same uri; cases 32, 2048 and 4096 change the
            // action or return early.
            when (fileType) {
                Int.MIN_VALUE -> {
                    openIntent.setDataAndType(uri, "application/x-bittorrent")
                }

                33554433 -> {
                    openIntent.setDataAndType(uri, "application/ofd")
                }

                1048576 -> {
                    openIntent.setDataAndType(uri, "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                }

                524288 -> {
                    openIntent.setDataAndType(uri, "application/epub+zip")
                }

                2097152 -> {
                    openIntent.setDataAndType(uri, "application/vnd.ms-excel")
                }

                4194304 -> {
                    openIntent.setDataAndType(uri, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                }

                8388608 -> {
                    openIntent.setDataAndType(uri, "application/vnd.ms-powerpoint")
                }

                16777216 -> {
                    openIntent.setDataAndType(uri, "application/vnd.openxmlformats-officedocument.presentationml.presentation")
                }

                4 -> {
                    // Extra keys for the receiving viewer are added only for type 4.
                    openIntent.putExtra("single-media-id", true)
                    openIntent.putExtra("enable_thumbLine_preview", false)
                    openIntent.putExtra("file-type", 2)
                    openIntent.setDataAndType(uri, "image/*")
                }

                5 -> {
                    openIntent.setDataAndType(uri, "application/x-expandedbook")
                }

                6 -> {
                    openIntent.setDataAndType(uri, "application/x-chm")
                }

                16 -> {
                    openIntent.setDataAndType(uri, "video/*")
                }

                8 -> {
                    openIntent.setDataAndType(uri, "audio/*")
                }

                33554432 -> {
                    openIntent.setDataAndType(uri, "application/pdf")
                }

                96 -> {
                    openIntent.setDataAndType(uri, "application/x-pkcs12")
                }

                // Type 32 replaces ACTION_VIEW with a theme-preview action and passes the path as
                // an extra instead of setting data; which action string and extra key are used
                // depends on the API check, the OS check and the large-screen check, in that
                // order.
                32 -> {
                    if (CommonUtils.isApiAtLeast27()) {
                        if (AndroidVersion.isOsAtLeast23()) {
                            if (FeatureCompat.isLargeScreenOs()) {
                                openIntent.action = "com.oplus.themestore.action.PREVIEW_THEME"
                                openIntent.putExtra(
                                    "oplus_preview_theme_path",
                                    filePath
                                )
                            } else {
                                openIntent.action = "oppo.intent.action.OPPO_PREVIEW_THEME"
                                openIntent.putExtra("oppo_preview_theme_path", filePath)
                            }
                        } else {
                            openIntent.action = "oppo.intent.action.OPPO_PREVIEW_THEME"
                            openIntent.putExtra("oppo_preview_theme_path", filePath)
                        }
                    } else {
                        openIntent.action = "android.intent.action.OPPO_PREVIEW_THEME"
                        openIntent.putExtra("oppo_preview_theme_path", filePath)
                    }
                }

                112 -> {
                    openIntent.setDataAndType(uri, "application/pkix-cert")
                }

                256 -> {
                    openIntent.setDataAndType(uri, "text/html")
                }

                2048 -> {
                    // Without a path the intent is returned with no data or type set.
                    if (filePath.isNullOrEmpty()) {
                        FileManagerLog.debugWithTag(TAG, "CSV_TYPE open error, path is null!")
                        return openIntent
                    }
                    openIntent.setDataAndType(uri, "text/x-vcard")
                    openIntent.putExtra(Intent.EXTRA_STREAM, filePath)
                }

                // Type 4096 always returns from here; on SDK 30 and above with a path the content
                // uri is attached with read permission, otherwise only the type and the path extra
                // are set.
                4096 -> {
                    openIntent.type = "text/x-vcard"
                    if (AndroidVersion.isSdkAtLeast30() && !filePath.isNullOrEmpty()) {
                        openIntent.setDataAndType(uri, "text/x-vcard")
                        openIntent.putExtra(Intent.EXTRA_STREAM, filePath)
                        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        return openIntent
                    }
                    openIntent.putExtra(Intent.EXTRA_STREAM, filePath)
                    return openIntent
                }

                8192, 16384 -> {
                    FileManagerLog.debugWithTag(TAG, "VCS_TYPE")
                    openIntent.setDataAndType(uri, "text/calendar")
                    openIntent.putExtra(Intent.EXTRA_STREAM, filePath)
                }

                32768 -> {
                    openIntent.setDataAndType(uri, "application/msword")
                }

                // Three types open as plain text; the action is already ACTION_VIEW, so
                // reassigning it changes nothing.
                3, 512, 1024 -> {
                    openIntent.action = Intent.ACTION_VIEW
                    openIntent.setDataAndType(uri, "text/plain")
                }

                else -> {
                    val mimeType = FileTypeHelper.getMimeTypeByType(fileBean.fileType)
                    // A wildcard type is not set, leaving only the data uri so the type can be
                    // resolved from it.
                    if (mimeType == "*/*") {
                        openIntent.data = uri
                    } else {
                        openIntent.setDataAndType(uri, mimeType)
                    }
                }
            }
            return openIntent
        }
    }

    /**
     * Two-step lookup: the path-based type is replaced by its sub type only when the first lookup
     * returns 1, and the result is then mapped through the context-aware getFileType. The value
     * feeds getFileUri in both file branches of createOpenIntent.
     */
    private fun getFileCategory(filePath: String?): Int {
        val type = FileTypeHelper.getFileType(filePath)
        val category = if (type == 1) FileTypeHelper.getSubType(filePath) else type
        return FileTypeHelper.getFileType(MyApplication.getAppContext(), category, filePath)
    }

    /**
     * Builds the ShortcutInfo whose id is the file path, which isShortcutPinned and the refresh
     * key on. The label is the trimmed name, and the platform builder rejects an empty short
     * label, so a null or blank name makes building fail.
     */
    @JvmStatic
    fun createShortcutInfo(context: Context, file: FileItem2): ShortcutInfo {
        val id = file.path
        FileManagerLog.debugWithTag(TAG, "id:$id")
        val originalName: String? = file.name?.trim()
        val name: String = originalName ?: ""
        FileManagerLog.debugWithTag(TAG, "name:$name")
        // Glide's submit().get() blocks and refuses to run on the main thread, so the icon is
        // loaded on an IO thread while the caller waits; a caller on the main thread is still
        // blocked for the whole load.
        val icon = runBlocking(Dispatchers.IO) { getIcon(context, file) }
        val intent = createOpenIntent(context, file)
        val builder = ShortcutInfo.Builder(context, id)
        builder.setShortLabel(name)
        builder.setLongLabel(name)
        builder.setIcon(icon)
        builder.setIntent(intent)
        val appContext = MyApplication.getAppContext()
        val getResult = appContext.getString(StringRes.toast_file_not_exist)
        // Shown by the launcher when the shortcut is disabled.
        builder.setDisabledMessage(getResult)
        val bundle = PersistableBundle()
        // SKIP_CONFIRM is stored in the shortcut's extras; its effect depends on whatever reads
        // those extras.
        bundle.putBoolean("SKIP_CONFIRM", true)
        builder.setExtras(bundle)
        return builder.build()
    }

    /**
     * Same build as createShortcutInfo except that the shortcut id is supplied. The refresh treats
     * every shortcut id as a file path, so an id that is not a path makes fileExists false and the
     * shortcut is never rebuilt there.
     */
    @JvmStatic
    fun createShortcutInfoWithId(context: Context, file: FileItem2, id: String): ShortcutInfo {
        FileManagerLog.debugWithTag(TAG, "id:$id")
        val originalName: String? = file.name?.trim()
        val name: String = originalName ?: ""
        FileManagerLog.debugWithTag(TAG, "name:$name")
        val icon = runBlocking(Dispatchers.IO) { getIcon(context, file) }
        val intent = createOpenIntent(context, file)
        val builder = ShortcutInfo.Builder(context, id)
        builder.setShortLabel(name)
        builder.setLongLabel(name)
        builder.setIcon(icon)
        builder.setIntent(intent)
        val appContext = MyApplication.getAppContext()
        val getResult = appContext.getString(StringRes.toast_file_not_exist)
        builder.setDisabledMessage(getResult)
        val bundle = PersistableBundle()
        bundle.putBoolean("SKIP_CONFIRM", true)
        builder.setExtras(bundle)
        return builder.build()
    }

    /**
     * Null for a missing file lets callers fall back to size and date 0.
     */
    private fun getExistingFile(filePath: String): File? {
        val file = File(filePath)
        return if (file.exists()) file else null
    }

    /**
     * The refresh passes shortcut ids here, treating each id as a path.
     */
    fun fileExists(path: String): Boolean {
        return File(path).exists()
    }

    /**
     * Chooses a drawable by fileType, falls back to a default, then turns it into a bitmap Icon.
     * Types 4 and 16 load a Glide frame, 1610612736 goes through the MIME check in
     * getUnknownDrawable, 128 uses a default by name category, audio and doc types try thumbnails,
     * 1536 uses a fixed card drawable, and icon types use the type icon. A null result takes the
     * default drawable, framed by addWhiteBackground except for type 2.
     */
    @JvmStatic
    fun getIcon(context: Context, baseFileBean: FileItem2): Icon {
        FileManagerLog.debugWithTag(TAG, "getIcon type ${baseFileBean.fileType}")
        var targetDrawable: Drawable? =
            if (baseFileBean.fileType == 4 || baseFileBean.fileType == 16) {
                getVideoImageDrawable(context, baseFileBean)
            } else if (baseFileBean.fileType == 1610612736) {
                getUnknownDrawable(context, baseFileBean)
            } else if (baseFileBean.fileType == 128) {
                getAppDrawable(context, baseFileBean)
            } else FileTypeHelper.run {
                // Branch order matters: a type that is both audio and doc takes the audio branch.
                when {
                    isAudioType(baseFileBean.fileType) -> {
                        getAudioDrawable(context, baseFileBean)
                    }
                    isDocType(baseFileBean.fileType) -> {
                        getDocDrawable(context, baseFileBean)
                    }
                    baseFileBean.fileType == 1536 -> {
                        context.resources.getDrawable(
                            DrawableResIds.grid_album_set_card_case,
                            null
                        )
                    }
                    isIconType(baseFileBean.fileType) -> {
                        getDrawableByType(
                            context,
                            baseFileBean
                        )
                    }
                    else -> {
                        null
                    }
                }
            }
        FileManagerLog.debugWithTag(TAG, "targetDrawable $targetDrawable")
        // Reached when a thumbnail load failed, doc thumbnails are unsupported or no branch
        // matched.
        if (targetDrawable == null) {
            targetDrawable = FileIconUtils.getDefaultDrawable(
                context,
                baseFileBean.fileType,
                true
            )
            if (baseFileBean.fileType != 2) {
                targetDrawable = addWhiteBackground(context, targetDrawable)
                FileManagerLog.debugWithTag(TAG, "show default targetDrawable and dealDefTargetDrawable")
            }
        }
        FileManagerLog.debugWithTag(TAG, "display targetDrawable $targetDrawable")
        val bitmap = targetDrawable?.let { DragUtils.drawableToBitmap(it) }
        return when (bitmap) {
            // drawableToBitmap produced nothing, or no drawable was found, so a fixed folder
            // resource stands in.
            null -> Icon.createWithResource(context, DrawableResIds.ic_file_folder_icon)
            else -> Icon.createWithBitmap(bitmap)
        }
    }

    /**
     * Type icon framed by addWhiteBackground; a null type icon gives null, sending getIcon to its
     * default path.
     */
    private fun getDrawableByType(context: Context, fileItemInfo: FileItem2): Drawable? {
        return addWhiteBackground(
            context,
            FileIconUtils.getIconDrawable(context, fileItemInfo.fileType)
        )
    }

    /**
     * Returns null when doc thumbnails are unsupported, so getIcon uses the default. Otherwise the
     * DocThumbnail model carries path, date and size, and the final height argument differs only
     * for types 8388608 and 16777216.
     */
    private fun getDocDrawable(context: Context, fileBean: FileItem2): Drawable? {
        val supportThumbnail = ThumbnailManager.isDocThumbnailSupported(context)
        FileManagerLog.debugWithTag(
            TAG,
            "isDocType -> isDocThumbnailSupported=$supportThumbnail"
        )
        val targetDrawable: Drawable? = if (supportThumbnail) {
            val fileName = fileBean.path ?: ""
            val docSignature = DocThumbnail(
                fileName, fileBean.dateModified,
                fileBean.size
            )
            val size: Int = FileIconUtils.getThumbnailSize(fileBean.fileType)
            if (fileBean.fileType == 8388608 || fileBean.fileType == 16777216) {
                displayThumbnail(
                    context,
                    fileBean,
                    docSignature,
                    size,
                    size,
                    FileImageLoader.pptThumbHeight
                )
            } else {
                displayThumbnail(
                    context,
                    fileBean,
                    docSignature,
                    size,
                    size,
                    FileImageLoader.otherThumbHeight
                )
            }

        } else {
            null
        }
        return targetDrawable
    }

    /**
     * The audio file resource serves as both placeholder and error image; displayThumbnail returns
     * null when the result has no bitmap, and getIcon then falls back.
     */
    private fun getAudioDrawable(context: Context, fileBean: FileItem2): Drawable? {
        val atn = AudioThumbnailNew(
            fileBean.path ?: "", fileBean.dateModified,
            fileBean.size
        )
        val fileResId = DrawableResIds.ic_file_audio
        return displayThumbnail(
            context, fileBean,
            atn, fileResId, fileResId
        )
    }

    /**
     * The icon for this type comes from the name's category, with the path used when the name is
     * null or empty; no file contents are read.
     */
    private fun getAppDrawable(context: Context, fileBean: FileItem2): Drawable? {
        var name = fileBean.name
        if (name.isNullOrEmpty()) {
            name = fileBean.path
        }
        val fileType = FileTypeHelper.categoryOf(name)
        val targetDrawable = addWhiteBackground(
            context,
            FileIconUtils.getDefaultDrawable(context, fileType, true)
        )
        return targetDrawable
    }

    /**
     * Works from the path's MIME type: video/ or image/ loads a Glide frame, audio/ uses the
     * default drawable for type 8, and any other or missing MIME uses the default for 1610612736.
     * A null path returns null.
     */
    private fun getUnknownDrawable(context: Context, baseFileBean: FileItem2): Drawable? {
        val filePath = baseFileBean.path
        var targetDrawable: Drawable? = null
        if (filePath != null) {
            val mineType = FileTypeHelper.getMimeType(filePath)

            if (!mineType.isNullOrEmpty()) {
                if (mineType.startsWith("video/") || mineType.startsWith("image/")) {
                    return getVideoImageDrawable(context, baseFileBean)
                }
            }
            val defaultDraw: Drawable? = if (!mineType.isNullOrEmpty()) {
                if (mineType.startsWith("audio/")) {
                    FileIconUtils.getDefaultDrawable(context, 8, true)
                } else {
                    FileIconUtils.getDefaultDrawable(
                        context,
                        1610612736,
                        true
                    )
                }
            } else {
                FileIconUtils.getDefaultDrawable(context, 1610612736, true)
            }
            targetDrawable = addWhiteBackground(context, defaultDraw)
        }
        return targetDrawable
    }

    /**
     * Loads a 120 by 120 center-cropped drawable synchronously through Glide; any thrown error is
     * logged and null returned. For type 1610612736 the model is a DrmFileModel of the path
     * instead of a file Uri.
     */
    private fun getVideoImageDrawable(context: Context, fileBean: FileItem2): Drawable? {
        var drawable: Drawable? = null
        val fileUri = Uri.fromFile(File(fileBean.path))
        var drmPath: String? = null
        if (fileBean.fileType == 1610612736) {
            drmPath = fileBean.path
        }
        // The cache key concatenates date, size and layout direction, so a change to any of them
        // misses the cache. Example: date 1700, size 42 and left-to-right give "170042false7".
        val signature = ObjectKey(
            "" + fileBean.dateModified + fileBean.size + CommonUtils.isRtl() + "7"
        )
        val thumbOption = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .signature(signature)
            .transform(CenterCrop())
            .override(120, 120)
        // Types 4, 16 and 8 use their own resource as placeholder and error image; others get the
        // generic placeholder and no error image.
        val resImgRes = when (fileBean.fileType) {
            4 -> DrawableResIds.ic_file_image
            16 -> DrawableResIds.ic_file_video
            8 -> DrawableResIds.ic_file_audio
            else -> null
        }
        val thumbDrawOption = if (null == resImgRes) {
            thumbOption
                .placeholder(DrawableResIds.thumbnail_load_default_place_holder)
        } else {
            thumbOption.placeholder(resImgRes)
                .error(resImgRes)
        }
        kotlin.runCatching {
            val builder = Glide.with(context)
                .asDrawable()
            if (drmPath.isNullOrEmpty()) {
                builder.load(fileUri)
            } else {
                builder.load(DrmFileModel(drmPath))
            }
            // frame(0L) asks Glide's video decoder for the frame at time zero when the source is a
            // video.
            thumbDrawOption.frame(0L)
            drawable = builder
                .apply(thumbDrawOption)
                .submit()
                .get()
        }.onFailure {
            FileManagerLog.errorWithTag(TAG, "display: Glide with ${it.message}")
        }
        FileManagerLog.debugWithTag(TAG, "return targetDrawable $drawable")
        return drawable
    }

    /**
     * Draws the source drawable centered on a white square bitmap.
     */
    @JvmStatic
    fun addWhiteBackground(context: Context, sourceDrawable: Drawable?): Drawable? {
        var bitmap: Bitmap? = null
        var targetDrawable: Drawable? = null
        if (sourceDrawable != null) {
            bitmap = DragUtils.drawableToBitmap(sourceDrawable)
        }
        // A null source gives 0 by 0, so the canvas is 20 by 20 but nothing is drawn and null is
        // returned.
        val frontW = bitmap?.width ?: 0
        val frontH = bitmap?.height ?: 0
        FileManagerLog.debugWithTag(TAG, "frontW $frontW front_h $frontH")

        // The square's side is the longer edge plus 20. Example: 100 by 80 gives 120 by 120, and
        // the bitmap is drawn at (10, 20) so it sits centered.
        val backW = maxOf(frontW, frontH) + 20
        val backH = maxOf(frontW, frontH) + 20
        var backBitmap = Bitmap.createBitmap(backW, backH, Bitmap.Config.ARGB_8888)
        backBitmap.eraseColor(context.resources.getColor(ColorRes.color_white, null))

        bitmap?.also {
            val newBitmap: Bitmap = Bitmap.createBitmap(
                backBitmap.width,
                backBitmap.height,
                backBitmap.config!!
            )
            FileManagerLog.debugWithTag(TAG, "newBitmap width ${newBitmap.width}")
            FileManagerLog.debugWithTag(TAG, "newBitmap height ${newBitmap.height}")
            val canvas = Canvas(newBitmap)
            val matrix = Matrix()
            val scaleWidth: Float = 1f
            val scaleHeight: Float = 1f
            matrix.postScale(scaleWidth, scaleHeight)
            // The matrix is identity, so newBM is a same-size copy of the source bitmap.
            val newBM: Bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
            canvas.drawBitmap(newBM,
                (backBitmap.width - bitmap.width) / 2f,
                (backBitmap.height - bitmap.height) / 2f,
                null)
            // The converted source and the first square are recycled; only newBitmap survives,
            // inside the returned drawable.
            it.recycle()
            backBitmap.recycle()
            backBitmap = newBitmap
            targetDrawable = BitmapDrawable(context.resources, backBitmap)
        }
        return targetDrawable
    }

    /**
     * Synchronous Glide load keyed by FileThumbnailSignature of path, date and size, so changing
     * any of them bypasses cached thumbnails. Only AudioThumbnailNew and DocThumbnail models are
     * loaded; any other sign returns null. Failures are logged and give null.
     */
    fun displayThumbnail(
        context: Context,
        fileBean: FileItem2,
        sign: Any?,
        errorRes: Int,
        placeholderRes: Int = -1,
        wh: Int = -1,
    ): Drawable? {
        FileManagerLog.debugWithTag(TAG, "displayThumbnail wh:$wh")
        val path = fileBean.path
        val dateModified = fileBean.dateModified
        val dataSize = fileBean.size
        val signature = FileThumbnailSignature(path ?: "", dateModified, dataSize)
        val option = RequestOptions.signatureOf(signature)
        val transformation = CenterCrop()
        FileManagerLog.debugWithTag(TAG, "transformation CenterCrop")
        val thumbOption = option.transform(transformation)
        var targetDrawable: Drawable? = null
        if (sign is AudioThumbnailNew) {
            runCatching {
                // The audio result is an AudioThumbnailResult, so CenterCrop is wrapped in
                // AudioThumbnailTransformation to apply to that type; the size is fixed at 120 and
                // wh is not used.
                val thumbDrawOption = thumbOption.transform(
                    AudioThumbnailResult::class.java,
                    AudioThumbnailTransformation(transformation)
                )
                val targetResult =
                    Glide.with(context)
                        .`as`(AudioThumbnailResult::class.java)
                        .load(sign)
                        .apply(thumbDrawOption)
                        .override(120, 120)
                        .placeholder(placeholderRes)
                        .error(errorRes)
                        .submit()
                        .get()
                FileManagerLog.debugWithTag(TAG, "displayThumbnail Audio -> targetResult is $targetResult")
                // A result without a bitmap becomes null so the caller uses a default icon.
                val resultBitmap = targetResult.mBitmap
                targetDrawable = if (resultBitmap != null) {
                    BitmapDrawable(context.resources, resultBitmap)
                } else {
                    null
                }
            }.onFailure {
                FileManagerLog.errorWithTag(TAG, "AudioThumbnailNew onFailure: ${it.message}")
            }
        } else if (sign is DocThumbnail) {
            runCatching {
                val transform = RoundedCornersTransformation(
                    0f,
                    CommonUtils.isRtl(),
                    true,
                    true,
                    true,
                    true
                )
                // Sets the flag on the caller's DocThumbnail before loading, so it is part of the
                // model Glide receives.
                sign.isShortcut = true
                val targetResult: Drawable? =
                    Glide.with(context)
                        .asDrawable()
                        .load(sign)
                        .apply(thumbOption)
                        .transform(transform)
                        .override(wh, wh)
                        .placeholder(placeholderRes)
                        .error(errorRes)
                        .submit()
                        .get()
                FileManagerLog.debugWithTag(TAG, "displayThumbnail Doc -> targetResult is $targetResult")
                targetDrawable = targetResult
            }.onFailure {
                FileManagerLog.errorWithTag(TAG, "DocThumbnail onFailure: ${it.message}")
            }
        }
        return targetDrawable
    }

    /**
     * Receives one call per createShortCut: false on a duplicate id or a thrown error, otherwise
     * the pin request's return value.
     */
    interface ResultCallback {
        fun onResult(success: Boolean)
    }
}
