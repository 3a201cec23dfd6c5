/*
 * Gathers the figures for a file-detail dialog covering one or more FileItem2 entries and reports
 * them through notifyObserver. executeAction first binds the single item's own info and posts the
 * bean so the dialog can appear. It then walks every item, recursing into folders to add file
 * counts, folder counts and byte totals to the same shared FileDetailObserver.FileDetailBean. The
 * dismiss listener set in init links the dialog to the work: closing the dialog while the bean is
 * cancelable cancels the scan. afterRun removes that link before posting the final bean or code
 * -1002.
 */
package com.velvatra.fileoperate.detail

import android.content.DialogInterface
import androidx.lifecycle.LifecycleOwner
import app.fileaction.ActionNotifier
import app.filelist.FileItem2
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.LogUtils
import com.oplus.filemanager.provider.FileLabelMappingDbHelper
import com.oplus.filemanager.provider.FileLabelMappingRecycleDBHelper
import java.io.File

class FileDetailAction(
    lifecycle: LifecycleOwner,
    originFiles: List<FileItem2>,
    directory: Boolean = false
) : ActionNotifier(lifecycle) {

    companion object {
        private const val TAG = "FileActionDetail"
    }

    /**
     * Own copy of originFiles, so clearing it in onReset and afterRun leaves the caller's list
     * untouched.
     */
    var files: ArrayList<FileItem2>

    /**
     * One bean filled in place and passed with every success notification, so anyone holding it
     * sees the counts change.
     */
    private val detailBean: FileDetailObserver.FileDetailBean = FileDetailObserver.FileDetailBean()


    init {
        files = ArrayList(originFiles)
        // Cancels at most once: the listener clears itself, and afterRun also drops it and turns
        // off cancelable, so closing the dialog after completion does not cancel.
        detailBean.dismissListener = DialogInterface.OnDismissListener {
            if (detailBean.cancelable) {
                cancel()
            }
            detailBean.dismissListener = null
        }
        detailBean.directory = directory
    }

    override fun onReset() {
        files.clear()
        super.onReset()
    }

    override fun release() {
        detailBean.clearListener()
        super.release()
    }

    override fun executeAction(): Boolean {
        if (files.isNotEmpty()) {
            // 如果是获取文件夹详情，或者获取文件详情
            if (files.size == 1) {
                if (JavaFileHelper.fileExists(files[0])) {
                    detailBean.bindFileInfo(files[0])
                    fillChildInfo(detailBean)
                } else {
                    // Code 1 is the one FileDetailObserver.interceptResult answers with a
                    // file-not-exist toast.
                    notifyObserver(1)
                    return false
                }
            }
            // Posted before the scan so the dialog can open early; afterRun posts the same bean
            // again once the counts are final.
            notifyObserver(0, detailBean)
            // 0: single file, 1: single directory, 2: multiple items
            detailBean.type = when {
                files.size == 1 -> if (files[0].isDirectory) 1 else 0
                else -> 2
            }
            for (it in files) {
                if (isCancelled()) {
                    return false
                }
                if (it.isDirectory) {
                    it.path?.let { path ->
                        if (path.isNotEmpty()) {
                            scanDirectory(File(path))
                        }
                    }
                } else {
                    detailBean.fileCount++
                    detailBean.totalSize += it.size
                }
            }
        } else {
            LogUtils.debugWithTag(TAG, "source file/directory is null or empty")
            return false
        }
        return !isCancelled()
    }

    fun fillChildInfo(fileDetailBean: FileDetailObserver.FileDetailBean) {
        fileDetailBean.path?.let {
            // In directory mode the recycle table is looked up by mimeType, which bindFileInfo
            // fills from a FileEntity's originPath; otherwise the lookup uses path. Each label's
            // id goes to childSizes and its name to childPaths at the same index. Both lists are
            // replaced rather than appended to, so a null result leaves them empty.
            val labels = if (fileDetailBean.directory) {
                FileLabelMappingRecycleDBHelper.getLabelsByPath(fileDetailBean.mimeType ?: "")
            } else {
                FileLabelMappingDbHelper.getFileLabelsByPath(it)
            }
            val sizes = ArrayList<Long>()
            val paths = ArrayList<String>()
            labels?.forEach {
                sizes.add(it.id)
                paths.add(it.name ?: "")
            }
            fileDetailBean.childSizes.clear()
            fileDetailBean.childPaths.clear()
            fileDetailBean.childSizes.addAll(sizes)
            fileDetailBean.childPaths.addAll(paths)
        }
    }

    /**
     * Counts the folder itself too. For example, a folder holding a 100-byte file and one empty
     * subfolder adds 2 to folderCount and 1 to fileCount. It adds 100 plus both folders' length()
     * to totalSize.
     */
    private fun scanDirectory(file: File) {
        if (!file.exists()) {
            return
        }
        detailBean.totalSize += file.length()
        // The listing flag is true only when hidden files are not shown and the bean is not in
        // directory mode.
        detailBean.folderCount++
        JavaFileHelper.listJavaFiles(
            file,
            !FileDisplayHelper.isHiddenFilesShown() && !detailBean.directory
        )?.let {
            // A null listing skips the loop; the cancel check here stops deep recursion early, and
            // the caller's loop checks again.
            for (item in it) {
                if (isCancelled()) {
                    return
                }
                if (item.isDirectory) {
                    scanDirectory(item)
                } else {
                    detailBean.fileCount++
                    detailBean.totalSize += item.length()
                }
            }
        }
    }

    fun isBusy(): Boolean {
        return isRunning() || detailBean.showing
    }

    override fun afterRun(success: Boolean) {
        files.clear()
        // Turning cancelable off keeps a later dismissal from cancelling an action that has
        // already finished.
        detailBean.cancelable = false
        detailBean.dismissListener = null
        if (success) {
            notifyObserver(0, detailBean)
        } else {
            notifyObserver(-1002)
        }
    }
}
