/*
 * Declares what the screens need from the PC and pad connection: touch handling, opening or
 * sending files remotely, and lifecycle hookup.
 */
package connectapi

import android.os.Parcelable
import android.view.MotionEvent
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.filelist.FileItem2
import java.util.ArrayList

/** What the screens ask of the PC and pad connection (implemented by PCConnectPanel). */
interface IPCConnectApi {
    fun checkViewCanLongPress(canCheckAll: Boolean): Boolean
    fun hasPCConnectDirectory(): Boolean
    fun isInPcConnectArea(ev: MotionEvent?): Boolean
    fun observeConnectLifecycle(owner: LifecycleOwner)
    fun isPcSynergyOn(): Boolean
    fun checkConnect()
    /**
     * The list may hold null entries.
     */
    fun sendUrisToRemote(uriList: ArrayList<Parcelable?>)
    fun getItemTouchInterceptor(): RecyclerView.OnItemTouchListener?
    fun getConnectDirectories(): Array<String>
    /**
     * The event may be null; the Boolean reports the outcome.
     */
    fun openOnRemote(file: FileItem2, ev: MotionEvent?): Boolean
    fun isConnectSupported(): Boolean
    fun updateConnectLifecycle(owner: LifecycleOwner, isPad: Boolean)
    fun isRemotePadConnected(): Boolean
}
