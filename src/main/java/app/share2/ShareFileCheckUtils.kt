/*
 * Decides whether a chosen set of files may be shared, and shows a toast on the main thread
 * explaining each refusal. The checks run in a fixed order: the file count, then the categories
 * refused outright, then the runtime class of each file. That last check runs only for categories
 * in the supported set, and the first failing check decides the message.
 */
package app.share2

import app.filelist.FileItem
import app.filelist.FileItem2
import app.filelist.HighLightFileItem
import app.filelist.RemoteFileBean
import app.helper.CategoryHelper
import app.threads.ThreadUtils
import com.velvatra.common.StringRes
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.ToastUtils

object ShareFileCheckUtils {
    /**
     * Built once, on first use of getSupportedTypes; the linked set keeps the listed order.
     */
    private val supportedTypesLazy = lazy {
        linkedSetOf(
            Int.MIN_VALUE,
            1,
            4,
            2,
            3,
            16,
            32,
            1002,
            2055,
            2056,
            2057,
            1010000,
        )
    }

    fun isShareSupported(category: Int, files: List<FileItem2>): Boolean {
        // Exactly 99 files still pass; 100 files show the over-count toast.
        val fileCount = files.size
        // 单次分享文件数量大于99，弹出Toast
        if (fileCount > 99) {
            FileManagerLog.errorWithTag(
                "ShareFileCheckUtils",
                "isSupport file count:${files.size} > 99 !!!"
            )
            showToast(StringRes.share_over_count_toast)
            return false
        }

        if (1001 == category) {
            FileManagerLog.errorWithTag("ShareFileCheckUtils", "isSupport file has deleted")
            //提示不支持分享已删除文件
            showToast(StringRes.share_not_support_deleted_file_toast)
            return false
        }
        if (1013 == category) {
            FileManagerLog.errorWithTag("ShareFileCheckUtils", "isSupport file is private")
            //提示不支持分享私密文件
            showToast(StringRes.touch_share_not_support_private_file_toast)
            return false
        }
        // These categories are refused before the supported-set lookup, whatever files are passed.
        if (CategoryHelper.isType2054(category) || CategoryHelper.isType2052Or2053(category)
            || CategoryHelper.isTypeInRangeOneMillion(category)
            ) {
            FileManagerLog.errorWithTag("ShareFileCheckUtils", "isSupport file is non local file")
            //提示非本地文件需要下载
            showToast(StringRes.share_non_local_file_need_download_toast)
            return false
        }

        // Categories outside the set skip the per-file check and are allowed here.
        if (!getSupportedTypes().contains(category)) {
            return true
        }

        val nonLocalFileBeanList = files.filter {
            // A single item of any of these three classes marks the whole selection, e.g. 10 files
            // with one RemoteFileBean among them are refused.
            it is RemoteFileBean || it is FileItem || it is HighLightFileItem
        }
        val hasNonLocal = nonLocalFileBeanList.isNotEmpty()
        FileManagerLog.warnWithTag(
            "ShareFileCheckUtils",
            "isSupport file is from search, has non local file:$hasNonLocal"
        )
        if (hasNonLocal) {
            //分享文件中包含非端侧文件，需要下载提示
            showToast(StringRes.share_non_local_file_need_download_toast)
            return false
        }

        return true
    }

    fun showToast(messageId: Int) {
        // Posting to the main thread lets isShareSupported be called from a worker thread.
        ThreadUtils.runOnMainThread {
            showToastInner(messageId)
        }
    }

    fun showToastInner(messageId: Int) {
        // Switches no thread, so callers off the main thread go through showToast.
        ToastUtils.showToast(messageId)
    }

    fun getSupportedTypes(): Set<Int> {
        return supportedTypesLazy.value
    }
}
