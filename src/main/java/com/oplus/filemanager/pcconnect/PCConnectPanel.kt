/*
 * Exposes the PC and pad connect features through IPCConnectApi as a single object that delegates
 * to PCConnectController and PCConnectDataHelper. Most entry points first check
 * isConnectSupported, which is true when either PC or pad support is reported, and otherwise
 * return a neutral result. One lazily created interceptor serves both as the list's touch listener
 * and for the long-press check, so both work from the same recorded gesture.
 */
package com.oplus.filemanager.pcconnect

import android.net.Uri
import android.os.Parcelable
import android.view.MotionEvent
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import connectapi.IPCConnectApi
import app.filelist.FileItem2
import java.util.ArrayList

object PCConnectPanel : IPCConnectApi {
    private val interceptor = lazy {
        PCConnectItemTouchInterceptor()
    }

    fun getInterceptor(): PCConnectItemTouchInterceptor {
        return interceptor.value
    }

    /**
     * Passes canCheckAll as the isMultiMode flag; without connect support, long presses are never
     * restricted.
     */
    override fun checkViewCanLongPress(canCheckAll: Boolean): Boolean {
        return if (isConnectSupported()) {
            getInterceptor().canLongPress(canCheckAll)
        } else {
            true
        }
    }

    override fun hasPCConnectDirectory(): Boolean {
        return PCConnectController.hasConnectDirectory()
    }

    override fun isInPcConnectArea(ev: MotionEvent?): Boolean {
        return PCConnectDataHelper.isSynergyEvent(ev)
    }

    override fun observeConnectLifecycle(owner: LifecycleOwner) {
        if (isConnectSupported()) {
            PCConnectController.getInstance().observeLifecycle(owner)
        }
    }

    override fun isPcSynergyOn(): Boolean {
        return PCConnectController.isPcSupported()
                && PCConnectController.getInstance().isSynergyOn()
    }

    /**
     * PC support takes precedence: the pad check runs only when PC support is absent.
     */
    override fun checkConnect() {
        if (PCConnectController.isPcSupported()) {
            PCConnectController.getInstance().checkPCConnect()
        } else if (PCConnectController.isPadSupported()) {
            PCConnectController.getInstance().checkPadConnect()
        }
    }

    override fun sendUrisToRemote(uriList: ArrayList<Parcelable?>) {
        // Drops null entries and any Parcelable that is not a Uri, then queues them as a new list.
        PCConnectController.getInstance().queueUrisForRemote(ArrayList(uriList.filterIsInstance<Uri>()))
    }

    override fun getItemTouchInterceptor(): RecyclerView.OnItemTouchListener? {
        return if (isConnectSupported()) {
            getInterceptor()
        } else {
            null
        }
    }

    override fun getConnectDirectories(): Array<String> {
        return arrayOf(
            "Download/Multi-Screen Connect/",
            "Download/PC Connect/"
        )
    }

    /**
     * Only PC support can open a file remotely; pad-only devices return false.
     */
    override fun openOnRemote(
        file: FileItem2,
        ev: MotionEvent?
    ) = if (PCConnectController.isPcSupported()) {
        PCConnectController.getInstance().openFileOnRemote(file, ev)
    } else {
        false
    }

    override fun isConnectSupported(): Boolean {
        return PCConnectController.isPcSupported() || PCConnectController.isPadSupported()
    }

    override fun updateConnectLifecycle(
        owner: LifecycleOwner,
        isPad: Boolean
    ) {
        if (isConnectSupported()) {
            PCConnectController.getInstance().updateLifecycleOwner(owner, isPad)
        }
    }

    /**
     * Unlike most calls here, this one is not gated on connect support.
     */
    override fun isRemotePadConnected(): Boolean {
        return PCConnectController.getInstance().isPadConnected()
    }
}
