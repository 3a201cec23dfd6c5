/*
 * Waits up to one second for the DeviceManager's callback-based device list, then appends exactly
 * one RemoteDeviceState to the caller's list. The callback is bridged into a cancellable
 * suspension. The flag result and tmpDeviceList carry the outcome out of it. A timeout or error
 * leaves result false and yields an empty state. Otherwise the list is sorted before it is added.
 */
package com.oplus.filemanager.main.ui.usecase

import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.InjectorUtils
import com.oplus.filemanager.main.ui.uistate.StorageUiState
import remote.device2.RemoteDeviceInfo
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import remotedevice.DeviceManager

internal class GetRemoteDeviceStorageUseCase(
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    suspend operator fun invoke(list: MutableList<StorageUiState>) =
        withContext(defaultDispatcher) {
            // Set to true only when a list is delivered in time, or when no DeviceManager is
            // injected. It picks which state is added below.
            var result = false
            var tmpDeviceList: MutableList<RemoteDeviceInfo>? = null
            val hash = this@GetRemoteDeviceStorageUseCase.hashCode()
            FileManagerLog.debugWithTag(TAG, "getDeviceList -> invoke, $hash")
            val dm = InjectorUtils.injectFactory<DeviceManager>()
            runCatching {
                // On expiry withTimeout throws. runCatching catches and logs it, so invoke returns
                // normally with result still false.
                withTimeout(1000) {
                    tmpDeviceList = suspendCancellableCoroutine<MutableList<RemoteDeviceInfo>> { con ->
                        if (dm == null) {
                            FileManagerLog.debugWithTag(TAG, "getDeviceList -> api null, $hash")
                            result = true
                            con.resume(ArrayList<RemoteDeviceInfo>().also { tmpDeviceList = it })
                        } else {
                            dm.queryDeviceList { deviceList ->
                                FileManagerLog.debugWithTag(TAG, "getDeviceList -> callback, $hash")
                                // After a timeout the continuation is no longer active, so a late
                                // list is only logged and dropped, never written into
                                // tmpDeviceList.
                                if (con.isActive) {
                                    result = true
                                    tmpDeviceList = deviceList.toMutableList()
                                    con.resume(deviceList.toMutableList())
                                } else {
                                    FileManagerLog.warnWithTag(
                                        TAG,
                                        "getDeviceList -> continuation is not Active, $hash"
                                    )
                                }
                            }
                        }
                    }
                }
            }.exceptionOrNull()?.let { e ->
                FileManagerLog.warnWithTag(
                    TAG,
                    "getDeviceList -> error cause ${e.message}, hasResult $result, $hash"
                )
            }
            FileManagerLog.debugWithTag(TAG, "getDeviceList -> hasResult $result, $hash")
            // Both the timeout and the missing-manager case end in an empty device list. They
            // differ only in the path taken.
            if (!result) {
                list.add(StorageUiState.RemoteDeviceState(mutableListOf()))
            } else {
                tmpDeviceList?.let { sortDevices(it) }
                list.add(
                    StorageUiState.RemoteDeviceState(
                        tmpDeviceList
                    )
                )
            }
        }

    private fun sortDevices(deviceList: MutableList<RemoteDeviceInfo>) {
        // Returning 1 when suf has the higher status puts pre after it, so the order is by
        // deviceStatus, highest first. For example, statuses 1, 3, 2 become 3, 2, 1. Equal
        // statuses compare as 0 and keep their relative order, since sortWith is stable.
        deviceList.sortWith(Comparator { pre, suf ->
            when {
                suf.deviceStatus > pre.deviceStatus -> {
                    1
                }
                suf.deviceStatus == pre.deviceStatus -> {
                    0
                }
                else -> {
                    -1
                }
            }
        })
    }

    companion object {
        private const val TAG = "GetRemoteDeviceStorageUseCase"
    }
}
