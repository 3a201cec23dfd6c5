/*
 * Stands in for the remote device manager using fixed in-memory data. It holds three device
 * records built lazily by ensureDevices and hard-coded listings for a sample root directory and
 * one subfolder, and it forwards download operations to MockDownloadManager. getFileList and
 * queryDeviceList answer on GlobalScope coroutines after a delay, while getRootDirInfo and
 * listRemoteFiles block the calling thread with Thread.sleep. Status listeners are only stored,
 * deduplicated and removed; this code never calls them. Each device lookup calls ensureDevices
 * first, so the list is filled before it is read.
 */
package com.oplus.filemanager.remotedevice.mock

import android.app.Activity
import android.content.Context
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.LogUtils
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import remote.device2.RemoteDeviceInfo
import remote.device2.TransferTask
import remotedevice.DeviceManager
import remotedevice.DeviceStatusListener
import remotedevice.DownloadCallback
import remotedevice.FileListConsumer
import remotedevice.OperationCallback
import remotedevice.RootPath
import app.toolbar.ToolbarLayoutListener

object MockRomoteDeviceManager : DeviceManager {
    private const val TAG = "MockRomoteDeviceManager"
    /**
     * Filled once by ensureDevices and never cleared, so every lookup sees the same three records.
     */
    private val remoteDevices: MutableList<RemoteDeviceInfo> = mutableListOf()
    /**
     * destroy empties this list; nothing else here reads it except the add and remove checks.
     */
    private var statusListeners: CopyOnWriteArrayList<DeviceStatusListener> = CopyOnWriteArrayList()

    /**
     * Synchronization makes the emptiness check and the three adds one step, so two concurrent
     * first calls add the records only once.
     */
    @Synchronized
    private fun ensureDevices() {
        if (remoteDevices.isEmpty()) {
            remoteDevices.add(RemoteDeviceInfo().apply {
                deviceId = "test_remote_device_id_kadacadcfdaddfcllsd"
                deviceName = "小欧的macbook"
                deviceStatus = 2
                deviceType = 11
                sameAccount = 1
            })
            remoteDevices.add(RemoteDeviceInfo().apply {
                deviceId = "test_remote_2_device_id_kadacadcfdaddfcllsd"
                deviceName = "小欧2的macbook"
                deviceStatus = 0
                deviceType = 11
                sameAccount = 1
            })
            remoteDevices.add(RemoteDeviceInfo().apply {
                deviceId = "test_remote_3_device_id_kadacadcfdaddfcllsd"
                deviceName = "小欧3的macbook"
                deviceStatus = 1
                deviceType = 11
                sameAccount = 1
            })
        }
    }

    override fun addDeviceStatusListener(callback: DeviceStatusListener) {
        LogUtils.debugWithTag(TAG, "addDeviceStatusListener callback $callback")
        if (statusListeners.contains(callback)) return
        statusListeners.add(callback)
    }

    override fun cancelDownload(
        deviceId: String,
        taskId: Int,
        callback: OperationCallback?
    ) {
        MockDownloadManager.cancelDownload(callback)
    }

    override fun continueDownload(
        deviceId: String,
        taskId: Int,
        callback: OperationCallback?
    ) {
        MockDownloadManager.continueDownload(callback)
    }

    override fun destroy() {
        LogUtils.debugWithTag(TAG, "destory")
        statusListeners.clear()
    }

    override fun disconnect() {
        LogUtils.debugWithTag(TAG, "disconnect")
    }

    override fun getConnectedDevice(): RemoteDeviceInfo? {
        ensureDevices()
        // Only the first record has status 2, so this returns that record; if several had status
        // 2, the last one would win.
        return remoteDevices.lastOrNull { it.deviceStatus == 2 }
    }

    fun getDeviceName(deviceId: String): String {
        return ""
    }

    override fun getFileList(deviceId: String, dirpath: String, offset: Long, count: Int, callback: FileListConsumer) {
        val firstLevelDir = "/Users/sampleuser"
        val secondeLevelDir = "/Users/sampleuser${File.separator}测试文件夹1"
        LogUtils.debugWithTag(TAG, "getFileList dirpath $dirpath, firstLevelDir $firstLevelDir, secondeLevelDir $secondeLevelDir")
        // The first-level match ignores case but the second-level match is exact, so a subfolder
        // path with different casing falls through to the empty list.
        val fileList = if (dirpath.equals(firstLevelDir, true)) {
            LogUtils.debugWithTag(TAG, "getFileList firstIn")
            getRootFileList()
        }else if (dirpath == secondeLevelDir) {
            LogUtils.debugWithTag(TAG, "getFileList secondIn")
            getSecondLevelFileList()
        } else {
            LogUtils.debugWithTag(TAG, "getFileList other")
            emptyList<TransferTask>()
        }

        // The list is built on the caller's thread, and the coroutine, which runs on
        // Dispatchers.Default because no dispatcher is given, delivers it about one second later.
        GlobalScope.launch {
            delay(1000)
            callback.accept(fileList,0)
        }

    }

    override fun getRootDirInfo(deviceId: String?, quick: Boolean): RootPath {
        // A non-quick call blocks the calling thread for two seconds; the returned path equals
        // firstLevelDir, so listing it through getFileList yields getRootFileList.
        if (!quick) {
            Thread.sleep(2000)
        }

        return RootPath(0,"/Users/sampleuser","根目录别名")
    }

    /**
     * Timestamps are relative to the current time and are recomputed on every call, so entries
     * from two calls differ in their times.
     */
    fun getRootFileList(): List<TransferTask> {
        val fileList: MutableList<TransferTask> = mutableListOf()
        val testFolder = createTestFolder()
        val photoFile = createPhotoFile()
        val videoFile = createVideoFile()
        val documentFile = createDocumentFile()
        val recentUseDir = createRecentUseDir()
        fileList.add(testFolder)
        fileList.add(photoFile)
        fileList.add(videoFile)
        fileList.add(documentFile)
        fileList.add(recentUseDir)

        LogUtils.debugWithTag(TAG, "getRootFileList $fileList")
        return fileList
    }

    private fun getSecondLevelFileList(): List<TransferTask> {
        val fileList: MutableList<TransferTask> = mutableListOf()
        val folder = TransferTask().apply {
            title = "测试文件夹2"
            subtitle = "/Users/sampleuser${File.separator}测试文件夹1${File.separator}$title"
            thumbnailPath = "别名文件夹2"
            path = ""
            // 1000L * 86400 * 1825 is 157,680,000,000 ms, so the folder dates to 1825 days ago;
            // the leading Long keeps the product from overflowing Int.
            modifiedTime = System.currentTimeMillis() - 1000L * 86400 * 1825
            startTime = modifiedTime
            endTime = modifiedTime
            finished = true
            status = 5
        }
        val photoFile = TransferTask().apply {
            title = "照片.jpg"
            subtitle = "/Users/sampleuser${File.separator}测试文件夹1${File.separator}$title"
            path = ""
            createdTime = 12129832
            modifiedTime = System.currentTimeMillis() - 1000L * 86400 * 35
            startTime = modifiedTime
            endTime = modifiedTime
            finished = false
        }
        val videoFile = TransferTask().apply {
            title = "视频.mp4"
            subtitle = "/Users/sampleuser${File.separator}测试文件夹1${File.separator}$title"
            path = ""
            createdTime = 19983872L
            modifiedTime = System.currentTimeMillis() - 1000L * 86400 * 150
            startTime = modifiedTime
            endTime = modifiedTime
            finished = false
            size = 48045695L
        }
        val documentFile = TransferTask().apply {
            title = "文档.doc"
            subtitle = "/Users/sampleuser${File.separator}测试文件夹1${File.separator}$title"
            path = ""
            createdTime = 1048987
            modifiedTime = System.currentTimeMillis() - 1000L * 86400 * 150
            startTime = modifiedTime
            endTime = modifiedTime
            finished = false
        }
        fileList.add(folder)
        fileList.add(photoFile)
        fileList.add(videoFile)
        fileList.add(documentFile)
        LogUtils.debugWithTag(TAG, "getSecondLevelFileList $fileList")
        return fileList
    }

    override fun initialize(context: Context) {
        LogUtils.debugWithTag(TAG, "init ")
    }

    override fun isDeviceConnected(deviceId: String): Boolean {
        return false
    }

    fun isDeviceLocked(deviceId: String?): Boolean {
        return false
    }

    override fun isSameAccount(deviceId: String?): Boolean {
        ensureDevices()
        // A null or unknown id matches no record and gives false; all three records have
        // sameAccount 1, so any known id gives true.
        return remoteDevices.any { it.deviceId == deviceId && it.sameAccount == 1 }
    }

    override fun jumpPasswordPage(context: Context, deviceId: String?) {
        LogUtils.debugWithTag(TAG, "jumpPasswordPage context $context, deviceId $deviceId")
    }

    override fun listRemoteFiles(
        deviceId: String,
        path: String?,
        offset: Int,
        count: Int
    ): List<TransferTask?>? {
        // Ignores path, offset and count, blocks for two seconds, and always returns the subfolder
        // listing.
        Thread.sleep(2000)
        return getSecondLevelFileList()
    }

    override fun loginDevice(
        deviceId: String,
        passwd: String,
        callback: (Int) -> Unit
    ) {
    }

    override fun openDeviceDetail(
        activity: Activity,
        deviceId: String
    ) {
    }

    override fun pauseDownload(deviceId: String, taskId: Int, callback: OperationCallback?) {
        MockDownloadManager.pauseDownload(callback)
    }

    override fun queryDeviceList(callback: (List<RemoteDeviceInfo>) -> Unit) {
        LogUtils.debugWithTag(TAG, "queryDeviceList")
        // ensureDevices runs inside the coroutine, and the callback receives the shared list
        // itself rather than a copy.
        GlobalScope.launch {
            ensureDevices()
            delay(500)
            callback.invoke(remoteDevices)
        }
    }

    override fun removeDeviceStatusListener(callback: DeviceStatusListener) {
        LogUtils.debugWithTag(TAG, "removeDeviceStatusListener callback $callback")
        // The contains check only skips the log-free path; remove would also return harmlessly for
        // an absent listener.
        if (!statusListeners.contains(callback)) return
        statusListeners.remove(callback)
    }

    override fun startDownload(
        deviceId: String,
        downloadFilePaths: List<String>,
        savePath: String,
        callback: DownloadCallback?
    ): Int {
       // deviceId and savePath are not used; the returned value is MockDownloadManager's constant
       // 0.
       return MockDownloadManager.startDownload(downloadFilePaths, callback)
    }

    override fun startInstructionActivity(activity: Activity) {
        val toolbarLayoutListener = Injector.injectFactory<ToolbarLayoutListener>()
        // If the injector yields no listener, the safe call makes this do nothing.
        toolbarLayoutListener?.onActivityDetached(activity)
    }

    /**
     * Each create helper builds a fresh TransferTask with times taken from the current clock, and
     * getRootFileList calls them in order to set the listing order.
     */
    private fun createTestFolder(): TransferTask = TransferTask().apply {
        title = "测试文件夹1"
        // With a "/" separator, this subtitle equals secondeLevelDir in getFileList, so opening
        // this entry by its subtitle returns the subfolder listing.
        subtitle = "/Users/sampleuser${File.separator}$title"
        path = ""
        modifiedTime = System.currentTimeMillis()
        startTime = modifiedTime
        endTime = modifiedTime
        finished = true
        status = 3
        thumbnailPath = "别名文件夹1"
    }

    private fun createPhotoFile(): TransferTask = TransferTask().apply {
        title = "照片.jpg"
        subtitle = "/Users/sampleuser${File.separator}$title"
        path = ""
        createdTime = 15900
        // 5 * 60 * 60 is 18,000 in Int, and multiplying by 1000L makes the result a Long of
        // 18,000,000 ms, which is five hours.
        modifiedTime = System.currentTimeMillis() - 5 * 60 * 60 * 1000L
        startTime = modifiedTime
        endTime = modifiedTime
        finished = false
        status = 0
    }

    private fun createVideoFile(): TransferTask = TransferTask().apply {
        title = "视频.mp4"
        subtitle = "/Users/sampleuser${File.separator}$title"
        path = ""
        createdTime = 134987
        modifiedTime = System.currentTimeMillis() - 5 * 24 * 60 * 60 * 1000L
        startTime = modifiedTime
        endTime = modifiedTime
        finished = false
        status = 0
        size = 2400676L
    }

    private fun createDocumentFile(): TransferTask = TransferTask().apply {
        title = "文档.doc"
        subtitle = "/Users/sampleuser${File.separator}$title"
        path = ""
        createdTime = 14532223
        modifiedTime = System.currentTimeMillis() - 35 * 24 * 60 * 60 * 1000L
        startTime = modifiedTime
        endTime = modifiedTime
        finished = false
        status = 0
    }

    private fun createRecentUseDir(): TransferTask = TransferTask().apply {
        title = "最近使用"
        subtitle = "recent_use_dir"
        path = ""
        // 30 * 24 * 60 * 60 is 2,592,000 in Int, and the 1000L turns the product into the Long
        // 2,592,000,000, which times 5 gives 12,960,000,000 ms, or 150 days.
        modifiedTime = System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1000L * 5
        startTime = modifiedTime
        endTime = modifiedTime
        finished = true
        status = 6
    }
}
