/*
 * Scans the files chosen for a drag and turns them into ClipData. Paths in pathList take priority;
 * otherwise the inherited data list is used. scanFiles walks each item and recurses into folders
 * through scanFolder. While walking, it fills one shared ScanData and several lists: clip items,
 * MIME types, URIs for permission grants, folder paths and non-media paths. At the end it builds a
 * ClipDescription whose extras describe the drag, and returns a result code chosen from the item
 * counts, desktop mode and layout type.
 */
package com.velvatra.common.dragselection

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.net.Uri
import android.os.PersistableBundle
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.PCConnectAction
import com.oplus.dropdrag.SelectionTracker
import com.oplus.dropdrag.dragdrop.DragDropScanner
import com.oplus.dropdrag.dragdrop.DragScanResult
import com.oplus.dropdrag.dragdrop.DragScannerListener
import dragdata.DragDataUtils
import app.filelist.FileItem2
import app.fileinfo.DestPathHolder

/**
 * layoutType and isDesktopMode only choose which result code a non-empty scan returns. A null
 * layoutType makes every non-empty scan return code 3 with no clip.
 */
open class FileDragDropScanner(
    context: Context,
    listener: DragScannerListener?,
    private val layoutType: SelectionTracker.LAYOUT_TYPE?,
    private val isDesktopMode: Boolean
) : DragDropScanner(context, listener) {

    /**
     * When non-null, scanData scans these paths and ignores the data list. Null and empty entries
     * are dropped before scanning.
     */
    var pathList: ArrayList<String?>? = null

    /**
     * Any exception thrown while scanning is logged and becomes a null result, the same result as
     * having neither source.
     */
    override fun scanData(): DragScanResult? {
        try {
            if (pathList != null) {
                return scanPathList()
            }

            val dataList = getMDataList()
            if (dataList != null) {
                return scanMDataList()
            }
            FileManagerLog.warnWithTag(
                "FileDragDropScanner",
                "doInBackground nothing to do"
            )
        } catch (e: Exception) {
            FileManagerLog.warnWithTag(
                "FileDragDropScanner",
                "doInBackground error: $e"
            )
        }
        return null
    }

    /**
     * Rereads the data list and asserts it is non-null, so calling this while the list is null
     * throws. scanData checks for null before calling it.
     */
    fun scanMDataList(): DragScanResult {
        val dataList: ArrayList<*>? = getMDataList()
        return scanFiles(dataList!!)
    }

    /**
     * Only non-empty paths become holders. For example, ["/a", null, ""] yields a single
     * DestPathHolder for "/a".
     */
    fun scanPathList(): DragScanResult {
        val destPathHolderList = ArrayList<DestPathHolder>()
        for (path in pathList!!) {
            if (!path.isNullOrEmpty()) {
                destPathHolderList.add(DestPathHolder(path))
            }
        }
        return scanFiles(destPathHolderList)
    }

    /**
     * Records the item's path only when a URI exists and DragDataUtils says it is not a media URI.
     * A null URI, as for an unsharable file, records nothing.
     */
    private fun addMediaPath(uri: Uri?, fileItem: FileItem2, noneMediaPathList: ArrayList<String>) {
        uri?.let {
            if (!DragDataUtils.isMediaUri(it)) {
                fileItem.filePath?.let { path ->
                    noneMediaPathList.add(path)
                }
            }
        }
    }

    /**
     * True from 100 upward. Callers check right after adding an item, so the scan stops once the
     * 100th clip item is added.
     */
    fun exceedsLimit(count: Int) = count > 99

    /**
     * Unsharable files yield null and touch no list. Otherwise the URI from UriHelper becomes a
     * ClipData item only when it is non-null, but it is appended to the grant list either way.
     */
    fun buildClipUri(
        file: FileItem2,
        scanData: ScanData,
        grantUriPermissionList: ArrayList<Uri?>
    ) = if (file.isUnsharable()) {
        null
    } else UriHelper.getFileUri(file).also { uri ->
        FileManagerLog.debugWithTag(
            "FileDragDropScanner",
            "doInBackground fileUri : $uri "
        )
        uri?.let {
            ClipData.Item(it).let(scanData.items::add)
        }
        grantUriPermissionList.add(uri)
    }

    /**
     * Each element is cast to FileItem2, and a null element throws at the !! check, which scanData
     * catches. Top-level folders also set isFolder, which only this level does.
     */
    open fun scanFiles(fileList: ArrayList<*>): DragScanResult {
        val scanData = ScanData(ArrayList(), ArrayList(), 0)
        val grantUriPermissionList = ArrayList<Uri?>()
        val folderPathList = ArrayList<String>()
        val noneMediaPathList = ArrayList<String>()
        var isFolder = false
        for (data in fileList) {
            val file = data as FileItem2?
            if (!JavaFileHelper.fileExists(file!!)) {
                FileManagerLog.warnWithTag(
                    "FileDragDropScanner",
                    "innerscanFiles FILE not exist "
                )
                continue
            }
            FileManagerLog.debugWithTag(
                "FileDragDropScanner",
                "innerscanFiles file.type : ${file.fileType} "
            )
            // Files of this type only raise drmCount and never become clip items. The count
            // matters only when nothing else was collected.
            if (file.fileType == 1610612736) {
                scanData.drmCount++
            } else if (file.fileType == 2) {
                // The folder path is recorded before recursing, so a parent folder always precedes
                // its children in folderPathList.
                file.filePath?.let { path ->
                    folderPathList.add(path)
                }
                scanFolder(file, scanData, grantUriPermissionList, folderPathList, noneMediaPathList)
                // scanFolder shares scanData, so a status it sets ends the whole scan here. It
                // sets 4 when the item cap is reached inside a folder.
                if (scanData.statusCode == 3) {
                    return DragScanResult(3, null, null, null, null, null)
                }
                if (scanData.statusCode == 4) {
                    return DragScanResult(4, null, null, null, null, null)
                }
                isFolder = true
            } else {
                if (file.fileType == 1) {
                    DragUtils.addMimeType(file, scanData.clipTypes)
                } else {
                    scanData.clipTypes.add(DragUtils.getMimeType(file.fileType) ?: "application/*")
                }
                addMediaPath(
                    buildClipUri(file, scanData, grantUriPermissionList),
                    file,
                    noneMediaPathList
                )
                if (exceedsLimit(scanData.items.size)) {
                    return DragScanResult(4, null, null, null, null, null)
                }
            }
        }
        val clipBundle: PersistableBundle
        // Neither clip items nor folders were found. The result is 2 when no DRM-type files were
        // seen and 1 otherwise, so dragging only DRM-type files gives 1.
        return if (scanData.items.isEmpty() && folderPathList.isEmpty()) {
            FileManagerLog.warnWithTag(
                "FileDragDropScanner",
                "doInBackground clipItem is NULL "
            )
            grantUriPermissionList.clear()
            DragScanResult(if (scanData.drmCount == 0) 2 else 1, null, null, null, null, null)
        } else
            if (layoutType == null)
                DragScanResult(3, null, null, null, null, null)
            else {
                val isList = layoutType == SelectionTracker.LAYOUT_TYPE.LIST

                // The MIME type list can hold duplicates, one entry per scanned file.
                val clipDescription = ClipDescription("", scanData.clipTypes.toTypedArray())
                // pass the granted uris to PC connect
                PCConnectAction.addUris(ArrayList(grantUriPermissionList.filterNotNull()))

                // whether a folder is dragged
                clipBundle = PersistableBundle()
                clipBundle.putBoolean(DRAG_ACTION_IS_FOLDER, isFolder)
                //add folder path list
                clipBundle.putStringArray(FOLDER_PATH_LIST, folderPathList.toTypedArray())
                clipBundle.putInt(FOLDER_PATH_SIZE, folderPathList.size)
                // add none media path list
                clipBundle.putStringArray(NONE_MEDIA_PATH_LIST, noneMediaPathList.toTypedArray())

                // The flag is true if any folder path, or failing that any non-media path, starts
                // in Android data according to AndroidDataHelper. FragmentPageDropHelper reads
                // this key into DragUtils when a drag starts.
                var hasAndroidData = false
                for (path in folderPathList) {
                    if (AndroidDataHelper.startsWithAndroidData(path)) {
                        hasAndroidData = true
                    }
                }
                if (!hasAndroidData) {
                    for (path in noneMediaPathList) {
                        if (AndroidDataHelper.startsWithAndroidData(path)) {
                            hasAndroidData = true
                        }
                    }
                }
                clipBundle.putBoolean("key_has_android_data_file", hasAndroidData)

                clipDescription.extras = clipBundle

                // Desktop mode takes precedence over layout: it gives 5, a LIST layout gives 8,
                // and any other layout gives 7. Every branch carries the built ClipData and the
                // item count.
                return when {
                    isDesktopMode -> DragScanResult(
                        5,
                        DragUtils.buildClipData(
                            clipDescription,
                            scanData.items
                        ),
                        null,
                        null,
                        scanData.items.size,
                        null
                    )

                    isList -> DragScanResult(
                        8,
                        DragUtils.buildClipData(
                            clipDescription,
                            scanData.items
                        ),
                        null,
                        null,
                        scanData.items.size,
                        null
                    )

                    else -> DragScanResult(
                        7,
                        DragUtils.buildClipData(
                            clipDescription,
                            scanData.items
                        ),
                        null,
                        null,
                        scanData.items.size,
                        null
                    )
                }
            }
    }

    /**
     * Lists the children through JavaFileHelper, leaving out hidden files unless they are shown; a
     * null listing returns silently. Unlike the top level, it skips children whose display name is
     * empty. When the item cap is reached it sets statusCode to 4 and returns.
     */
    fun scanFolder(
        fileBean: FileItem2,
        scanData: ScanData,
        grantUriPermissionList: ArrayList<Uri?>,
        folderPathList: ArrayList<String>,
        noneMediaPathList: ArrayList<String>,
    ) {
        val list = JavaFileHelper.listFileItems(
            fileBean, !FileDisplayHelper.isHiddenFilesShown()
        ) ?: return
        for (file in list) {
            if (file == null || !JavaFileHelper.fileExists(file)) {
                continue
            }
            if (file.displayName.isNullOrEmpty()) continue

            if (file.fileType == 1610612736) {
                scanData.drmCount++
            } else if (file.fileType == 2) {
                file.filePath?.let { path ->
                    folderPathList.add(path)
                }
                scanFolder(file, scanData, grantUriPermissionList, folderPathList, noneMediaPathList)
            } else {
                if (file.fileType == 1) {
                    DragUtils.addMimeType(file, scanData.clipTypes)
                } else {
                    scanData.clipTypes.add(DragUtils.getMimeType(file.fileType) ?: "application/*")
                }
                addMediaPath(
                    buildClipUri(file, scanData, grantUriPermissionList),
                    file,
                    noneMediaPathList
                )
                if (exceedsLimit(scanData.items.size)) {
                    scanData.statusCode = 4
                    return
                }
            }
        }
    }

    /**
     * Keys for the extras bundle attached to the ClipDescription built in scanFiles.
     */
    companion object {
        const val NONE_MEDIA_PATH_LIST = "key_none_media_path_list"
        const val FOLDER_PATH_LIST = "key_folder_path_list"
        const val FOLDER_PATH_SIZE = "key_folder_path_size"
        const val DRAG_ACTION_IS_FOLDER = "is_folder"
    }
}
