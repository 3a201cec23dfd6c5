package service

import android.content.Context

/**
 * The cloud drive app's entry points (CloudDriveServiceImpl): its package, opening it, and uploads.
 */
interface CloudDriveService {
    fun uploadFileInBackground(context: Context, uploadSrcListPathList: ArrayList<String>, callback: ((Int) -> Unit)?)

    fun uploadFiles(context: Context, uploadSrcListPathList: ArrayList<String>)

    fun isSupportBackgroundUpload(context: Context): Boolean

    suspend fun isCloudSwitchOn(): Boolean

    fun startCloudDiskActivity(context: Context)

    fun getCloudPackageName(context: Context): String
}
