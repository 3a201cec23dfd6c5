/*
 * Wraps the cloud disk SDK's static calls and its instance upload behind one object so callers
 * never see SDK exceptions. Each synchronous wrapper runs its call in runCatching, logs any
 * failure and returns a fixed fallback instead of throwing. Background upload turns the given file
 * paths into file-provider URIs and connects the SDK instance on an IO coroutine. It then uploads
 * and reports one integer result code through the optional callback. The object keeps no state of
 * its own between calls.
 */
package com.oplus.filemanager.clouddrive

import android.content.Context
import android.net.Uri
import cloud.belrafen.CloudDiskManager
import cloudutil.CloudPackageUtils
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * @Desc Cloud Drive SDK Manager
 */
object CloudDriveManager {

    private const val TAG = "CloudDriveManager"

    @JvmStatic
    fun getCloudPackageName(context: Context): String {
        // Stays empty when the SDK call throws, so callers must treat an empty string as meaning
        // no package is known.
        var packageName = ""
        kotlin.runCatching {
            packageName = CloudPackageUtils.getCloudPackageName(context)
        }.onFailure { exception ->
            LogUtils.e(
                TAG,
                "getCloudPackageName -> error cause ${exception.message}"
            )
        }
        return packageName
    }

    @JvmStatic
    fun isSupportBackgroundUpload(context: Context): Boolean {
        var isBackgroundUploadSupported = false
        kotlin.runCatching {
            isBackgroundUploadSupported = CloudDiskManager.isBackgroundUploadSupported(context)
        }.onFailure { exception ->
            LogUtils.e(
                TAG,
                "isSupportBackgroundUpload -> error cause ${exception.message}"
            )
        }
        return isBackgroundUploadSupported
    }

    @JvmStatic
    fun isSupportCloudDisk(context: Context): Boolean {
        // GlobalSwitcherUtils builds on this check, so a false caused by an SDK error also makes
        // the cloud switch status false.
        var isSupport = false
        kotlin.runCatching {
            isSupport = CloudDiskManager.isModuleSupported(context)
        }.onFailure { exception ->
            LogUtils.e(TAG, "isSupportCloudDisk -> error cause ${exception.message}")
        }
        return isSupport
    }

    @JvmStatic
    fun startCloudDiskActivity(context: Context) {
        // A failure to open the activity is only logged; the caller gets no signal that nothing
        // opened.
        kotlin.runCatching {
            CloudDiskManager.startCloudDriverActivity(context)
        }.onFailure { exception ->
            LogUtils.e(
                TAG,
                "startCloudDiskActivity -> error cause ${exception.message}"
            )
        }
    }

    /**
     * upload local file path list
     * @param context Context
     */
    @JvmStatic
    fun uploadFiles(context: Context, uploadSrcListPathList: ArrayList<String>) {
        kotlin.runCatching {
            // toUris drops paths that have no file-provider URI, so the SDK may receive fewer URIs
            // than paths, or an empty list.
            CloudDiskManager.sendPathUris(context, toUris(uploadSrcListPathList))
        }.onFailure { exception ->
            LogUtils.e(TAG, "uploadFiles -> error cause ${exception.message}")
        }
    }

    /**
     * Returns at once; the result arrives later, and with a null callback the outcome is only
     * logged.
     */
    fun uploadFileInBackground(
        context: Context,
        uploadSrcListPathList: ArrayList<String>,
        callback: ((Int) -> Unit)?
    ) {
        kotlin.runCatching {
            // The outer runCatching covers starting the coroutine. Exceptions thrown inside the IO
            // coroutine are caught by the inner runCatching.
            GlobalScope.launch(Dispatchers.IO) {
                kotlin.runCatching {
                    val cloudDiskManager = CloudDiskManager.getInstance()
                    // The instance must be connected before uploading; a non-zero init code skips
                    // the upload and is handed to the callback unchanged.
                    val connectResult = cloudDiskManager.init(context)
                    LogUtils.d(
                        TAG,
                        "uploadFileInBackground init code: ${connectResult.code}, msg : ${connectResult.name}"
                    )
                    if (connectResult.code != 0) {
                        callback?.invoke(connectResult.code)
                    } else {
                        cloudDiskManager.uploadFileInBackground(toUris(uploadSrcListPathList)).also {
                            LogUtils.d(
                                TAG,
                                "uploadFileInBackground result code: ${it.code}, msg : ${it.name}"
                            )
                            // The callback runs on an IO dispatcher thread, not the caller's, so
                            // UI work inside it has to switch threads itself.
                            callback?.invoke(it.code)
                        }
                    }
                }.onFailure { exception ->
                    LogUtils.e(
                        TAG,
                        "uploadFileInBackground -> error cause ${exception.message}"
                    )
                    callback?.invoke(-1)
                }
            }
        }.onFailure { exception ->
            LogUtils.e(
                TAG,
                "uploadFileInBackground -> error cause ${exception.message}"
            )
            // -1 is reported when launching the coroutine or the work inside it fails.
            callback?.invoke(-1)
        }
    }

    /** The files' paths as the content URIs the cloud app is granted to read. */
    private fun toUris(paths: ArrayList<String>): ArrayList<Uri> =
        ArrayList(paths.mapNotNull { UriHelper.getFileProviderUri(it) })
}
