/*
 * Card data for a failed download, with status 3 and progress 0, so getRemindType gives 12. It
 * uses the fixed failure page.
 */
package com.oplus.filemanager.cardwidget.download

import androidx.annotation.Keep
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.oplus.filemanager.interfaze.remotedevice.DownloadTransferCard
import fileicon.FileIconHelper

@Keep
class DownloadFailCard(files: List<String>,
                       val failMsg: String): DownloadTransferCard(3, 0, files) {
    init {
        setFileIcon(FileIconHelper.iconOf(files))
        val res = MyApplication.getAppContext().resources
        setTitle(res.getString(StringRes.download_failure_toast))
        // The caller's message is shown as given, with no resource lookup or formatting.
        setSubTitle(failMsg)
    }

    override fun pageId(): String {
        return "pages/download_fail"
    }
}
