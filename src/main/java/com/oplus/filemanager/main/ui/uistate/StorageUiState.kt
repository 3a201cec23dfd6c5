package com.oplus.filemanager.main.ui.uistate

import remote.device2.RemoteDeviceInfo

/**
 * One entry of the storage panel of the main category page, as the storage use cases build them.
 * A state of 2 means mounted or connected, 1 being checked, 0 absent.
 */
sealed class StorageUiState {

    /** The phone's own storage in bytes; showRecovery when the cleanup entry is offered. */
    class PhoneSpaceState(val totalSpace: Long, val freeSpace: Long, val showRecovery: Boolean) : StorageUiState()

    /** The OTG volumes: their paths and (total, free) space. */
    class OtgState(val paths: List<String>?, val space: Pair<Long, Long>?, var state: Int) : StorageUiState()

    class SdCardState(val totalSpace: Long, val freeSpace: Long, val state: Int) : StorageUiState()

    /**
     * The distributed storage of a connected device. timestamp is when this was read, so an older
     * reading never replaces a newer one.
     */
    class StorageInfo(
        var deviceName: String,
        var path: String,
        var totalSpace: Long,
        var freeSpace: Long,
        var state: Int,
        var deviceType: Int,
        var connectTime: Long,
        var timestamp: Long
    ) : StorageUiState() {
        fun update(other: StorageInfo) {
            deviceName = other.deviceName
            path = other.path
            totalSpace = other.totalSpace
            freeSpace = other.freeSpace
            state = other.state
            deviceType = other.deviceType
            connectTime = other.connectTime
            timestamp = other.timestamp
        }
    }

    class CloudDiskState(val isVisible: Boolean) : StorageUiState()

    class PrivateSafeState(val isVisible: Boolean) : StorageUiState()

    class RemoteDeviceState(val devices: MutableList<RemoteDeviceInfo>?) : StorageUiState()
}
