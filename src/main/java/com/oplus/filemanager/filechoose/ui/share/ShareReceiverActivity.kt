/*
 * A trampoline activity with no layout of its own. In onCreate it resolves the incoming intent
 * through an injected TouchShareHandler into a type and item pair, then routes it. Type 1 opens
 * one file: compressed files go to preview, and others go through FileActionOpen. Any other
 * non-zero type is treated as several files and sent to a category screen or to the main activity,
 * depending on the device form factor. The activity finishes after handing off, or at once if
 * nothing usable was resolved.
 */
package com.oplus.filemanager.filechoose.ui.share

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.compat.FeatureCompat
import app.filelist.FileItem2
import category.CategoryProvider
import category.MainCategoryItem
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.FileListUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.fileoperate.open.FileActionOpen
import com.velvatra.fileoperate.open.OpenCallback
import com.oplus.filemanager.interfaze.touchshare.TouchShareHandler
import java.io.File
import preview.PreviewApi

class ShareReceiverActivity : AppCompatActivity() {
    companion object {
        private const val LOG_TAG = "ShareReceiverActivityTAG"
    }
    
    override fun onBackPressed() {
        super.onBackPressed()
        FileManagerLog.errorWithTag(LOG_TAG, "onBackPressed");
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FileManagerLog.errorWithTag(LOG_TAG, "onCreate");
        dispatchJumpActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        FileManagerLog.errorWithTag(LOG_TAG, "onDestroy");
    }

    /**
     * This is null when no factory supplies the handler. In that case shareType falls back to 0
     * and dispatch finishes at once.
     */
    private val shareApi: TouchShareHandler? by lazy { Injector.injectFactory<TouchShareHandler>() }

    fun dispatchJumpActivity(intent: Intent){
        val shareData = shareApi?.resolveIntent(intent)
        FileManagerLog.debugWithTag(LOG_TAG, "dispatchJumpActivity receive share data:$shareData");
        // A missing pair yields type 0. The second element must be a FileItem2, or it is treated
        // as missing.
        val shareType = shareData?.first ?: 0
        val fileItem = shareData?.second as? FileItem2
        if (shareType == 0 || fileItem == null) {
            FileManagerLog.errorWithTag(LOG_TAG, "dispatchJumpActivity receive share files is empty !!!")
            finish()
            return
        }
        // Type 1 means a single file; every other non-zero type takes the multi-file route.
        if (shareType == 1) {
            openSingleFile(fileItem)
        } else {
            openMultiFiles(fileItem)
        }
    }

    private fun openSingleFile(fileItem: FileItem2) {
        FileManagerLog.debugWithTag(LOG_TAG, "openSingleFile $fileItem");
        // Compressed files are detected by name alone and never reach FileActionOpen.
        if (FileTypeHelper.isCompressedFile(fileItem.name)) {
            jumpCompressPreviewActivity(fileItem)
            return
        }
        // The open action may show a dialog. After it completes, the activity finishes only if no
        // dialog is still showing, while a cancel always finishes it.
        FileActionOpen.OpenActions.OpenBuilder(this, fileItem).setShowDialog(true).build().execute(object : OpenCallback(this@ShareReceiverActivity) {
            override fun onActionDone(result: Boolean, reason: Any?) {
                val showDialog = isDialogShowing()
                FileManagerLog.debugWithTag(
                    LOG_TAG,
                    "openSingleFile -> onActionDone result $result, showDialog:$showDialog"
                )
                if (!showDialog) {
                    finish()
                }
            }

            override fun onActionCancelled() {
                super.onActionCancelled()
                FileManagerLog.debugWithTag(LOG_TAG, "openSingleFile -> onActionCancelled")
                finish()
            }
        })
    }

    private fun openMultiFiles(fileItem: FileItem2) {
        val filePath = fileItem.path
        FileManagerLog.debugWithTag(LOG_TAG, "openMultiFiles $filePath");

        if (filePath == null) {
            finish()
            return
        }

        // Phones and non-fold devices use the category route; tablets and folds get the main
        // activity intent.
        if(FeatureCompat.isNotTabletOrFold()){
            jumpShareSuperActivity(filePath)
        } else {
            jumpMainActivity(filePath)
        }
        // This finishes even when jumpShareSuperActivity returned early without launching
        // anything.
        finish()
    }

    private fun jumpMainActivity(filePath:String){
        FileManagerLog.debugWithTag(LOG_TAG, "jumpMainActivity filePath:$filePath");
        val intent = Intent().apply {
            action = "oplus.intent.action.filemanager.superApp"
            putExtra("CATEGORY_TYPE", 1004)
            putExtra("file_path", filePath)

            // Restricts the intent to this app. CLEAR_TOP removes activities above an existing
            // instance of the target in the task.
            setPackage(packageName)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        this.startActivity(intent)
        StatisticsUtils.statisticsEntryLaunch(
            this,
            "com.heytap.accessory",
            "", "main"
        )
    }

    private fun jumpShareSuperActivity(filePath: String) {
        FileManagerLog.debugWithTag(LOG_TAG, "jumpShareSuperActivity filePath:$filePath");
        // The parent is null when the path has no parent directory component.
        val parent = File(filePath).parent
        val categoryProvider: CategoryProvider? = Injector.injectFactory<CategoryProvider>()
        // A missing provider, or no item of type 1004, returns silently without statistics; the
        // caller still finishes.
        val categoryInstance = categoryProvider ?: return
        val mainCategories = categoryInstance.getCategoryItems(this)
        val mainCategoryItem = mainCategories.filterIsInstance<MainCategoryItem>().find { it.itemType == 1004 } ?: return
        val extraPaths = mainCategoryItem.extraPaths
        // The category item is changed before handleItem. extra carries the file path, and
        // extraPaths gains the parent directory; extraPaths must be non-null here, since !! throws
        // otherwise.
        mainCategoryItem.extra = filePath
        mainCategoryItem.extraPaths = FileListUtils.updateDirs(extraPaths!!, parent)
        categoryInstance.handleItem(this, mainCategoryItem)

        StatisticsUtils.statisticsEntryLaunch(
            this,
            "com.heytap.accessory",
            "", "super")
    }

    private fun jumpCompressPreviewActivity(fileItem: FileItem2) {
        FileManagerLog.debugWithTag(LOG_TAG, "jumpCompressPreviewActivity $fileItem")
        val previewService: PreviewApi? = Injector.injectFactory<PreviewApi>()
        // If no preview service is injected, nothing opens, and the activity still finishes.
        previewService?.openCompressPreview(this, fileItem.path)
        finish()
    }
}
