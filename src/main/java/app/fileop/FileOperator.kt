/*
 * Builds selection views and operation callbacks from three abstract factory steps. For an
 * operation, a type is chosen from the context and file, the matching callback is built, and then
 * its shouldShowDialog is called with that same context and file.
 */
package app.fileop

import android.content.Context
import app.filelist.FileItem2

interface FileOperator {
    fun createSelection(selection: List<FileItem2>): FileListView {
        return createEmptySelection().apply {
            showFiles(selection)
        }
    }

    fun createOperation(context: Context, fileBean: FileItem2): FileBrowserCallback {
        return createItemList(getOperationType(context, fileBean)).apply {
            shouldShowDialog(context, fileBean)
        }
    }

    fun getOperationType(context: Context, fileBean: FileItem2): Int
    fun createItemList(type: Int): FileBrowserCallback
    fun createEmptySelection(): FileListView
}
