package com.velvatra.fileoperate.open

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ContextThemeWrapper
import app.fileaction.BaseFileActionObserver
import com.oplus.filemanager.R
import com.velvatra.common.utils.FileManagerLog

/**
 * Observes an open action. When no other app takes the file (code 2) it asks which kind of
 * content the file holds (UnknownFileOpener); when only this app would (code 7), it offers the
 * system chooser so the user can open the file with any app.
 */
open class OpenCallback(context: ContextThemeWrapper) : BaseFileActionObserver(context) {

    /** What the open action reports with codes 2 and 7. */
    data class Params(
        val path: String?,
        val uri: Uri?,
        val openByOtherWay: Boolean,
        val dialogMode: Boolean
    )

    override fun onActionCancelled() {}

    open fun onCancel() {}

    override fun onActionCancel() {
        onCancel()
        onActionCancelled()
    }

    override fun onChanged(context: Context, result: Pair<Int, Any?>): Boolean {
        val params = result.second as? Params ?: return false
        if (result.first != 2 && result.first != 7) return false
        if (result.first == 2) {
            UnknownFileOpener().showUnknownFileDialog(context, params)
            return true
        }
        val uri = params.uri ?: return true
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "*/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.open_with)))
        } catch (e: ActivityNotFoundException) {
            FileManagerLog.warnWithTag(TAG, "no app opens ${params.path}: ${e.message}")
        }
        return true
    }

    companion object {
        private const val TAG = "OpenCallback"
    }
}
