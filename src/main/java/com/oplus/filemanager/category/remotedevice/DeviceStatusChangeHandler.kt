/*
 * Applies a new remote-device status code. It first stores the code on the fragment and, if one
 * exists, on its view model, and then runs the fragment steps chosen for that code. If the code
 * matches no branch, it is only stored. The log tag matches the fragment's name, so these entries
 * sit alongside the fragment's own logs.
 */
package com.oplus.filemanager.category.remotedevice

import com.velvatra.common.utils.FileManagerLog

class DeviceStatusChangeHandler(
    private val status: Int,
    private val fragment: CategoryRemoteFileFragment,
) {
    fun handle() {
        FileManagerLog.debugWithTag(TAG, "onDeviceStatusChanged status: $status")
        fragment.deviceStatus = status
        fragment.getFragmentViewModel()?.updateDeviceStatus(status)
        // Codes 0, 1 and 3 refresh the page state before changing the device view. Code 3 also
        // marks the page as connecting, saves that flag and passes 3 to the side navigation.
        when (status) {
            0 -> {
                fragment.refreshPageState()
                fragment.showDeviceOffline()
            }

            1 -> {
                fragment.apply {
                    refreshPageState()
                    showDeviceConnectable()
                }
            }

            3 -> {
                fragment.apply {
                    refreshPageState()
                    showDeviceConnectable()
                    setConnectingState()
                    saveConnectingStatus(true)
                    updateSideNavStatus(3)
                }
            }

            2 -> {
                fragment.hideDeviceConnectGuideLayout()
                // The fragment's page mode is stored under this key only when arguments exist. The
                // data reload runs after that.
                fragment.arguments?.putInt("P_REMOTE_DEVICE_STATUS", fragment.getPageMode())
                fragment.getFragmentViewModel()?.loadData()
            }
        }
    }

    private companion object {
        const val TAG = "CategoryRemoteFileFragment"
    }
}
