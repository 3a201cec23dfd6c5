/*
 * Card data for a finished download, with status 1 and progress 100, so getRemindType gives 12.
 * Its title, plural subtitle and page come from fixed resources.
 */
package com.oplus.filemanager.cardwidget.download

import androidx.annotation.Keep
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.StringResIds
import com.oplus.filemanager.interfaze.remotedevice.DownloadTransferCard
import fileicon.FileIconHelper

@Keep
class DownloadCompleteCard(
    files: List<String>,

    val count: Int,

    val destPath: String
) : DownloadTransferCard(1, 100, files) {
    init {
        setFileIcon(FileIconHelper.iconOf(files))
        val res = MyApplication.getAppContext().resources
        setTitle(res.getString(StringRes.download_success_notify))
        // count is passed twice: once to pick the plural form and once as the format argument.
        setSubTitle(res.getQuantityString(StringResIds.downloaded_file_count, count, count))
    }

    override fun pageId(): String {
        return "pages/download_completed"
    }
}
