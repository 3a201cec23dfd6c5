/*
 * Handles recycle-bin restore results by the first value of the pair: -1000 is only logged, -1001
 * shows the delete error toast, any other value does nothing. Every path returns false, and the
 * second value of the pair is never read.
 */
package app.recyclebin.dialog

import android.app.Activity
import android.content.Context
import com.velvatra.common.StringRes
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.ToastUtils
import app.fileaction.BaseFileActionObserver

/**
 * 垃圾桶文件恢复回调
 */
abstract class FileRestoreObserver(
    context: Activity,
) : BaseFileActionObserver(context) {
    companion object {
        private const val TAG = "FileRestoreObserver"
    }

    override fun onChanged(context: Context, result: Pair<Int, Any?>): Boolean {
        if (result.first == -1000) {
            FileManagerLog.debugWithTag(TAG, "onChanged ACTION_DONE")
            return false
        } else if (result.first == -1001) {
            ToastUtils.showToast(StringRes.toast_delete_file_error)
        }
        return false
    }
}
