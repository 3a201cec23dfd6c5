/*
 * Collects shareable URIs for a set of files and folders, then either opens the system share
 * chooser or passes them to a cloud upload handler, reporting the outcome through the action
 * notifier. execute first calls innerExecute, which walks the files, recurses into folders with
 * traverseFiles and narrows one shared MIME type with updateMimeType. It then calls onExecute,
 * which reads the collected uris, hasDrm and sendFolder to pick success or an error code. These
 * fields only accumulate; execute does not reset them.
 */
package com.velvatra.fileoperate.share

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.TransactionTooLargeException
import cloud.CloudUploadHandler
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.ApkFileUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.StorageUtils
import com.velvatra.fileoperate.open.OpenFileFactory
import app.compat.FeatureCompat
import app.fileaction.ActionNotifier
import app.fileaction.BaseFileActionObserver
import app.filelist.FileItem2
import java.lang.ref.WeakReference

class SendTask(
    val mContext: WeakReference<Context>, val mFileAction: ActionNotifier, private val cloudUpload: Boolean
) {
    companion object {
        private const val TAG = "SendTask"

        /**
         * The checks use greater-than, so collecting stops once uris reaches 100. onExecute then
         * sees 100 > 99 and reports code 1 instead of sharing.
         */
        const val MAX_SEND_COUNT = 99
    }

    private var sendFolder = false
    /**
     * Set when a DRM item is found at any depth. It makes innerExecute return false, and onExecute
     * then reports code 2 unless the missing-path check applies first.
     */
    private var hasDrm = false

    private var mimeType: String? = null
    private var anchorRect: Rect? = null
    private val uris: ArrayList<Uri> = arrayListOf()
    /**
     * Holds only top-level files that got a URI. Files found inside folders add URIs but are not
     * listed here, so the cloud statistics count only top-level files.
     */
    private val operatedFiles: ArrayList<FileItem2> = arrayListOf()

    private fun updateMimeType(fileItem: FileItem2) {
        if ("*/*" == mimeType) {
            return
        }

        val mimeType = FileTypeHelper.getMimeType(fileItem.path)
        if (mimeType == null) {
            this.mimeType = "*/*"
            return
        } else if ("*/*" == mimeType) {
            this.mimeType = mimeType
            return
        }
        if (this@SendTask.mimeType == null) {
            this@SendTask.mimeType = mimeType
            return
        }

        FileManagerLog.verboseWithTag(TAG, "mMimeType=" + this@SendTask.mimeType + " mimeType=" + mimeType)

        val originType = this@SendTask.mimeType!!.split("/").toTypedArray()
        val newType = mimeType.split("/").toTypedArray()
        if (originType.size != 2 || newType.size != 2) {
            this@SendTask.mimeType = "*/*"
            return
        }

        if (originType[0] != newType[0]) {
            this@SendTask.mimeType = "*/*"
        } else {
            if (originType[1] != newType[1]) {
                this@SendTask.mimeType = originType[0] + "/*"
            }
        }
    }

    /**
     * Returns true only if at least one URI was collected and no DRM item was found. The progress
     * dialog is posted with a 300 ms delay. A cancelled action returns false at once, and
     * onExecute then posts nothing.
     */
    private fun innerExecute(files: ArrayList<FileItem2>): Boolean {
        // -2000: show progress dialog
        mFileAction.sendDelayed(
            -2000,
            BaseFileActionObserver.ProgressDialogBean(
                MyApplication.getAppContext().getString(StringRes.string_being_calculated),
                true
            ),
            300L
        )

        run loop@ {
            files.forEach {
                if (mFileAction.isCancelled()) {
                    return false
                }
                if (uris.size > MAX_SEND_COUNT) {
                    FileManagerLog.debugWithTag(TAG, "innerExecute: Reached the limit number, out of the loop")
                    return@loop
                }
                if (!JavaFileHelper.fileExists(it)) {
                    return@forEach
                }

                val fileType = it.fileType
                // 1610612736: DRM file, 2: folder
                if (fileType == 1610612736) {
                    hasDrm = true
                    // This return false leaves innerExecute from inside the inline forEach, so no
                    // later file is processed.
                    return false
                } else if (fileType == 2) {
                    sendFolder = true
                    traverseFiles(it, FileDisplayHelper.isHiddenFilesShown())
                } else {
                    // 1: type not known from the extension, 4: apk
                    val fileCategoryType: Int =
                        if (fileType == 1) FileTypeHelper.getFileType(
                            it.path
                        )
                        else fileType
                    updateMimeType(it)
                    // The last argument is true only for apk files. When the helper gives no URI,
                    // the item's own uri is used, and an item with neither is left out.
                    var uri: Uri? = UriHelper.getFileUri(it, null, fileCategoryType, fileCategoryType == 4)
                    if (uri == null) {
                        uri = it.uri
                    }
                    if (uri != null) {
                        operatedFiles.add(it)
                        uris.add(uri)
                    }
                }
            }
        }

        FileManagerLog.verboseWithTag(TAG, "size =" + uris.size)
        return uris.size > 0 && !hasDrm
    }

    /**
     * A cancelled action ends here with no notice. When sharing fails, a missing DFM path on the
     * first file takes priority over the DRM and empty-result codes.
     */
    private fun onExecute(canShare: Boolean, files: ArrayList<FileItem2>) {
        if (mFileAction.isCancelled()) {
            return
        }

        // -1000: action succeeded, -1001: action failed with the given error code
        if (canShare) {
            if (uris.size > MAX_SEND_COUNT) {
                FileManagerLog.warnWithTag(TAG, "onExecute: mUris.size > MAX_SEND_COUNT")
                mFileAction.notifyUiTask(-1001, 1)
            } else {
                if (cloudUpload) {
                    // Logs one statistics event per top-level file, then uploads every collected
                    // URI, folder contents included, if the context is still alive and a handler
                    // is injected.
                    operatedFiles.forEach {
                        StatisticsUtils.statisticsMapEvent(
                            mContext.get(),
                            "upload_to_cloud",
                            mapOf("file_type" to ApkFileUtils.getFileExtension(it.path))
                        )
                    }
                    operatedFiles.clear()
                    mContext.get()?.let {
                        Injector.injectFactory<CloudUploadHandler>()?.upload(it, uris)
                    }
                } else {
                    startShareChooser()
                }
                // Success is reported even when the context has gone and nothing was started, and
                // also after startShareChooser has already posted a failure code.
                mFileAction.notifyUiTask(-1000)
            }
        } else {
            if (files.isNotEmpty() &&
                StorageUtils.isMissingDfmPath(files[0].path)
            ) {
                // 向不存在的DFM路径发起分享
                mFileAction.notifyUiTask(-1001, 5)
            } else {
                if (hasDrm) {
                    mFileAction.notifyUiTask(-1001, 2)
                } else {
                    mFileAction.notifyUiTask(-1001, 0)
                }
            }
        }
    }

    fun execute(files: ArrayList<FileItem2>, rect: Rect?) {
        anchorRect = rect
        onExecute(innerExecute(files), files)
    }

    /**
     * Grants the receiver read and write permission on the URIs. The anchor extras are added only
     * when isNotTabletOrFold returns false.
     */
    private fun startShareChooser() {
        val shareIntent = Intent()
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        if (!FeatureCompat.isNotTabletOrFold()) {
            shareIntent.putExtra("start_chooser_anchor_x", anchorRect?.centerX())
            shareIntent.putExtra("start_chooser_anchor_y", anchorRect?.top)
            shareIntent.putExtra("start_chooser_anchor_width", anchorRect?.width())
            shareIntent.putExtra("start_chooser_anchor_height", anchorRect?.height())
        }
        // One URI uses ACTION_SEND with a single stream; two or more use ACTION_SEND_MULTIPLE with
        // the whole list.
        if (uris.size == 1) {
            shareIntent.setAction(Intent.ACTION_SEND)
            shareIntent.putExtra(Intent.EXTRA_STREAM, uris[0])
        } else {
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE)
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        }
        shareIntent.putExtra("send_entrance", MyApplication.getAppContext().getPackageName())
        if (sendFolder) {
            shareIntent.putExtra("send_folder", true)
            shareIntent.putExtra("is_folder", true)
        }
        // mimeType is not null here, since updateMimeType runs for each file before its URI is
        // added and always leaves a value.
        shareIntent.setType(mimeType)
        try {
            val activity = mContext.get()
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            val cnList = OpenFileFactory.getExcludeComponents(MyApplication.getAppContext(), shareIntent);
            if (activity != null) {
                activity.startActivity(
                    Intent.createChooser(
                        shareIntent, MyApplication.getAppContext().getText(StringRes.doc_viewer_share_menu_title)
                    ).apply {
                        putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, cnList)
                    })
            }
        } catch (e: ActivityNotFoundException) {
            mFileAction.notifyUiTask(-1001, 3)
        } catch (e: Throwable) {
            when (e.cause) {
                is TransactionTooLargeException -> {
                    mFileAction.notifyUiTask(-1001, 4)
                }

                else -> {
                    if (!operatedFiles.isNullOrEmpty() &&
                        StorageUtils.isMissingDfmPath(operatedFiles[0].path)
                    ) {
                        // 向不存在的DFM路径发起分享
                        mFileAction.notifyUiTask(-1001, 5)
                    } else {
                        mFileAction.notifyUiTask(-1001, 3)
                    }
                }
            }
        }
    }

    /**
     * Adds URIs for a folder's contents depth first, skipping hidden entries unless hidden files
     * are shown. It stops at the URI limit or at a DRM child. A DRM stop ends only the current
     * level, so the parent keeps going, but hasDrm still fails the whole share.
     */
    private fun traverseFiles(fileItem: FileItem2, showHiddenFile: Boolean) {
        if (!showHiddenFile && FileDisplayHelper.isHiddenName(fileItem.displayName)) {
            return
        }
        val list: List<FileItem2>? = JavaFileHelper.listFileItems(
            fileItem, !showHiddenFile
        )
        if (list == null) {
            return
        }
        val length = list.size
        for (i in 0 until length) {
            if (uris.size > MAX_SEND_COUNT) {
                FileManagerLog.debugWithTag(TAG, "traversalFile: Reached the limit number, out of the loop")
                return
            }

            val child = list[i]
            if (!showHiddenFile && FileDisplayHelper.isHiddenName(child!!.displayName)) {
                continue
            }
            if (!JavaFileHelper.fileExists(child)) {
                continue
            }
            val childFileType: Int = child.fileType
            // 1610612736: DRM file, 2: folder
            if (childFileType == 1610612736) {
                hasDrm = true
                return
            } else if (childFileType == 2) {
                traverseFiles(child!!, showHiddenFile)
            } else {
                updateMimeType(child)
                // Unlike innerExecute, there is no fallback to the item's own uri and no apk flag,
                // so a child without a URI from the helper is left out.
                val uri: Uri? = UriHelper.getFileUri(child, null, childFileType)
                if (uri != null) {
                    uris.add(uri)
                }
            }
        }
    }
}
