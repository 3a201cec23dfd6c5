/*
 * Declares what callers can ask of the remote-device feature, all through one object. They can
 * drive its fragment (menus, navigation, back, selection, half-screen layout, reloading on
 * resume), open the remote-device and download screens, start a download and disconnect or cancel.
 * Every member is abstract, so what each call does is decided by the implementation.
 */
package download

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import java.util.function.Consumer

/**
 * The remote-device screens and downloads as the rest of the program asks for them (implemented
 * by CategoryRemoteDeviceApi, registered with Koin). Paths to download are (remote path, size)
 * pairs.
 */
interface DownloadManager {
    fun backToTop(fragment: Fragment)
    fun exitSelectionMode(fragment: Fragment)
    fun fromSelectPathResult(fragment: Fragment, fromPathType: Int, pathList: List<*>?)
    fun getFragment(activity: Activity): Fragment
    fun jumpDownloadActivity(activity: Activity, resultCode: Int)
    fun onCreateOptionsMenu(fragment: Fragment, menu: Menu, inflater: MenuInflater)
    fun onMenuItemSelected(fragment: Fragment, item: MenuItem): Boolean
    fun onNavigationItemSelected(fragment: Fragment, item: MenuItem): Boolean
    fun onResumeLoadData(fragment: Fragment)
    fun onSideNavigationClicked(fragment: Fragment, state: Boolean): Boolean
    fun permissionSuccess(fragment: Fragment)
    fun pressBack(fragment: Fragment): Boolean
    fun setCurrentFilePath(fragment: Fragment, path: String?)
    fun setIsHalfScreen(fragment: Fragment, type: Int, isHalfScreen: Boolean)
    /**
     * This call and startDFMActivity take the same device description: id, name, status, shared
     * and fromDetail.
     */
    fun startRemoteFragment(
        activity: Activity, type: Int, deviceId: String, deviceName: String, status: Int, shared: Int, fromDetail: Boolean
    )
    fun startDownloadActivity(activity: Activity, deviceId: String, paths: ArrayList<Pair<String, Long>>, code: Int)
    /**
     * paths and size are passed separately, and the result goes to consumer as a Boolean.
     */
    fun downloadFiles(
        activity: ComponentActivity,
        deviceId: String,
        paths: ArrayList<Pair<String, Long>>,
        size: Int,
        intent: PendingIntent?,
        desPath: String,
        consumer: Consumer<Boolean>
    )
    fun startDFMActivity(
        activity: Activity, deviceId: String, deviceName: String, status: Int, shared: Int, clearTop: Boolean, fromDetail: Boolean
    )
    fun disconnectAll()
    fun disconnectDevice()
    fun cancelAllDownload(context: Context)
}
