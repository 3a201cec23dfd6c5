package com.velvatra.common.utils

import android.content.Context
import app.filelist.FileItem2
import com.velvatra.common.StringRes

/**
 * Shortcut requests the file screens start off the main thread.
 */
object ShortcutUtils {

    /**
     * Asks the launcher to pin a shortcut to each file (ShortCutUtils.createShortCut) and toasts
     * each result: created, or refused because it is there already.
     */
    @JvmStatic
    fun createShortcuts(context: Context, files: List<FileItem2>) {
        files.forEach { file ->
            ShortCutUtils.createShortCut(context, file, object : ShortCutUtils.ResultCallback {
                override fun onResult(success: Boolean) {
                    ToastUtils.showToast(
                        if (success) StringRes.toast_create_shortcut_success else StringRes.toast_create_shortcut_repeat
                    )
                }
            })
        }
    }
}
