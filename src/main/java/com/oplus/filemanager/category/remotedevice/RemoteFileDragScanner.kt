/*
 * Turns a selection of file items into drag-and-drop data. scanFiles collects MIME types and clip
 * URIs for each item. Through addMediaPath, it also records the original paths of items whose URIs
 * are remote. It then builds a ClipDescription whose extras hold those paths and the items as
 * JSON, registers the URIs with PCConnectAction and wraps everything in a DragScanResult. The
 * result code depends on whether the source is remote and, if it is not, on the layout type. An
 * over-limit selection or a missing layout type ends the scan early with no clip data.
 */
package com.oplus.filemanager.category.remotedevice

import android.content.ClipDescription
import android.content.Context
import android.net.Uri
import android.os.PersistableBundle
import app.filelist.FileItem2
import app.filelist.RemoteFileBean
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.dragselection.FileDragDropScanner
import com.velvatra.common.dragselection.ScanData
import com.velvatra.common.utils.GsonUtil
import com.velvatra.common.utils.PCConnectAction
import com.oplus.dropdrag.SelectionTracker.LAYOUT_TYPE
import com.oplus.dropdrag.dragdrop.DragScanResult
import dragdata.DragDataUtils

open class RemoteFileDragScanner(
    context: Context,
    dragListener: RemoteDragListener?,
    private val layoutType2: LAYOUT_TYPE?,
    private val isRemoteSource: Boolean,
) : FileDragDropScanner(context, dragListener, layoutType2, false) {

    override fun scanFiles(files: ArrayList<*>): DragScanResult {
        var uri: Uri?
        val clipTypes = ArrayList<String>()
        val data = ScanData(ArrayList(), clipTypes, 0)
        val clipUris = ArrayList<Uri?>()
        val noneMediaPathList = ArrayList<String>()
        // Every element must be a FileItem2, or the cast throws. Items skipped for their type add
        // no MIME type, URI or path.
        for (file in files) {
            val fileItem = file as FileItem2
            // Files of this type are only counted and not added to the drag data
            if (fileItem.fileType == 1610612736) {
                data.drmCount += 1
                continue
            }
            if (fileItem.fileType == 1) {
                DragUtils.addMimeType(fileItem, data.clipTypes)
            } else {
                DragUtils.getMimeType(fileItem.fileType)?.let { data.clipTypes.add(it) }
            }

            // Each produced URI is checked right away, so the path list follows the same order as
            // the items.
            uri = buildClipUri(fileItem, data, clipUris)
            addMediaPath(uri, fileItem, noneMediaPathList)

            // The limit is checked after every item against the items gathered so far. An oversize
            // selection therefore returns code 4 at once, with no clip data, and none of its URIs
            // reach PCConnectAction.
            if (exceedsLimit(data.items.size)) {
                return DragScanResult(4, null, null, null, null, null)
            }
        }

        // This line is reached only after the loop finishes. Without a layout type the result is
        // code 3, again before any URI is registered.
        val layoutType2 = layoutType2 ?: return DragScanResult(3, null, null, null, null, null)

        val isList = layoutType2 == LAYOUT_TYPE.LIST
        val clipDescription = ClipDescription("", clipTypes.toTypedArray())
        PCConnectAction.addUris(ArrayList(clipUris.filterNotNull()))
        val persistableBundle = PersistableBundle()
        persistableBundle.putStringArray(
            "key_none_media_path_list",
            noneMediaPathList.toTypedArray()
        )
        // The whole input list is serialized, including items skipped for their type.
        persistableBundle.putString("files_key", GsonUtil.toJson2(files))
        clipDescription.extras = persistableBundle
        // A remote source takes precedence over layout, so a remote scan gives code 5 even in list
        // layout. Otherwise list layout gives 8, and any other layout gives 7. All three report
        // files.size, so three files with one skipped for its type still report 3.
        return if (isRemoteSource) {
            DragScanResult(
                5,
                DragUtils.buildClipData(clipDescription, data.items),
                null, null,
                files.size,
                null
            )
        } else if (isList) {
            DragScanResult(
                8,
                DragUtils.buildClipData(clipDescription, data.items),
                null, null,
                files.size,
                null
            )
        } else {
            DragScanResult(
                7,
                DragUtils.buildClipData(clipDescription, data.items),
                null, null,
                files.size,
                null
            )
        }
    }

    /**
     * Records a path only for remote URIs. In that case fileItem must be a RemoteFileBean, or the cast
     * throws.
     */
    fun addMediaPath(uri: Uri?, fileItem: FileItem2?, noneMediaPathList: ArrayList<String>) {
        // A null URI or a non-remote URI leaves the list unchanged, and so does a null
        // originalPath.
        if (uri != null) {
            val mediaPath = uri.toString()
            if (DragDataUtils.isRemoteUri(mediaPath)) {
                (fileItem as RemoteFileBean).originalPath?.let { noneMediaPathList.add(it) }
            }
        }
    }
}
