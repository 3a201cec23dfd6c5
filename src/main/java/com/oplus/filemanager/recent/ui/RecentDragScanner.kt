/*
 * Scans the dragged recent files and turns them into clip data for a drag. Each existing file adds
 * MIME types and a URI to the ScanData lists, while DRM files are only counted. The scan stops
 * with status 4 once exceedsLimit trips. If no item was collected but DRM files were seen it
 * reports status 1. Otherwise buildClipResult wraps the collected types and items, and the entry
 * passed at construction decides the status.
 */
package com.oplus.filemanager.recent.ui

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.net.Uri
import com.velvatra.common.dragselection.DragUtils
import com.velvatra.common.dragselection.FileDragDropScanner
import com.velvatra.common.dragselection.ScanData
import com.velvatra.common.fileutils.JavaFileHelper
import com.oplus.dropdrag.SelectionTracker
import com.oplus.dropdrag.dragdrop.DragScanResult
import com.oplus.dropdrag.dragdrop.DragScannerListener
import app.filelist.FileItem2
import model.RecentEntry

class RecentDragScanner(
    context: Context,
    scannerListener: DragScannerListener,
    layoutType: SelectionTracker.LAYOUT_TYPE,
    private val recentItem1: RecentEntry?
) : FileDragDropScanner(context, scannerListener, layoutType, false) {

    override fun scanFiles(fileList: ArrayList<*>): DragScanResult {
        val files = fileList.mapTo(ArrayList()) { it as FileItem2? }
        val clipItems = ArrayList<ClipData.Item>()
        val clipTypes = ArrayList<String>()
        val scanData = ScanData(clipItems, clipTypes, 0)
        val tempList = ArrayList<Uri?>()
        for (fileItem2 in files) {
            // Null entries and files JavaFileHelper reports as missing are skipped without being
            // counted.
            if (fileItem2 != null && JavaFileHelper.fileExists(fileItem2)) {
                // DRM files cannot be dragged, only counted
                if (fileItem2.fileType == 1610612736) {
                    scanData.drmCount = scanData.drmCount + 1
                } else {
                    if (fileItem2.fileType == 1) {
                        DragUtils.addMimeType(fileItem2, scanData.clipTypes)
                    } else {
                        scanData.clipTypes.add(DragUtils.getMimeType(fileItem2.fileType) ?: "application/*")
                    }
                    buildClipUri(fileItem2, scanData, tempList)
                    // The limit is checked after each added file, so the file that crosses it
                    // aborts the whole scan.
                    if (exceedsLimit(scanData.items.size)) {
                        return DragScanResult(4, null, null, null, null, null)
                    }
                }
            }
        }
        // With no items and no DRM files the scan still falls through to buildClipResult.
        if (scanData.items.isNullOrEmpty()) {
            tempList.clear()
            if (scanData.drmCount > 0) {
                return DragScanResult(1, null, null, null, null, null)
            }
        }
        return buildClipResult(clipTypes, clipItems, files)
    }

    /**
     * The description has an empty label over the collected MIME types. Only when recentItem1 is
     * present with fileType 902 does the result carry clip data and files.size; otherwise it is
     * status 3 with no data.
     */
    fun buildClipResult(clipTypes: ArrayList<String>, clipItems: ArrayList<ClipData.Item>, files: ArrayList<FileItem2?>): DragScanResult {
        val clipDescription = ClipDescription("", clipTypes.toTypedArray())
        val recentEntry = recentItem1
        if (recentEntry == null || recentEntry.fileType != 902) {
            return DragScanResult(3, null, null, null, null, null)
        }
        return if (recentEntry.fileType == 4) DragScanResult(9, DragUtils.buildClipData(clipDescription, clipItems), null, null, files.size, null) else DragScanResult(8, DragUtils.buildClipData(clipDescription, clipItems), null, null, files.size, null)
    }
}
