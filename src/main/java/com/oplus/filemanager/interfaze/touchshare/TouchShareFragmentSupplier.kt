/*
 * Supplies the files for a touch share from a fragment's selection view model. While a preview is
 * open it supplies only the previewed file, and otherwise it supplies the selected files. The
 * decision to reject a share is passed to TouchShareInterceptor, together with the held activity
 * and callback.
 */
package com.oplus.filemanager.interfaze.touchshare

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import com.velvatra.common.utils.LogUtils
import app.filelist2.FileActionCallback
import app.filelist.FileItem2
import app.filelist.SelectionViewModel
import preview.PreviewUtils

open class TouchShareFragmentSupplier(
    fragmentId: Int,
    var activity: Activity?,
    var viewModel: SelectionViewModel?,
    var listener: FileActionCallback?
) : TouchShareSupplier(
    fragmentId
) {
    override fun isShareRejected(): Boolean {
        return TouchShareInterceptor.INSTANCE.shouldIntercept(activity, listener)
    }

    override fun get(): List<FileItem2> {
        if (PreviewUtils.isPreviewOpen()) {
            val value: FileItem2? = viewModel?.events?.value?.second as? FileItem2
            LogUtils.d(TAG, "get previewFile:$value")
            if (value != null) {
                return listOf(value)
            }
        }
        return viewModel?.getSelectedFiles() ?: listOf()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        // Clearing these references means get returns an empty list, and the supplier keeps no
        // activity after the fragment is destroyed.
        activity = null
        viewModel = null
        listener = null
    }
}
