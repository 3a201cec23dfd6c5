/*
 * Turns a Bundle describing a download transfer into a complete, downloading or failed card,
 * chosen by status and progress. It requires the status and progress keys and reads the files key
 * as a JSON list of paths.
 */
package app.transfer2

import android.os.Bundle
import com.velvatra.common.utils.GsonUtil
import com.oplus.filemanager.cardwidget.download.DownloadCompleteCard
import com.oplus.filemanager.cardwidget.download.DownloadFailCard
import com.oplus.filemanager.cardwidget.download.DownloadingCard
import com.oplus.filemanager.interfaze.remotedevice.DownloadTransferCard

object TransferCardFactory {
    fun fromBundle(data: Bundle): DownloadTransferCard {
        if (!data.containsKey("status") ||
            !data.containsKey("progress")
        ) {
            // Rejects a bundle that lacks either key before any card is built.
            throw IllegalArgumentException("data is wrong")
        }
        val status = data.getInt("status")
        val progress = data.getInt("progress", 0)
        val paths =
            GsonUtil.toList(data.getString("files"), String::class.java)
        val count = paths.size
        return when (status) {
            // Status 1: complete once progress reaches 100, otherwise still downloading
            1 -> {
                // An explicit count overrides the number of parsed paths; with three files and no
                // count key it is 3.
                val completeCount = data.getInt("count", count)
                if (progress == 100) {
                    val destPath = data.getString("destPath")
                    DownloadCompleteCard(
                        paths,
                        completeCount,
                        destPath ?: "",
                    )
                } else {
                    val taskId = data.getInt("taskId", 0)
                    DownloadingCard(taskId, progress, paths, completeCount)
                }
            }

            // Status 3 builds a failure card, with an empty message when failMsg is absent.
            3 -> {
                val failMsg = data.getString("failMsg", "")
                DownloadFailCard(paths, failMsg)
            }

            else -> DownloadingCard(0, progress, paths, count)
        }
    }
}
