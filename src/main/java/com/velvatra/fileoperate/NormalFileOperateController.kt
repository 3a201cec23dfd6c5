package com.velvatra.fileoperate

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.lifecycle.LifecycleOwner
import com.velvatra.common.controller.MoreItemController
import com.velvatra.common.dragselection.DefaultDropListener
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FeatureFlags
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.hasDynamicBeans
import com.velvatra.fileoperate.clouddriver.CloudDriverBase
import com.velvatra.fileoperate.save.FileActionSave
import com.velvatra.fileoperate.share.FileActionShare
import com.velvatra.fileoperate.share.FileShareObserver
import destination.DestPathHolder
import feature.FeatureSupport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * 文件操作控制器
 */
class NormalFileOperateController {

    /**
     * 展示更多item弹窗
     */
    suspend fun showMoreItemPopupWindow(
        controller: NormalFileOperateController,
        activity: ComponentActivity,
        paths: ArrayList<String>
    ) {
        // The public more-item entries are hidden only when the source type is not 2054 and
        // inCategory is false. For example, a 2054 source keeps them shown whatever inCategory is.
        StatisticsUtils.statisticsCommonEvent(activity, "more_item")
        // inCategory is true only when all three checks pass. Because && short-circuits, the later
        // checks run only if the earlier ones hold.
        val inCategory = runBlocking {
            controller.isProgressDialogNeeded() &&
                FeatureFlags.isReady() && paths.hasDynamicBeans()
        }
        val sourceIsMedia = getSourceType(controller) == 2054
        val hideMoreItemPublic = !sourceIsMedia && !inCategory
        // The flags are positional. The first is always true. The second holds only if an injected
        // FeatureSupport reports support, and is false when none is injected. Then come the hide
        // flag and the inverse of inCategory.
        val supportConfig = MoreItemController.SupportConfig(
            true,
            Injector.inject<FeatureSupport>()?.isSupported() == true,
            hideMoreItemPublic,
            !inCategory
        )
        // The popup is shown before dismissSafely is called, and both run on the main thread.
        withContext(Dispatchers.Main) {
            getMoreItemController(controller).showWithFileOperator(activity, paths, supportConfig, controller)
            dismissSafely(controller)
        }
    }

    /**
     * 保存拖入的文件
     */
    suspend fun collectDroppedFiles(
        activity: Activity,
        controller: NormalFileOperateController,
        destPath: String
    ) {
        // Dropped items are collected in order: URIs, then plain text, then HTML. A null or empty
        // list adds nothing.
        val data: ArrayList<String> = ArrayList<String>()
        val uriList = DefaultDropListener.getUriList()
        if (uriList != null && uriList.size > 0) {
            uriList.forEach { uri ->
                data.add(
                    FileOperateUtil.getPathFromUri(
                        activity, uri
                    )
                )
            }
        }
        val textList = DefaultDropListener.getTextList()
        if (textList != null && textList.size > 0) {
            // File names use the index within each list, so text and HTML both start at 0 and
            // differ only by extension.
            textList.forEachIndexed { index, str ->
                data.add(
                    FileOperateUtil.saveTextToFile(
                        str, activity, FileOperateUtil.buildFileName(
                            index, ".txt"
                        )
                    )
                )
            }
        }
        val htmlList = DefaultDropListener.getHtmlList()
        if (htmlList != null && htmlList.size > 0) {
            htmlList.forEachIndexed { index, str ->
                data.add(
                    FileOperateUtil.saveTextToFile(
                        str, activity, FileOperateUtil.buildFileName(
                            index, ".html"
                        )
                    )
                )
            }
        }
        // When nothing was dropped, no save runs and the current action is left unchanged.
        if (data.size > 0) {
            withContext(Dispatchers.Main) {
                // The activity must also be a LifecycleOwner, or this cast throws
                // ClassCastException.
                val saveFiles = FileActionSave(
                    activity as LifecycleOwner, data, DestPathHolder(destPath)
                )
                // The action returned by execute becomes the controller's current action.
                controller.setCurrentAction(saveFiles.execute(CopyActionObserver(activity)))
            }
        }
    }

    /**
     * Forwards share events as op type 9. onFailed passes its success flag on as the result, then
     * reports a "send" operation with the file count and the current time.
     */
    class ShareActionListener(
        private val activity: ComponentActivity,
        private val controller: NormalFileOperateController,
        private val bean: FileActionShare.FileActionShareBean
    ) : FileShareObserver(activity) {
        override fun onFailed(success: Boolean, opId: Any?) {
            controller.getListener()?.onResult(9, success, opId)
            OptimizeStatisticsUtil.reportOperation(
                OptimizeStatisticsUtil.OperationInfo(
                    bean.files.size.toString(),
                    "send",
                    CommonUtils.getDateAndTimeFormat(activity, System.currentTimeMillis()),
                    "", bean.files
                )
            )
        }

        /**
         * A dismissal is forwarded as onStart and a finish as onEnd.
         */
        override fun onDismissed() {
            controller.getListener()?.onStart(9)
        }

        override fun onFinished() {
            controller.getListener()?.onEnd(9)
        }
    }

    /**
     * Forwards cloud upload events as op type 8. onFailed also reports an "upload_cloud" operation
     * with the path count.
     */
    class UploadCloudListener(
        private val activity: ComponentActivity,
        private val controller: NormalFileOperateController,
        private val paths: ArrayList<String>
    ) : CloudDriverBase(activity) {
        override fun onFailed(success: Boolean, opId: Any?) {
            controller.getListener()?.onResult(8, success, opId)
            OptimizeStatisticsUtil.reportOperation(
                OptimizeStatisticsUtil.OperationInfo(
                    paths.size.toString(),
                    "upload_cloud",
                    CommonUtils.getDateAndTimeFormat(activity, System.currentTimeMillis()),
                    "", paths
                )
            )
        }


        override fun onDismissed() {
            controller.getListener()?.onStart(8)
        }

        override fun onFinished() {
            controller.getListener()?.onEnd(8)
        }
    }
}
