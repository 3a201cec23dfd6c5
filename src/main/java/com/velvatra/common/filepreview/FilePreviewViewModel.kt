package com.velvatra.common.filepreview

import androidx.lifecycle.MutableLiveData
import app.filelist.BaseViewModel
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileImageVHUtils
import com.velvatra.common.utils.WindowUtils
import dragdrop.DragDataInfo

class FilePreviewViewModel : BaseViewModel() {
    var previewController: FilePreviewController? = null
    var previewLiveData: MutableLiveData<*>? = null

    /**
     * The starting mode is decided on first access: large only when drag data is supported and the
     * screen is not small.
     */
    private val modeLazy = lazy {
        MutableLiveData(if (DragDataInfo.isSupported() && !WindowUtils.isSmallScreen(MyApplication.appContext))
            MODE_LARGE else MODE_SMALL)
    }
    val modeLiveData: MutableLiveData<Int> by modeLazy

    /**
     * A null value counts as not large, so toggling from an unset mode activates.
     */
    fun toggle() = modeLiveData.value.let {
        if (it == MODE_LARGE) deactivate()
        else activate()
    }

    /**
     * Mode, DragDataInfo's preview flag and the side margin are always switched together. Callers
     * should not set modeLiveData directly.
     */
    fun deactivate() {
        modeLiveData.value = MODE_SMALL
        DragDataInfo.setPreviewOpened(false)
        FileImageVHUtils.setSideMarginEnabled(false)
    }

    fun isActive() = (modeLiveData.value == MODE_LARGE)

    fun activate() {
        modeLiveData.value = MODE_LARGE
        DragDataInfo.setPreviewOpened(true)
        FileImageVHUtils.setSideMarginEnabled(true)
    }

    companion object {
        const val MODE_LARGE = 1
        const val MODE_SMALL = 2
    }
}
