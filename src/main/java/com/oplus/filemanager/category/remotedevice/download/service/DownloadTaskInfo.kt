/*
 * Describes one remote download: the source device, the source paths each paired with a Long, the
 * local destination folder and a task id. localPaths places each source file name under destPath.
 * The companion builds the PendingIntent that opens a downloaded file.
 */
package com.oplus.filemanager.category.remotedevice.download.service

import android.app.PendingIntent
import android.content.Context
import androidx.annotation.Keep
import download.notify.DownloadNotifyManager
import java.io.File

/**
 * 下载的task信息
 * @param deviceId 设备ID
 */
@Keep
data class DownloadTaskInfo(
    var deviceId: String,
    val downloadFiles: ArrayList<Pair<String, Long>>,
    val destPath: String,
    val code: Int = 78,
    var taskId: Int = -1,
    var pendingIntent: PendingIntent? = null,
) {
    companion object {
        /**
         * 构建指定路径对应的 PendingIntent
         */
        fun buildPendingIntent(
            context: Context, filePath: String
        ): PendingIntent {
            val intent = DownloadNotifyManager.createFileIntent(filePath)
            // FLAG_IMMUTABLE stops other apps from changing the intent. FLAG_UPDATE_CURRENT
            // updates the extras of a matching PendingIntent that already exists.
            return PendingIntent.getActivity(
                context, 0, intent, (PendingIntent.FLAG_UPDATE_CURRENT or
                        PendingIntent.FLAG_IMMUTABLE)
            )
        }
    }


    /**
     * Keeps only the file name of each source path. For example, "/a/b/c.txt" with destPath "/dl"
     * gives "/dl/c.txt", and two sources with the same name map to the same local path.
     */
    fun localPaths(): List<String> {
        return downloadFiles.map {
            File(destPath, File(it.first).name).absolutePath
        }
    }

    /**
     * Returns source paths in downloadFiles order, so they line up index by index with localPaths.
     */
    fun paths(): List<String> {
        return downloadFiles.map { it.first }
    }

}
