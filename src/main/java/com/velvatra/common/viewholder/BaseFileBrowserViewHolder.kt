/*
 * Binds file-browser list rows. It picks an icon for application entries and fills a detail line
 * with a file's size or a folder's item count. isApkFile and getFileIconResId compare the row
 * path, ignoring case, with the shared Downloads and Documents paths. bindFileSize checks a cache
 * owned by the caller, and on a miss it computes the text on an IO coroutine and posts it back.
 * Callers must set the detail view's tag to the row path first, because the posted result is
 * applied only while that tag still matches.
 */
package com.velvatra.common.viewholder

import android.content.Context
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.filelist.FileItem2
import com.velvatra.common.DrawableResIds
import com.velvatra.common.MyApplication
import com.velvatra.common.StringResIds
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.imageloader.application.ApplicationInfoDetail
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileImageLoader
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.StorageUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

abstract class BaseFileBrowserViewHolder(convertView: View) : BaseNormalViewHolder(convertView) {

    /**
     * Returns 0 for any path other than those two folders, so use it only after isApkFile is true,
     * as showApkIconIfNeed does.
     */
    open fun getFileIconResId(file: FileItem2): Int {
        return if (getDownloadsPath().equals(file.path, ignoreCase = true)) {
            DrawableResIds.main_category_download
        } else if (getDocumentsPath().equals(file.path, ignoreCase = true)) {
            DrawableResIds.ic_file_doc
        } else {
            0
        }
    }


    open fun isApkFile(file: FileItem2): Boolean {
        return getDownloadsPath().equals(file.path, ignoreCase = true) ||
                getDocumentsPath().equals(file.path, ignoreCase = true)
    }


    fun showApkIconIfNeed(file: FileItem2, apkIcon: ImageView, isGrid: Boolean = false) {
        val fileLocalType = file.localType
        val fileOriginPackage = file.originPackage
        FileManagerLog.debugWithTag(
            "BaseFileBrowserVH",
            "showApkIconIfNeed apkIcon = $apkIcon file.mLocalType = $fileLocalType file.originPackage = $fileOriginPackage"
        )

        // A folder row gets a fixed drawable, and any other application entry needs a non-empty
        // originPackage before an icon is loaded.
        val isAPKDir = isApkFile(file)
        // local type 2: application entry
        if (2 == file.localType &&
            (!file.originPackage.isNullOrEmpty() || isAPKDir)
        ) {
            apkIcon.visibility = View.VISIBLE

            if (isAPKDir) {
                apkIcon.setImageResource(getFileIconResId(file))
            } else {
                // The loader gets a fresh item that carries only the package name, not the row's
                // other fields.
                val fInfo = FileItem2().apply {
                    originPackage = file.originPackage
                }
                FileImageLoader.instance.loadApplicationIcon(
                    fInfo,
                    apkIcon,
                    { _: ApplicationInfoDetail -> FileManagerLog.debugWithTag("BaseFileBrowserVH", "showApkIconIfNeed") },
                    isGrid
                )
            }
        } else {
            apkIcon.visibility = View.GONE
        }
    }

    fun bindFileSize(
        context: Context,
        file: FileItem2,
        detail: TextView,
        path: String,
        sizeCache: HashMap<String, String>,
        threadManager: ThreadManager,
        showMergedSizeTime: Boolean
    ) {
        // The size and the modified time are key parts (a folder that gains or loses files is
        // counted again); the time shown beside the size is the modified time.
        val sizeKey = file.size
        val modified = file.dateModified
        // The key includes the hidden-files flag, so toggling it gives new keys and folder counts
        // are recomputed. Example: "/sdcard/" + "a.txt" + 120 + 1700000000000 + true.
        val cacheKey = path + file.fileName + sizeKey + modified + FileDisplayHelper.isHiddenFilesShown()

        val cachedSize = sizeCache[cacheKey]
        // An empty cached string counts as a miss and is computed again.
        if (!cachedSize.isNullOrEmpty()) {
            // The date is merged in only when the caller asks for it and the modified time is set,
            // so a zero time shows the size alone.
            if (showMergedSizeTime && modified != 0L) {
                val timeString = CommonUtils.formatDateTimeShort(context, modified)
                detail.text = CommonUtils.formatSizeAndLabel(context, cachedSize, timeString)
            } else {
                detail.text = cachedSize
            }
            return
        }

        // The text is cleared first so a recycled row does not show the previous file's text while
        // the new value loads.
        detail.text = ""

        // Work starts only when the context is a BaseVMActivity, so it is tied to that activity's
        // lifecycle. With any other context nothing is computed and the text stays blank.
        val lifecycleOwner = context as? BaseVMActivity
        lifecycleOwner?.lifecycleScope?.launch(Dispatchers.IO) {
            val sizeText = if (file.isDirectory) {
                // The flag is true when hidden files are not shown, which matches the hidden flag
                // in the key. The count both selects the plural form and fills in the number.
                val count = JavaFileHelper.countFiles(file, !FileDisplayHelper.isHiddenFilesShown())
                MyApplication.getContext().resources.getQuantityString(
                    StringResIds.text_x_items,
                    count,
                    count
                )
            } else {
                StorageUtils.getSizeText(file)
            }

            // If the row was rebound to another path in the meantime, the tag differs and the
            // result is neither shown nor cached. This method writes the cache only inside this
            // posted block.
            detail.post {
                val tag = detail.tag as? String
                if (path == tag) {
                    sizeCache[cacheKey] = sizeText
                    if (showMergedSizeTime && modified != 0L) {
                        val timeString = CommonUtils.formatDateTimeShort(context, modified)
                        detail.text = CommonUtils.formatSizeAndLabel(context, sizeText, timeString)
                    } else {
                        detail.text = sizeText
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The path is built once per process on first use and then shared by every holder.
         */
        private val downloadDirLazy = lazy {
            @Suppress("DEPRECATION")
            Environment.getExternalStorageDirectory().absolutePath +
                    File.separator +
                    Environment.DIRECTORY_DOWNLOADS
        }

        private val documentsDirLazy = lazy {
            @Suppress("DEPRECATION")
            Environment.getExternalStorageDirectory().absolutePath +
                    File.separator +
                    Environment.DIRECTORY_DOCUMENTS
        }

        fun getDownloadsPath(): String = downloadDirLazy.value
        fun getDocumentsPath(): String = documentsDirLazy.value

    }
}
