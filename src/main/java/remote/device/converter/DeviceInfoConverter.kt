package remote.device.converter

import model.DeviceListInfo
import model.FileListInfo
import remote.device2.RemoteDeviceInfo
import remote.device2.TransferTask

/**
 * Turns the remote-control SDK's device and file records into the program's own, and its result
 * codes into the error types the lists read (0 is success).
 */
object DeviceInfoConverter {
    private const val SDK_SUCCESS = 1000

    fun convertDeviceList(list: List<DeviceListInfo>): List<RemoteDeviceInfo> {
        return list.map {
            RemoteDeviceInfo(it.deviceId, it.deviceName, it.deviceStatus, it.deviceType, it.sameAccount, it.deviceCode)
        }
    }

    fun convertResultCode(code: Int): Int {
        return if (code == SDK_SUCCESS) 0 else code
    }

    /** A file's name becomes the title, its path the subtitle; finished marks a folder. */
    fun convertFileList(list: List<FileListInfo>): List<TransferTask> {
        return list.map {
            TransferTask().apply {
                title = it.name ?: ""
                subtitle = it.path ?: ""
                finished = it.isDirectory
                size = it.size
                startTime = it.modifyTime
                modifiedTime = it.modifyTime
                endTime = it.modifyTime
            }
        }
    }
}
