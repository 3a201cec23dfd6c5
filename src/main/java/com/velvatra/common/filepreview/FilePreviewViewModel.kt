/*
 * Holds whether the preview pane is large or small as LiveData. activate, deactivate and toggle
 * keep PreviewUtils and the FileImageVHUtils side margin in step with that mode.
 */
package com.velvatra.common.filepreview

import androidx.lifecycle.MutableLiveData
import app.filelist.BaseViewModel
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileImageVHUtils
import com.velvatra.common.utils.WindowUtils
import app.filelist.FileItem2
import preview.PreviewUtils

class FilePreviewViewModel : BaseViewModel() {
    var previewController: PreviewCreator? = null
    var previewLiveData: MutableLiveData<FileItem2>? = null

    private val modeLazy = lazy {
        // Computed on first access: the mode is large only where preview is supported and the
        // screen is not small.
        MutableLiveData(if (PreviewUtils.isSupported() && !WindowUtils.isSmallScreen(MyApplication.appContext))
            MODE_LARGE else MODE_SMALL)
    }
    val modeLiveData: MutableLiveData<Int> by modeLazy

    /**
     * Any value other than MODE_LARGE, null included, switches to large.
     */
    fun toggle() = modeLiveData.value.let {
        if (it == MODE_LARGE) deactivate()
        else activate()
    }

    fun deactivate() {
        modeLiveData.value = MODE_SMALL
        PreviewUtils.setPreviewOpened(false)
        FileImageVHUtils.setSideMarginEnabled(false)
    }

    fun isActive() = (modeLiveData.value == MODE_LARGE)

    fun activate() {
        modeLiveData.value = MODE_LARGE
        PreviewUtils.setPreviewOpened(true)
        FileImageVHUtils.setSideMarginEnabled(true)
    }

    companion object {
        const val MODE_LARGE = 1
        const val MODE_SMALL = 2
    }
}
