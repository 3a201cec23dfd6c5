// Stand-in for the remote-control SDK's service manager (outside code, not served by a registry),
// the client of the system service that lists and links remote devices and reads their files. That
// service is not on this device: remote control is unsupported and switched off, no device is
// listed or linked, and every request is answered at once with SERVICE_UNAVAILABLE and nothing.
package com.oplus.remotecontrol.remotecontrolsdk

import android.content.Context
import android.net.Uri
import app.geometry.Square
import com.oplus.remotecontrol.remotecontrolsdk.callback.DeviceListCallback
import com.oplus.remotecontrol.remotecontrolsdk.callback.DeviceListObserver
import com.oplus.remotecontrol.remotecontrolsdk.callback.FileListCallback
import com.oplus.remotecontrol.remotecontrolsdk.callback.FileTransferCallback
import com.oplus.remotecontrol.remotecontrolsdk.callback.ResultCallback
import com.oplus.remotecontrol.remotecontrolsdk.callback.ThumbnailsListener
import model.DeviceListInfo
import java.util.concurrent.CopyOnWriteArrayList

class RemoteControlServiceManager(context: Context) {
    private val observers = CopyOnWriteArrayList<DeviceListObserver>()

    fun isSupport(): Boolean = false

    fun isSupportConnect(): Boolean = false

    fun getSwitchStatus(): Boolean = false

    fun registerDeviceListObserver(observer: DeviceListObserver) {
        observers.addIfAbsent(observer)
    }

    fun unregisterDeviceListObserver(observer: DeviceListObserver) {
        observers.remove(observer)
    }

    fun queryDeviceList(callback: DeviceListCallback) {
        callback.onResult(SERVICE_UNAVAILABLE, emptyList())
    }

    fun startInstructionActivity(context: Context) {
    }

    fun jumpToPasswordPage(context: Context, device: DeviceListInfo?) {
    }

    fun connectDevice(context: Context, device: DeviceListInfo?) {
    }

    fun connectDeviceWithPassword(deviceId: String, password: String, callback: ResultCallback) {
        unavailable(callback, "connectDeviceWithPassword")
    }

    fun disconnect(deviceId: String) {
    }

    fun sendCommandA(deviceId: String, param: Int, callback: ResultCallback) {
        unavailable(callback, "sendCommandA")
    }

    fun sendCommandB(deviceId: String, param: Int, callback: ResultCallback) {
        unavailable(callback, "sendCommandB")
    }

    fun sendCommandC(deviceId: String, param: Int, callback: ResultCallback) {
        unavailable(callback, "sendCommandC")
    }

    fun getUserPath(deviceId: String, callback: ResultCallback) {
        unavailable(callback, "getUserPath")
    }

    fun getFileList(deviceId: String, dirPath: String, startIndex: Long, pageCount: Int, callback: FileListCallback) {
        callback.onResult(SERVICE_UNAVAILABLE, emptyList())
    }

    fun searchFile(deviceId: String, keyword: String, pageSize: Int, page: Int, callback: FileListCallback) {
        callback.onResult(SERVICE_UNAVAILABLE, emptyList())
    }

    fun getFilePreview(
        deviceId: String,
        filePath: String,
        packageName: String,
        fileUri: Uri?,
        size: Square,
        callback: ResultCallback
    ) {
        unavailable(callback, "getFilePreview")
    }

    fun getFileThumbnails(deviceId: String, paths: List<String>, size: Square, listener: ThumbnailsListener) {
        listener.onThumbnailsLoaded(emptyList())
    }

    /** No transfer starts: -1. */
    fun downloadFiles(deviceId: String, paths: List<String>, savePath: String, callback: FileTransferCallback): Int = -1

    fun isFileChannelOccupied(deviceId: String): Boolean = false

    fun release() {
        observers.clear()
    }

    private fun unavailable(callback: ResultCallback, request: String) {
        callback.onResult(SERVICE_UNAVAILABLE, "$request: remote control service not available")
    }

    companion object {
        const val SERVICE_UNAVAILABLE = -1
    }
}
