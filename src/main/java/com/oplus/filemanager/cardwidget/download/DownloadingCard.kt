/*
 * Card data for an ongoing download, with status 1 and the caller's progress, so getRemindType
 * gives 13 below 100 and 12 at 100. Its title, plural subtitle and page are fixed.
 */
package com.oplus.filemanager.cardwidget.download

import androidx.annotation.Keep
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.StringResIds
import com.oplus.filemanager.interfaze.remotedevice.DownloadTransferCard
import fileicon.FileIconHelper

@Keep
class DownloadingCard(
    val taskId: Int,
    progress: Int,
    files: List<String>,

    val count: Int
) : DownloadTransferCard(1, progress, files) {
    init {
        setFileIcon(FileIconHelper.iconOf(files))
        val res = MyApplication.getAppContext().resources
        setTitle(res.getString(StringRes.downloading_dialog_title))
        // count is passed twice: once to pick the plural form and once as the format argument.
        setSubTitle(res.getQuantityString(StringResIds.download_file_count, count, count))
    }

    override fun pageId(): String {
        return "pages/downloading"
    }
}
