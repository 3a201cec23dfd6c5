/*
 * Tracks which search sources are currently usable (DFM search, OTG storage, SD card and a
 * connected remote device) and pushes every change to FilterManager and to registered listeners.
 * initAndRegister first builds a ConnectState from direct queries, or an all-false one when
 * FeatureFlags.isReady() is false. It then hooks a media broadcast receiver, a DFM state callback
 * and a remote device status listener. Each hook edits the shared currentState in place and hands
 * a copy to updateState, which forwards it, records the time of the first event-driven change and
 * notifies listeners only when the state differs from the last one dispatched. release undoes the
 * hooks, nulls the state and drops all listeners.
 */
package com.oplus.filemanager.category.globalsearch.manager.filter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.AndroidCompatUtils
import com.velvatra.common.utils.FeatureFlags
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.StorageUtils
import com.oplus.filemanager.dfm.DfmManager
import remotedevice.DeviceManager
import remotedevice.DeviceStatusListener
import dfm.DfmCallback
import remote.device2.RemoteDeviceInfo

object ConnectStateHelper {

    private const val TAG = "ConnectStateHelper"

    /**
     * Non-null only while the DFM callback is registered; the null check in registerDfmCallback
     * keeps it from being registered twice.
     */
    private var dfmCallback: DfmCallback? = null

    private var mountReceiver: MountReceiver? = null

    /**
     * Elapsed-realtime timestamp of the first change caused by a system event, not by initState;
     * release never resets it.
     */
    @Volatile
    private var firstChangeTime: Long? = null

    private var remoteDeviceListener: DeviceStatusListener? = null

    /**
     * Plain list with no locking; the contains check in registerConnectStateChangeCallback keeps
     * each listener in it at most once.
     */
    private var callbacks = mutableListOf<ConnectStateListener>()

    fun interface ConnectStateListener {
        fun onConnectStateChanged(stateClone: ConnectState)
    }

    /**
     * Single mutable instance that the receivers below change field by field; listeners only ever
     * receive copies of it.
     */
    @Volatile
    private var currentState: ConnectState? = null

    /**
     * Copy of the state seen by the last dispatchConnectChange, used to suppress repeat
     * notifications.
     */
    @Volatile
    private var lastState: ConnectState? = null

    /**
     * Returns the shared instance itself rather than a copy, so later receiver updates show
     * through to the caller.
     */
    fun getConnectState(): ConnectState? {
        return currentState
    }

    /**
     * initState must run first, because every hook writes through currentState?. and would
     * silently do nothing while it is null.
     */
    fun initAndRegister() {
        LogUtils.i(TAG, "initAndRegister")
        initState()
        registerChangeCallback()
    }

    private fun initState() {
        // With the flag off, registerChangeCallback registers nothing, so this all-false state
        // stays until release.
        currentState = if (FeatureFlags.isReady()) {
            val supportSdCard = StorageUtils.hasSdcard(MyApplication.getAppContext())
            val supportOtg = StorageUtils.hasOtg(MyApplication.getAppContext())
            val supportDfmSearch = DfmManager.isSupportDfmSearch()
            val deviceManager = Injector.injectFactory<DeviceManager>()
            // A null DeviceManager or no connected device gives false; status 2 is the same value
            // RemoteDeviceListener treats as connected.
            val supportRemoteDevice = (deviceManager?.getConnectedDevice()?.deviceStatus == 2)
            ConnectState(
                supportDfmSearch = supportDfmSearch,
                supportOtg = supportOtg,
                supportSdCard = supportSdCard,
                supportRemoteDevice = supportRemoteDevice,
            )
        } else {
            ConnectState(
                supportDfmSearch = false,
                supportOtg = false,
                supportSdCard = false,
                supportRemoteDevice = false,
            )
        }
        // Passes false, so this initial snapshot reaches FilterManager and listeners without
        // setting firstChangeTime.
        updateState(currentState?.copy(), false)
        LogUtils.i(TAG, "initState connectState $currentState")
    }

    private fun registerChangeCallback() {
        LogUtils.i(TAG, "registerChangeCallback supportDfmSearch ${FeatureFlags.isReady()}")
        if (FeatureFlags.isReady()) {
            registerDfmCallback()
            registerOTGAndSdCardChangeCallback()
            registerRemoteDeviceStatusListener()
        }
    }

    /**
     * A listener that is already registered is not added again, but it can still be invoked
     * immediately below.
     */
    fun registerConnectStateChangeCallback(callback: ConnectStateListener?, invokeWhenInit: Boolean = false) {
        callback?.let { connectStateCallback ->
            if (!callbacks.contains(connectStateCallback)) {
                LogUtils.d(TAG, "registerConnectStateChangeCallback $connectStateCallback")
                callbacks.add(connectStateCallback)
            }
            checkAndInvokeCallbackWhenRegister(invokeWhenInit, connectStateCallback)
        }
    }

    private fun checkAndInvokeCallbackWhenRegister(
        invokeWhenInit: Boolean,
        connectStateCallback: ConnectStateListener
    ) {
        if (invokeWhenInit) {
            // 注册前已有状态变化时，直接回调当前状态
            val registerBeforeFirstChange = isBeforeFirstChange()
            // If no event has changed the state yet, the new listener gets nothing now and waits
            // for the next dispatch; once a change is recorded, it receives a copy of the current
            // state at once.
            if (!registerBeforeFirstChange) {
                currentState?.let {
                    LogUtils.d(TAG, "checkAndInvokeCallbackWhenRegister onConnectStateChanaged $it called")
                    connectStateCallback.onConnectStateChanged(it.copy())
                }
            }
            LogUtils.d(TAG, "checkAndInvokeCallbackWhenRegister, registerBeforeFirstChange $registerBeforeFirstChange")
        }
    }

    @Synchronized
    private fun isBeforeFirstChange(): Boolean {
        val currentTime = SystemClock.elapsedRealtime()
        val tmp = firstChangeTime
        // Example: a null timestamp gives true; a timestamp of 1000 with the current time 5000
        // gives false.
        val result = tmp == null || currentTime < tmp
        val firstChangeTimeStamp = firstChangeTime
        LogUtils.d(
            TAG,
            "checkBeforeFirstTime tmp $tmp, " +
                "firstChangeTimeStamp $firstChangeTimeStamp, " +
                "currentTime ${currentTime}, " +
                "result $result"
        )
        return result
    }

    private fun registerDfmCallback() {
        if (dfmCallback == null) {
            dfmCallback = DfmStateCallback().also { DfmManager.registerDfmStateCallback(it) }
            LogUtils.i(TAG, "registerDfmCallback $dfmCallback")
        }
    }

    private fun registerOTGAndSdCardChangeCallback() {
        // otg、sd变化
        if (mountReceiver == null) {
            // Media broadcasts carry a file URI, so the addDataScheme("file") call below is what
            // lets these actions match the filter at all.
            mountReceiver = MountReceiver()
            kotlin.runCatching {
                val filter = IntentFilter()
                filter.addAction(Intent.ACTION_MEDIA_CHECKING)
                filter.addAction(Intent.ACTION_MEDIA_MOUNTED)
                filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED)
                filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL)
                filter.addAction(Intent.ACTION_MEDIA_REMOVED)
                filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED)
                filter.addDataScheme("file")
                AndroidCompatUtils.registerReceiverCompat(MyApplication.getAppContext(), mountReceiver, filter)
                LogUtils.i(TAG, "registerOTGAndSdCardChangeCallback")
            }.onFailure {
                LogUtils.e(TAG, "registerOTGAndSdCardChangeCallback error ${it.message}")
            }
        }
    }

    private fun registerRemoteDeviceStatusListener() {
        if (remoteDeviceListener == null) {
            val deviceManager = Injector.injectFactory<DeviceManager>()
            // The device id is captured once, at registration. With no current device it is empty,
            // and the listener looks up the connected device on a later update.
            val connectedDeviceId = deviceManager?.getConnectedDevice()?.deviceId ?: ""
            RemoteDeviceListener(connectedDeviceId).also {
                remoteDeviceListener = it
                deviceManager?.addDeviceStatusListener(it)
            }
        }
    }

    /**
     * Unregistering comes before nulling the state. lastState and firstChangeTime are kept, so
     * after a later initAndRegister an unchanged state is not re-dispatched, and invokeWhenInit
     * delivers the current state at once.
     */
    fun release() {
        LogUtils.i(TAG, "release")
        unregisterChangeCallback()
        currentState = null
        clearCallbacks()
    }

    fun clearCallbacks() {
        LogUtils.i(TAG, "clearCallbacks")
        callbacks.clear()
    }

    /**
     * Shares the object monitor with isBeforeFirstChange, so the null check and the assignment
     * cannot interleave with a read.
     */
    @Synchronized
    private fun setFirstChangeTime() {
        if (firstChangeTime == null) {
            firstChangeTime = SystemClock.elapsedRealtime()
            LogUtils.i(TAG, "setFirstChangeTime $firstChangeTime")
        }
    }

    private fun unregisterChangeCallback() {
        LogUtils.i(TAG, "unregisterChangeCallback supportDfmSearch ${FeatureFlags.isReady()}")
        if (FeatureFlags.isReady()) {
            unRegisterDfmCallback()
            unRegisterOTGAndSdCardChangeCallback()
            unregisterRemoteDeviceStatusListener()
        }
    }

    fun unRegisterConnectStateChangeCallback(callback: ConnectStateListener?) {
        callback?.let { connectStateCallback ->
            if (callbacks.contains(connectStateCallback)) {
                LogUtils.d(TAG, "real unRegisterConnectStateChangeCallback $connectStateCallback")
                callbacks.remove(connectStateCallback)
            }
        }
    }

    private fun unRegisterDfmCallback() {
        dfmCallback?.let {
            LogUtils.i(TAG, "unRegisterDfmCallback $dfmCallback")
            // Passes the field directly; it is known to be non-null inside this let block.
            DfmManager.unregisterDfmStateCallback(dfmCallback)
            dfmCallback = null
        }
    }

    private fun unRegisterOTGAndSdCardChangeCallback() {
        mountReceiver?.let {
            kotlin.runCatching {
                MyApplication.getAppContext().unregisterReceiver(mountReceiver)
                mountReceiver = null
                LogUtils.i(TAG, "unRegisterOTGAndSdCardChangeCallback")
            }.onFailure {
                LogUtils.e(TAG, "unRegisterOTGAndSdCardChangeCallback error", it)
            }
        }
    }

    private fun unregisterRemoteDeviceStatusListener() {
        if (remoteDeviceListener == null) {
            return
        }
        Injector.injectFactory<DeviceManager>()?.removeDeviceStatusListener(remoteDeviceListener!!)
        // The field is cleared even when the injector returns no DeviceManager and nothing was
        // removed.
        remoteDeviceListener = null
    }

    class MountReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            LogUtils.d(TAG, "onReceive action = $action")
            // ACTION_MEDIA_CHECKING is in the filter but falls through here without an update.
            when (action) {
                Intent.ACTION_MEDIA_MOUNTED,
                Intent.ACTION_MEDIA_REMOVED,
                Intent.ACTION_MEDIA_UNMOUNTED,
                Intent.ACTION_MEDIA_BAD_REMOVAL,
                Intent.ACTION_MEDIA_SCANNER_FINISHED -> {
                    // Both storages are queried again instead of being read from the intent, so
                    // any one of these actions refreshes both flags.
                    val supportSdCard = StorageUtils.hasSdcard(context)
                    val supportOtg = StorageUtils.hasOtg(context)
                    currentState?.supportSdCard = supportSdCard
                    currentState?.supportOtg = supportOtg
                    updateState(currentState?.copy(), true)
                }
            }
        }
    }

    class DfmStateCallback : DfmCallback {
        override fun onDfmStateChange(oldState: Int, state: Int) {
            val fileReady = DfmManager.getFileReady().get()
            LogUtils.i(TAG, "onDfmStateChange $oldState, currentState $state, fileReady $fileReady")
            // DFM search counts as available when the new state value is 3 or the file-ready flag
            // is set; any other combination marks it unavailable.
            if (state == 3 || fileReady) {
                currentState?.supportDfmSearch = true
            } else {
                currentState?.supportDfmSearch = false
            }
            updateState(currentState?.copy(), true)
        }

        override fun onDfmAvailableChange(dfmAvailable: Boolean) {
            // Availability changes are only logged and do not touch currentState.
            LogUtils.i(TAG, "onDfmAvalableChange $dfmAvailable")
        }
    }

    class RemoteDeviceListener(val deviceId: String) : DeviceStatusListener {
        /**
         * Keeps its value between updates, so a batch that lacks the tracked device leaves the
         * last known connection status unchanged.
         */
        private var connected = false
        private var trackedId = deviceId

        override fun onDeviceAdded(list: List<RemoteDeviceInfo>) {
        }

        override fun onDeviceUpdate(list: List<RemoteDeviceInfo>) {
            // Resolved lazily when registration found no device; if this lookup also finds none,
            // it is tried again on the next update.
            if (trackedId.isEmpty()) {
                trackedId = Injector.injectFactory<DeviceManager>()?.getConnectedDevice()?.deviceId ?: ""
            }
            // If the list holds several entries with the tracked id, the last one decides the
            // status.
            var connectedDevice = list.lastOrNull {
                //是否是当前连接过的设备
                it.deviceId.let {
                    it != null && it == trackedId
                }
            }
            connectedDevice?.apply {
                connected = deviceStatus == 2
                LogUtils.d(TAG, "onDeviceUpdate status:$deviceStatus isConnected:$connected")
            }
            // Written and dispatched on every update; dispatchConnectChange drops the notification
            // when nothing actually changed.
            currentState?.supportRemoteDevice = connected
            updateState(currentState?.copy(), true)
        }

        override fun onDeviceRemoved(list: List<RemoteDeviceInfo>) {
        }
    }

    /**
     * filterManagerInit is true only for event-driven updates, and those are the only ones that
     * set firstChangeTime.
     */
    private fun updateState(copyState: ConnectState?, filterManagerInit: Boolean) {
        FilterManager.updateConnectState(copyState)
        if (filterManagerInit) {
            setFirstChangeTime()
        }
        dispatchConnectChange()
    }

    private fun dispatchConnectChange() {
        currentState?.let {
            // Uses ConnectState equality. Example: an SD card MOUNTED broadcast followed by
            // SCANNER_FINISHED yields the same state twice, so the second one is logged and
            // skipped.
            if (it != lastState) {
                // Each listener gets its own copy, so a listener that edits its argument cannot
                // affect the others or the stored state.
                callbacks.forEach { callback ->
                    callback.onConnectStateChanged(it.copy())
                }
            } else {
                LogUtils.w(TAG, "dispatchConnectChange current $it, last $lastState, equal, no dispatchChange")
            }
            // Updated even when dispatch was skipped, so it always matches the latest state seen
            // here.
            lastState = it.copy()
        }
    }
}
