/*
 * Wraps a single lazily injected IPCConnectApi, which may be null, and forwards each call to it.
 * When nothing was injected it returns a fixed fallback: false for most queries, true for
 * onBackPressed, an empty array for getSelectedPaths, null for getTouchListener, and no action for
 * the remaining calls.
 */
package com.velvatra.common.utils

import android.net.Uri
import android.view.MotionEvent
import androidx.lifecycle.LifecycleOwner
import app.filelist.FileItem2
import connectapi.IPCConnectApi

/**
 * 真正管电脑互传的管家
 */
object PCConnectAction {
    /**
     * Renames the private property's JVM getter, which would otherwise clash with the public
     * getPcConnect function.
     */
    @get:JvmName("pcConnectLazy")
    private val pcConnect: IPCConnectApi? by lazy {
        Injector.injectFactory<IPCConnectApi>()
    }
    fun getPcConnect() = pcConnect

    fun addUris(uriList: ArrayList<Uri>) {
        // The list is copied into an ArrayList of nullable Parcelable, because the remote API
        // takes that type and Uri is Parcelable.
        getPcConnect()?.sendUrisToRemote(ArrayList<android.os.Parcelable?>(uriList))
    }

    fun isSelectMode() = getPcConnect()?.isConnectSupported() ?: false

    fun isConnected() = getPcConnect()?.isPcSynergyOn() ?: false

    fun isTransferring() = getPcConnect()?.isRemotePadConnected() ?: false

    fun onBackPressed(isTopLevel: Boolean) = getPcConnect()?.checkViewCanLongPress(isTopLevel) ?: true

    fun clearSelection() {
        getPcConnect()?.checkConnect()
    }

    fun getSelectedPaths() = getPcConnect()?.getConnectDirectories() ?: arrayOf()

    fun hasSelection() = getPcConnect()?.hasPCConnectDirectory() ?: false

    fun dispatchTouch(event: MotionEvent?) = getPcConnect()?.isInPcConnectArea(event) ?: false

    fun getTouchListener() = getPcConnect()?.getItemTouchInterceptor()

    fun dispatchFileTouch(file: FileItem2, event: MotionEvent?) =
        getPcConnect()?.openOnRemote(file, event) ?: false

    fun setupWithOwner(owner: LifecycleOwner, isPickMode: Boolean) {
        getPcConnect()?.updateConnectLifecycle(owner, isPickMode)
    }

    fun bindLifecycle(owner: LifecycleOwner) {
        getPcConnect()?.observeConnectLifecycle(owner)
    }
}
