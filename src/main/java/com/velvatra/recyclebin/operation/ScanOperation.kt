/*
 * Checks a pending delete or recycle before it runs. From either FileItem2 items or plain paths,
 * doInBackground decides whether any item lies outside internal storage and adds up the byte size
 * of everything involved, walking directories recursively. The walk stops as soon as the running
 * total reaches the space limit, and the result then carries ERROR_SPACE_LIMIT. getResultItems
 * hands back the file list, the total and the external flag. Like the erase operation, it observes
 * the activity lifecycle from construction until its result is posted.
 */
package com.velvatra.recyclebin.operation

import android.app.Activity
import androidx.activity.ComponentActivity
import app.filelist.FileItem2
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.LogUtils
import app.compat.FeatureCompat
import app.compat.MediaStoreCompat
import app.recyclebin.dialog.ScanOperationListener
import app.fileinfo.DestPathHolder
import recycle.bin.RecycleBinManager

class ScanOperation(
    activity: ComponentActivity, listener: ScanOperationListener, combineStrategy: Int
) : BaseOperation<Activity>(activity, listener) {

    var mFiles: ArrayList<FileItem2>? = null
    var mListPaths: ArrayList<String>? = null

    /**
     * A running byte total shared by every size check and returned in the scan result.
     * doInBackground resets it at the start of each run.
     */
    var mTotalSize: Long = 0
    /**
     * Once set to true by any external item, it stays true; no code here clears it.
     */
    var mIncludesExternal: Boolean = false
    /**
     * A value of 1 makes doInBackground classify the files before scanning them.
     */
    val mFlag: Int = combineStrategy
    var mIsRecycle: Boolean = false

    companion object {
        private const val TAG = "ScanOperation"

        // 500 MB
        private const val SPACE_LIMIT = 524288000L
        /**
         * The result status reported when the limit is reached.
         */
        private const val ERROR_SPACE_LIMIT = -5
    }

    init {
        activity.runOnUiThread {
            activity.lifecycle.addObserver(this)
        }
        // 1001 is the recycle operation code
        mIsRecycle = (listener.recycleFileParameters.mParamState == 1001)
    }

    override fun getResultItems(): ResultLists {
        // Only mFiles is passed back, so a scan started from mListPaths returns no item list.
        return ScanResultLists(null, null, mFiles, mTotalSize, mIncludesExternal)
    }

    override fun onPostExecute(result: OperationResult) {
        super.onPostExecute(result)
        onDestroy()
    }

    override fun addFiles(files: ArrayList<FileItem2>?): Boolean {
        if (mFiles != null) {
            LogUtils.warnWithTag(
                TAG, "addFiles already add a task"
            )
            return false
        }
        if (files != null) {
            mFiles = ArrayList(files)
            return true
        }
        return false
    }

    fun checkIncludeExternalFileByFile(files: ArrayList<FileItem2>?) {
        if (files == null || files.isEmpty()) {
            LogUtils.errorWithTag(
                TAG, "checkIncludeExternalFileByFile files empty"
            )
            return
        }
        // return@loop skips only the current item, so after the first external item the rest are
        // passed over without a query. Example: internal, external, internal leaves the flag true.
        files.forEach loop@{
            if (mIncludesExternal) {
                return@loop
            }
            mIncludesExternal = !RecycleBinManager.getInstance().isInternalPath(it.path)
        }
    }

    fun checkIncludeExternalFileByPath(paths: ArrayList<String>?) {
        if (paths == null || paths.isEmpty()) {
            LogUtils.errorWithTag(
                TAG, "checkIncludeExternalFileByPath files empty"
            )
            return
        }
        paths.forEach loop@{ item ->
            val fileItem = DestPathHolder(item)
            if (mIncludesExternal) {
                return@loop
            }
            mIncludesExternal = !RecycleBinManager.getInstance().isInternalPath(fileItem.path)
        }
    }

    fun checkRecycleLimitSize(file: FileItem2): Boolean {
        // Adds the item's own size, then walks its listing. A nested call's return value is
        // ignored, but the shared total is rechecked right after it, so reaching the limit at any
        // depth ends the walk.
        if (mTotalSize >= SPACE_LIMIT) {
            LogUtils.errorWithTag(
                TAG, "checkRecycleLimitSize reach limit"
            )
            return true
        }
        mTotalSize += file.size

        val list = JavaFileHelper.listFileItems(
            file, !mIsRecycle && !FileDisplayHelper.isHiddenFilesShown()
        )
        // A null listing ends this branch without reaching the limit.
        list ?: return false

        list.forEach {
            if (!it.isDirectory) {
                mTotalSize += it.size
            } else {
                checkRecycleLimitSize(it)
            }

            if (mTotalSize >= SPACE_LIMIT) {
                LogUtils.warnWithTag(
                    TAG,
                    "checkRecycleLimitSize reach limit mTotalSize: $mTotalSize"
                )
                return true
            }
        }
        return false
    }

    fun checkRecycleLimitSizeByFile(files: ArrayList<FileItem2>?): Boolean {
        if (files == null || files.isEmpty()) {
            LogUtils.errorWithTag(
                TAG, "checkRecycleLimitSizeByFile files empty"
            )
            return false
        }

        // On light versions this returns no limit, although the external check has already run.
        if (FeatureCompat.isLightVersion()) {
            LogUtils.warnWithTag(
                TAG, "lightVersion not need check size, file Delete Directly"
            )
            return false
        }

        // Example: a 300 MiB file followed by a 250 MiB file makes 576716800 bytes, at or above
        // 524288000, so true is returned without reading later items.
        files.forEach {
            if (it.isDirectory) {
                checkRecycleLimitSize(it)
            } else {
                mTotalSize += it.size
            }

            if (mTotalSize >= SPACE_LIMIT) {
                LogUtils.warnWithTag(
                    TAG,
                    "checkRecycleLimitSize reach limit mTotalSize: $mTotalSize"
                )
                return true
            }
        }
        return false
    }

    fun checkRecycleLimitSizeByPath(paths: ArrayList<String>?): Boolean {
        if (paths == null || paths.isEmpty()) {
            LogUtils.errorWithTag(
                TAG, "checkRecycleLimitSizeByPath files empty"
            )
            return false
        }

        if (FeatureCompat.isLightVersion()) {
            LogUtils.warnWithTag(
                TAG, "lightVersion not need check size, file Delete Directly"
            )
            return false
        }

        paths.forEach { item ->
            val file = DestPathHolder(item)
            if (file.isDirectory) {
                checkRecycleLimitSize(file)
            } else {
                mTotalSize += file.size
            }

            if (mTotalSize >= SPACE_LIMIT) {
                LogUtils.warnWithTag(
                    TAG,
                    "checkRecycleLimitSize reach limit mTotalSize: $mTotalSize"
                )
                return true
            }
        }
        return false
    }

    override fun doInBackground(vararg voids: Void): OperationResult {
        mTotalSize = 0
        try {
            when {
                // mFiles wins when both inputs are set. The failure count is always 0, and only
                // the status carries the limit error.
                mFiles != null -> {
                    if (mFlag == 1) {
                        MediaStoreCompat.classifyFiles(mFiles!!)
                    }
                    checkIncludeExternalFileByFile(mFiles)
                    val res = checkRecycleLimitSizeByFile(mFiles)
                    return OperationResult(
                        countItems(),
                        0,
                        if (!res) 0 else ERROR_SPACE_LIMIT
                    )
                }
                mListPaths != null -> {
                    checkIncludeExternalFileByPath(mListPaths)
                    val res = checkRecycleLimitSizeByPath(mListPaths)
                    return OperationResult(
                        countItems(),
                        0,
                        if (!res) 0 else ERROR_SPACE_LIMIT
                    )
                }
            }
        } catch (e: Exception) {
            LogUtils.warnWithTag(
                TAG, "doInBackground failed $e"
            )
        }
        // Reached after an exception or when there is no input, and reports success for the
        // counted items.
        return OperationResult(countItems(), 0, 0)
    }

    override fun onDestroy() {
        val activity = contextRef.get()
        activity?.runOnUiThread {
            (activity as? ComponentActivity)?.lifecycle?.removeObserver(this)
        }
        super.onDestroy()
    }

    fun countItems(): Int {
        // Prefers mListPaths, the opposite of the order doInBackground uses.
        return mListPaths?.size ?: mFiles?.size ?: 0
    }

}
