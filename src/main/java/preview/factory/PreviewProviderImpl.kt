/*
 * Picks the preview screen for a file in two steps. getOperationType classifies a FileItem2 into a
 * code, and createItemList maps that code to a fragment, so both when-blocks must use the same
 * numbers.
 */
package preview.factory

import android.content.Context
import apkpreview.ApkPreviewFragment
import app.fileop.FileBrowserCallback
import app.fileop.FileListView
import app.fileop.FileOperator
import app.filelist.FileItem2
import app.selection.heapup.SelectionHeapUpFragment
import app.thumbnail2.FileTypeChecker
import archive.preview.ArchivePreviewFragment
import audiopreview.AudioPreviewFragment
import com.oplus.filemanager.preview.remote.RemotePreviewFragment
import defaultpreview.UnknownPreviewFragment
import renbetec.RenbeTecFragment
import filemanager.preview.VideoPreviewFragment
import imagepreview.ImagePreviewFragment

object PreviewProviderImpl : FileOperator {

    override fun createItemList(operationType: Int): FileBrowserCallback {
        // Codes outside 2 to 8 open UnknownPreviewFragment. That includes the 1 that
        // getOperationType returns for unmatched files.
        return when (operationType) {
            2 -> ImagePreviewFragment()
            3 -> AudioPreviewFragment()
            4 -> VideoPreviewFragment()
            5 -> ApkPreviewFragment()
            6 -> RenbeTecFragment()
            7 -> ArchivePreviewFragment()
            8 -> RemotePreviewFragment()
            else -> UnknownPreviewFragment()
        }
    }

    override fun createEmptySelection(): FileListView {
        return SelectionHeapUpFragment()
    }

    override fun getOperationType(context: Context, fileBean: FileItem2): Int {
        val checker = FileTypeChecker(context)
        // Checks run in order and the first match wins, so a remote image file gets 8 and opens
        // the remote preview, not the image one.
        return when {
            checker.isRemoteFile(fileBean) -> 8
            checker.isApkFile(fileBean) -> 5
            checker.isArchiveFile(fileBean) -> 7
            checker.isAudioFile(fileBean) -> 3
            checker.isImageFile(fileBean) -> 2
            checker.isVideoFile(fileBean) -> 4
            checker.isDocFile(fileBean) -> 6
            else -> 1
        }
    }
}
