/*
 * Adapts the decompress observer for previews. Result code 100 opens a notice dialog and reports
 * failure, code -1000 is left unhandled, and every other code goes to the parent. The notice
 * dialog counts toward isDialogShowing.
 */
package app.preview

import android.app.Dialog
import android.content.Context
import android.view.ContextThemeWrapper
import app.guide.ToastHelper
import com.velvatra.common.R
import com.velvatra.fileoperate.decompress.FileDecompressObserver

/**
 * 解压预览的通用观察者
 */
abstract class DecompressPreviewObserver(context: ContextThemeWrapper) :
    FileDecompressObserver(context) {
    /**
     * Replaced on each code-100 result and kept only so isDialogShowing can report it.
     */
    private var dialog4: Dialog? = null

    override fun isDialogShowing(): Boolean {
        if (super.isDialogShowing()) {
            return true
        }
        return dialog4 != null && dialog4!!.isShowing
    }

    override fun interceptResult(context: Context, result: Pair<*, *>): Boolean {
        return if (result.first == 100) {
            dialog4 = ToastHelper.showNoticeDialog(
                context,
                R.string.toast_decompress_preview_not_support
            )
            onResult(false)
            true
        } else if (result.first == -1000) {
            // 不处理
            false
        } else super.interceptResult(context, result)
    }
}
