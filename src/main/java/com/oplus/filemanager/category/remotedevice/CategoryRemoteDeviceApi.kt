/*
 * Exposes the remote device category to the rest of the app through the DownloadManager interface.
 * Many of the methods take the host's fragment and pass the call on only when it is a
 * PreviewCombineFragment, doing nothing or returning false otherwise. getFragment builds that
 * fragment with a creator for CategoryRemoteFileFragment. The other methods open the remote file
 * and download pages with the device's id, name, status and account flag. They also start a file
 * download whose outcome reaches a Consumer, and call RemoteFileDownloadDispatcher and
 * DisconnectHelper to find tasks, cancel them or disconnect.
 */
package com.oplus.filemanager.category.remotedevice

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import download.DownloadManager
import app.activity.ActivityCallbacks
import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.filepreview.PreviewCombineFragment
import com.velvatra.common.filepreview.PreviewCreator
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.oplus.filemanager.category.remotedevice.disconect.DisconnectHelper
import com.oplus.filemanager.category.remotedevice.download.DownloadActivity
import com.oplus.filemanager.category.remotedevice.download.service.RemoteFileDownloadDispatcher
import com.oplus.filemanager.category.remotedevice.operate.RemoteFileDownloadAction
import com.oplus.filemanager.category.remotedevice.operate.RemoteFileDownloadObserver
import download.item.DownloadItem
import java.util.function.Consumer

/**
 * Holds no state of its own; each call works on the fragment, activity or context it is given,
 * plus the shared download dispatcher.
 */
object CategoryRemoteDeviceApi : DownloadManager {
    /** Makes the remote device's file list page for the PreviewCombineFragment that hosts it. */
    class PreviewCreatorAdapter : PreviewCreator {
        override fun create(): FilePreviewView = CategoryRemoteFileFragment()
    }

    /**
     * Answers a back-to-top request by calling onListFragmentStart on the combined fragment.
     */
    override fun backToTop(fragment: Fragment) {
        FileManagerLog.debugWithTag("CategoryRemoteDeviceApi", "backToTop")
        if (fragment is PreviewCombineFragment) {
            fragment.onListFragmentStart()
        }
    }

    /**
     * Leaving selection mode is passed on as onListFragmentStop.
     */
    override fun exitSelectionMode(fragment: Fragment) {
        FileManagerLog.debugWithTag("CategoryRemoteDeviceApi", "exitSelectionMode fragment $fragment")
        if (fragment is PreviewCombineFragment) {
            fragment.onListFragmentStop()
        }
    }

    override fun fromSelectPathResult(fragment: Fragment, fromPathType: Int, pathList: List<*>?) {
        FileManagerLog.debugWithTag("CategoryRemoteDeviceApi", "fromSelectPathResult")
        if (fragment is PreviewCombineFragment) {
            fragment.onSelectPathResult(fromPathType, pathList)
        }
    }

    /**
     * Returns a new PreviewCombineFragment on every call; its list page comes from
     * PreviewCreatorAdapter.
     */
    override fun getFragment(activity: Activity): Fragment {
        FileManagerLog.debugWithTag("CategoryRemoteDeviceApi", "getFragment")
        val fragment = PreviewCombineFragment()
        fragment.setPreviewCreator(PreviewCreatorAdapter())
        return fragment
    }

    /**
     * resultCode serves as the id of a task in the dispatcher; with no matching task, only an
     * error is logged. A found task reopens DownloadActivity with the task's own device, files,
     * code and PendingIntent, passing true as the fifth argument where startDownloadActivity
     * passes false.
     */
    override fun jumpDownloadActivity(activity: Activity, resultCode: Int) {
        val downloadTaskInfo = RemoteFileDownloadDispatcher.launcher.findCurrentTask(resultCode)
        FileManagerLog.debugWithTag("CategoryRemoteDeviceApi", "jumpDownloadActivity taskId:$resultCode task:$downloadTaskInfo")
        if (downloadTaskInfo == null) {
            FileManagerLog.errorWithTag("CategoryRemoteDeviceApi", "jumpDownloadActivity current download task:$resultCode is wrong")
            return
        }
        DownloadActivity.startDownload(activity, downloadTaskInfo.deviceId, downloadTaskInfo.downloadFiles, downloadTaskInfo.code, true, downloadTaskInfo.pendingIntent)
    }

    override fun onCreateOptionsMenu(fragment: Fragment, menu: Menu, inflater: MenuInflater) {
        FileManagerLog.debugWithTag("CategoryRemoteDeviceApi", "onCreateOptionsMenu")
        if (fragment is PreviewCombineFragment) {
            fragment.onCreateOptionsMenu(menu, inflater)
        }
    }

    override fun onMenuItemSelected(fragment: Fragment, item: MenuItem): Boolean {
        FileManagerLog.debugWithTag("CategoryRemoteDeviceApi", "onMenuItemSelected")
        if (fragment is PreviewCombineFragment) {
            return fragment.onMenuItemSelected(item)
        }
        return false
    }

    override fun onNavigationItemSelected(fragment: Fragment, item: MenuItem): Boolean {
        FileManagerLog.debugWithTag("CategoryRemoteDeviceApi", "onNavigationItemSelected")
        if (fragment is PreviewCombineFragment) {
            return fragment.onNavigationItemSelected(item)
        }
        return false
    }

    override fun onResumeLoadData(fragment: Fragment) {
        FileManagerLog.debugWithTag("CategoryRemoteDeviceApi", "onResumeLoadData")
        if (fragment is PreviewCombineFragment) {
            fragment.onResumeLoadData()
        }
    }

    /**
     * Unlike its neighbours, this logs nothing; the result is whatever onSideNavToggle reports.
     */
    override fun onSideNavigationClicked(fragment: Fragment, state: Boolean): Boolean {
        if (fragment is PreviewCombineFragment) {
            return fragment.onSideNavToggle(state)
        }
        return false
    }

    /**
     * A successful permission request is passed on as pauseListFragment.
     */
    override fun permissionSuccess(fragment: Fragment) {
        FileManagerLog.debugWithTag("CategoryRemoteDeviceApi", "permissionSuccess fragment:$fragment")
        if (fragment is PreviewCombineFragment) {
            fragment.pauseListFragment()
        }
    }

    override fun pressBack(fragment: Fragment): Boolean {
        FileManagerLog.debugWithTag("CategoryRemoteDeviceApi", "pressBack")
        if (fragment is PreviewCombineFragment) {
            return fragment.pressBack()
        }
        return false
    }

    /**
     * A null path is dropped before the fragment check.
     */
    override fun setCurrentFilePath(fragment: Fragment, path: String?) {
        if (path == null) {
            return
        }
        if (fragment is PreviewCombineFragment) {
            fragment.onCurrentPathChanged(path)
        }
    }

    /**
     * Only isHalfScreen reaches the fragment; type is only logged.
     */
    override fun setIsHalfScreen(fragment: Fragment, type: Int, isHalfScreen: Boolean) {
        FileManagerLog.debugWithTag("CategoryRemoteDeviceApi", "setIsHalfScreen fragment $fragment, category $type, isHalfScreen: $isHalfScreen")
        if (fragment is PreviewCombineFragment) {
            fragment.updateListFragmentVisibility(isHalfScreen)
        }
    }

    /**
     * Opens the remote device page inside the host by handing a Bundle and the given type to the
     * injected ActivityCallbacks; if the injector returns no factory, nothing happens.
     * selected_item is always -1, and fromDetail is put only when true, so its absence stands for
     * false.
     */
    override fun startRemoteFragment(
        activity: Activity,
        type: Int,
        deviceId: String,
        deviceName: String,
        status: Int,
        shared: Int,
        fromDetail: Boolean,
    ) {
        val bundle = Bundle().apply {
            putString("P_REMOTE_DEVICE_ID", deviceId)
            putString("P_REMOTE_DEVICE_NAME", deviceName)
            putInt("P_REMOTE_DEVICE_STATUS", status)
            putInt("P_REMOTE_DEVICE_SAME_ACCOUNT", shared)
            putInt("selected_item", -1)
            if (fromDetail == true) {
                putBoolean("fromDetail", true)
            }
        }
        Injector.injectFactory<ActivityCallbacks>()?.onActivityOptionsSelected(activity, type, bundle)
    }

    /**
     * Adapts the download observer to a Consumer: only onFailed is overridden here, and after the
     * base class has handled it, the consumer receives the boolean result.
     */
    internal class RemoteActionCallback(activity: ComponentActivity, private val consumer: Consumer<Boolean>) : RemoteFileDownloadObserver(activity) {
        override fun onFailed(result: Boolean, obj: Any?) {
            super.onFailed(result, obj)
            FileManagerLog.debugWithTag("CategoryRemoteDeviceApi", "onActionDone -> result = $result ; data = $obj")
            consumer.accept(result)
        }
    }

    /**
     * Opens DownloadActivity for a new download, with no PendingIntent and false as the fifth
     * argument.
     */
    override fun startDownloadActivity(activity: Activity, deviceId: String, paths: ArrayList<Pair<String, Long>>, code: Int) {
        DownloadActivity.startDownload(activity, deviceId, paths, code, false)
    }

    /**
     * Wraps each pair from paths in a DownloadItem and runs RemoteFileDownloadAction toward
     * desPath; the consumer learns the outcome through RemoteActionCallback.
     */
    override fun downloadFiles(
        activity: ComponentActivity,
        deviceId: String,
        paths: ArrayList<Pair<String, Long>>,
        size: Int,
        intent: PendingIntent?,
        desPath: String,
        consumer: Consumer<Boolean>,
    ) {
        FileManagerLog.debugWithTag("CategoryRemoteDeviceApi", "paths  $paths")
        RemoteFileDownloadAction(activity,
            deviceId,
            paths.map { DownloadItem(it) },
            desPath,
            size,
            intent
        ).execute(RemoteActionCallback(activity, consumer))
    }

    /**
     * Starts CategoryRemoteFileActivity directly, with the same four device extras that
     * startRemoteFragment puts in its Bundle; unlike there, fromDetail is always written.
     */
    override fun startDFMActivity(
        activity: Activity,
        deviceId: String,
        deviceName: String,
        status: Int,
        shared: Int,
        clearTop: Boolean,
        fromDetail: Boolean
    ) {
        val intent = Intent().apply {
            putExtra("P_REMOTE_DEVICE_ID", deviceId)
            putExtra("P_REMOTE_DEVICE_NAME", deviceName)
            putExtra("P_REMOTE_DEVICE_STATUS", status)
            putExtra("P_REMOTE_DEVICE_SAME_ACCOUNT", shared)
            putExtra("fromDetail", fromDetail)
            setClass(activity, CategoryRemoteFileActivity::class.java)
            // flags is assigned rather than combined, so FLAG_ACTIVITY_CLEAR_TOP becomes the
            // intent's only flag.
            if (clearTop) {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        }
        FileManagerLog.info("CategoryRemoteDeviceApi", "startDFMActivity $activity, deviceName $deviceName, , fromDetail ${fromDetail}")
        activity.startActivity(intent)
    }

    /**
     * Hands the work to DisconnectHelper.cancelWork; disconnectDevice below calls
     * checkDownloadingAndTrigWork instead.
     */
    override fun disconnectAll() {
        DisconnectHelper.cancelWork()
    }

    override fun disconnectDevice() {
        DisconnectHelper.checkDownloadingAndTrigWork()
    }

    /**
     * Cancels only the dispatcher's current task, by starting the service with a cancel intent
     * built from that task's device id and task id; with no current task, only a warning is
     * logged.
     */
    override fun cancelAllDownload(context: Context) {
        RemoteFileDownloadDispatcher.launcher.let {
            val taskInfo = it.getCurrentTask()
            FileManagerLog.warnWithTag("CategoryRemoteDeviceApi", "cancelAllDownload $taskInfo")
            taskInfo?.let { downloadTaskInfo ->
                val serviceIntent = it.createCancelIntent(context, downloadTaskInfo.deviceId, downloadTaskInfo.taskId)
                it.startService(context, serviceIntent, false)
            }
        }
    }
}
