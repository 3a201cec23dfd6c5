package com.velvatra.common.utils

import android.net.Uri
import android.view.MotionEvent
import androidx.lifecycle.LifecycleOwner
import app.filelist.FileItem2
import pcconnect.PcConnectController

/**
 * 真正管电脑互传的管家
 */
object PCConnectAction {
    /**
     * Injected once. If injection gives null, every method below falls back to a default instead
     * of failing.
     */
    private val pcConnect: PcConnectController? by lazy {
        Injector.injectFactory<PcConnectController>()
    }
    fun getPcConnect() = pcConnect

    fun addUris(uriList: ArrayList<Uri>) {
        getPcConnect()?.addUris(uriList)
    }

    fun isSelectMode() = getPcConnect()?.isSelectMode() ?: false

    fun isConnected() = getPcConnect()?.isConnected() ?: false

    fun isTransferring() = getPcConnect()?.isTransferring() ?: false

    /**
     * The default differs from the others here: with no controller, true is returned.
     */
    fun onBackPressed(isTopLevel: Boolean) = getPcConnect()?.onBackPressed(isTopLevel) ?: true

    fun clearSelection() {
        getPcConnect()?.clearSelection()
    }

    /**
     * With no controller, this is an empty array, never null.
     */
    fun getSelectedPaths() = getPcConnect()?.getSelectedPaths() ?: arrayOf()

    fun hasSelection() = getPcConnect()?.hasSelection() ?: false

    fun dispatchTouch(event: MotionEvent?) = getPcConnect()?.dispatchTouch(event) ?: false

    fun getTouchListener() = getPcConnect()?.getTouchListener()

    fun dispatchFileTouch(file: FileItem2, event: MotionEvent?) =
        getPcConnect()?.dispatchFileTouch(file, event) ?: false

    fun setupWithOwner(owner: LifecycleOwner, isPickMode: Boolean) {
        getPcConnect()?.setupWithOwner(owner, isPickMode)
    }

    fun bindLifecycle(owner: LifecycleOwner) {
        getPcConnect()?.bindLifecycle(owner)
    }
}
