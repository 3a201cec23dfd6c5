/*
 * Runs once the encrypt service connects. If the activity is still alive, it asks the controller
 * to encrypt the selected files through that service and then reports an encrypt menu statistic,
 * which includes the selected files only when sourceType is 1002.
 */
package com.velvatra.fileoperate

import androidx.activity.ComponentActivity
import com.velvatra.common.controller.FileEncryptController
import com.velvatra.common.utils.AndroidCompatUtils
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.oplus.encrypt.EncryptActivity

/**
 * 与加密服务连接成功后回调：转发 startEncrypt 并上报统计。
 */
internal class EncryptCallback(
    private val activity: ComponentActivity,
    private val controller: NormalFileOperateController,
) : FileEncryptController.ServiceConnector {

    override fun onConnected(service: FileEncryptController.EncryptService?) {
        // When the activity is already destroyed, both encryption and reporting are skipped.
        if (!AndroidCompatUtils.isActivityDestroyed(activity)) {
            // The activity is cast to EncryptActivity without a check, so the host must be of that
            // type. A null service skips encryption, but the statistic below is still reported.
            service?.let { controller.encryptSelectedFiles(activity as EncryptActivity, it) }
            // Falls back to an empty list when the view model or its selection is null.
            val selectedFiles = NormalFileOperateController.getViewModel(controller)?.getSelectedFiles() ?: emptyList()
            // 来源类型为 1002 时带选中文件上报，否则只上报来源
            val isTrashModeInSecretPath = controller.sourceType == 1002
            if (isTrashModeInSecretPath) {
                OptimizeStatisticsUtil.reportMenuEncrypt(
                    controller.getStatisticsSource(activity),
                    selectedFiles,
                    true
                )
            } else {
                // For every other sourceType, only the statistics source is reported, with no file
                // list.
                OptimizeStatisticsUtil.reportMenuEncrypt(
                    controller.getStatisticsSource(activity)
                )
            }
        }
    }
}
