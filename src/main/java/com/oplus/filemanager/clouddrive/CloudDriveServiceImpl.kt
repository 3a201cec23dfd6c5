/*
 * Implements CloudDriveService by forwarding each call unchanged to CloudDriveManager, or to
 * GlobalSwitcherUtils for the switch check, and adds no logic of its own.
 */
package com.oplus.filemanager.clouddrive

import android.content.Context
import service.CloudDriveService

class CloudDriveServiceImpl : CloudDriveService {
    override fun uploadFileInBackground(
        context: Context,
        uploadSrcListPathList: ArrayList<String>,
        callback: ((Int) -> Unit)?
    ) {
        CloudDriveManager.uploadFileInBackground(context, uploadSrcListPathList, callback)
    }

    override fun uploadFiles(context: Context, uploadSrcListPathList: ArrayList<String>) {
        CloudDriveManager.uploadFiles(context, uploadSrcListPathList)
    }

    override fun isSupportBackgroundUpload(context: Context): Boolean {
        return CloudDriveManager.isSupportBackgroundUpload(context)
    }

    /**
     * Although this is declared suspend, it calls a blocking check that can hold the calling
     * thread for up to 500 ms before falling back to false.
     */
    override suspend fun isCloudSwitchOn(): Boolean {
        return GlobalSwitcherUtils.isCloudSwitchOn()
    }

    override fun startCloudDiskActivity(context: Context) {
        CloudDriveManager.startCloudDiskActivity(context)
    }

    override fun getCloudPackageName(context: Context): String {
        return CloudDriveManager.getCloudPackageName(context)
    }
}
