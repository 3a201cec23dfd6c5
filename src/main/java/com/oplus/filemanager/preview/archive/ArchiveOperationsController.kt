/*
 * Opens files from the archive preview by first offering them to FileExistChecker and falling back
 * to the normal file-click handling. openFile runs this inside previewModel.launchSafely because
 * onActionOpen is a suspend function.
 */
package com.oplus.filemanager.preview.archive

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.filelist.FileItem2
import app.upgrade.FileExistChecker
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.preview.core.PreviewOperationsController
import com.oplus.filemanager.preview.core.PreviewViewModel

class ArchiveOperationsController(
    fragment: Fragment,
    previewModel: PreviewViewModel,
    selectPathsCache: MutableMap<Int, List<String?>?>
) : PreviewOperationsController(fragment, previewModel, selectPathsCache) {

    companion object {
        private const val TAG = "ArchiveOperationsController"
    }

    private suspend fun onActionOpen(
        activity: FragmentActivity,
        fileBean: FileItem2
    ) {
        // A true result means the file was already handled, so the normal click path is skipped.
        if (FileExistChecker.checkExistAndOpen(activity, fileBean)) {
            FileManagerLog.debugWithTag(TAG, "onActionOpen: open as OTA package.")
            return
        }
        normalController.onFileClick(activity, fileBean, null)
    }

    override fun openFile(activity: FragmentActivity, fileBean: FileItem2) {
        previewModel.launchSafely {
            onActionOpen(activity, fileBean)
        }
    }
}
