/*
 * Wraps the remote-control SDK manager in one process-wide object that tracks remote devices and
 * relays file operations to them. init creates the manager once and registers a device-list
 * observer; that observer and queryDeviceList keep currentDevice, connectStatusMap and
 * userPathCache in step, and pass converted lists to registered DeviceStatusListeners. Connect,
 * password-page, account and device-code lookups search deviceInfoList, which only a successful
 * queryDeviceList fills, so they find nothing before one. getUserPath blocks its caller for up to
 * five seconds on waitLock while the SDK answers, and caches successful paths per device. After
 * destroy, every call through sdkManager is skipped until init runs again.
 */
package remote.device

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.download.DownloadFileCallbackWrapper
import model.DeviceListInfo
import app.geometry.Square
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.OptimizeStatisticsUtil
import remotedevice.DeviceStatusListener
import remotedevice.DownloadCallback
import remotedevice.FileListConsumer
import remotedevice.FileOperate
import remotedevice.FilePreviewConsumer
import remotedevice.OperationCallback
import remotedevice.RootPath
import com.oplus.remotecontrol.remotecontrolsdk.RemoteControlServiceManager
import com.oplus.remotecontrol.remotecontrolsdk.callback.DeviceListCallback
import com.oplus.remotecontrol.remotecontrolsdk.callback.DeviceListObserver
import com.oplus.remotecontrol.remotecontrolsdk.callback.FileListCallback
import com.oplus.remotecontrol.remotecontrolsdk.callback.ResultCallback
import com.oplus.remotecontrol.remotecontrolsdk.callback.ThumbnailsListener
import remote.device.converter.DeviceInfoConverter
import model.FileListInfo
import model.RemoteThumbnailInfo
import remote.device2.TransferTask
import remote.device2.RemoteDeviceInfo
import remote.device2.ThumbnailInfo
import search2.SearchFileCallbackWrapper
import java.util.concurrent.CopyOnWriteArrayList

object RemoteDeviceManager {

    private const val TAG = "RemoteDeviceManager"

    /**
     * Null before init and after destroy; every SDK call goes through ?., so while it is null,
     * calls do nothing and callers get the fallback values (false, -1, empty lists) or no callback
     * at all.
     */
    private var sdkManager: RemoteControlServiceManager? = null
    /**
     * Built only once and kept across destroy, so a later init registers this same observer
     * instance again.
     */
    private var deviceChangeListener: DeviceListObserver? = null
    /**
     * The first device reported with status 2 by the observer or by queryDeviceList. It is cleared
     * only when that device reports another status or is removed; disconnect leaves it set.
     */
    private var currentDevice: RemoteDeviceInfo? = null
    /**
     * A copy-on-write list, so a listener can add or remove itself from inside onDeviceUpdate and
     * the like without breaking the forEach that is delivering the event.
     */
    private val callbacks = CopyOnWriteArrayList<DeviceStatusListener>()
    /**
     * Used only to move preview results onto the main thread; destroy drops whatever it still has
     * queued.
     */
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Keyed by device id. An entry is removed when that device becomes current, stops being
     * current or is removed, so a reconnect fetches the path again.
     */
    private val userPathCache = mutableMapOf<String, CacheUserPath>()
    /**
     * Monitor shared by getUserPathInternal, which waits on it, and the SDK callback, which writes
     * the result under it and then notifies.
     */
    private val waitLock = Object()
    /**
     * Set by findRecentFolderName to the title of the first listed entry whose subtitle is
     * "RECENT_USE_DIR".
     */
    private var recentFolderName: String? = null // 推荐文件夹
    /**
     * The raw list from the last queryDeviceList that returned code 1000. Observer events do not
     * update it, so it can lag behind currentDevice.
     */
    private var deviceInfoList: List<DeviceListInfo>? = null


    /**
     * 设备 id 对应的连接状态
     */
    val connectStatusMap = mutableMapOf<String, Boolean>()

    /**
     * 初始化SDKManager对象
     * @param context
     */
    fun init(context: Context) {
        LogUtils.debugWithTag(TAG, "init")
        // A second init keeps the first manager and does not register the observer twice; the
        // application context keeps no Activity alive.
        if (sdkManager != null) return
        sdkManager = RemoteControlServiceManager(context.applicationContext)
        registerDeviceListener()
    }

    /**
     * 注册当前设备监听
     */
    private fun registerDeviceListener() {
        // 订阅调用
        if (deviceChangeListener == null) {
            deviceChangeListener = object : DeviceListObserver {

                // Handles devices in order. A status-2 device becomes current, loses its cached
                // path, is reported as "02", and the loop stops, so later devices are not checked
                // at all. The old current device, when it reports another status, is cleared and
                // reported as "20". Example: [A status 1 (current), B status 2] clears A, reports
                // "20", sets A false in connectStatusMap, then makes B current and breaks.
                override fun onDevicesChanged(dataList: List<DeviceListInfo>) {
                    val size = dataList.size
                    val log = dataList.toString()
                    LogUtils.debugWithTag(TAG, "onDeviceUpdate size: $size list: $log")
                    val data = DeviceInfoConverter.convertDeviceList(dataList)
                    callbacks.forEach { it.onDeviceUpdate(data) }
                    for (info in data) {
                        if (info.deviceStatus == 2) {
                            currentDevice = info
                            userPathCache.remove(info.deviceId)
                            OptimizeStatisticsUtil.reportDevStatusChange(
                                "02",
                                MyApplication.getSdkLevel() < 1
                            )
                            break
                        }
                        // At this point the status is never 2, because that case broke out above;
                        // only the current device is cleared here.
                        if (info.deviceStatus != 2 && currentDevice?.deviceId?.equals(info.deviceId) == true) {
                            currentDevice = null
                            userPathCache.remove(info.deviceId)
                            OptimizeStatisticsUtil.reportDevStatusChange(
                                "20",
                                MyApplication.getSdkLevel() < 1
                            )
                        }
                        // Any status but 3 marks the device false; status 2 never reaches here,
                        // and nothing in this object stores true.
                        if (info.deviceStatus != 3) {
                            info.deviceId?.let { connectStatusMap[it] = false }
                        }
                    }
                }

                // Only picks up a newly added status-2 device as current; unlike onDevicesChanged
                // it reports no statistics and leaves connectStatusMap alone.
                override fun onDevicesAdded(dataList: List<DeviceListInfo>) {
                    val size = dataList.size
                    val log = dataList.toString()
                    LogUtils.debugWithTag(TAG, "onDeviceAdd size: $size list: $log")
                    val data = DeviceInfoConverter.convertDeviceList(dataList)
                    callbacks.forEach { it.onDeviceAdded(data) }
                    for (info in data) {
                        if (info.deviceStatus == 2) {
                            currentDevice = info
                            userPathCache.remove(info.deviceId)
                            break
                        }
                    }
                }

                // Every removed device is checked; if its id matches the current one, the current
                // device and its cached path are dropped.
                override fun onDevicesRemoved(dataList: List<DeviceListInfo>) {
                    val size = dataList.size
                    val log = dataList.toString()
                    LogUtils.debugWithTag(TAG, "onDeviceRemove size: $size list: $log")
                    val data = DeviceInfoConverter.convertDeviceList(dataList)
                    callbacks.forEach { it.onDeviceRemoved(data) }
                    for (info in data) {
                        if (info.deviceId == currentDevice?.deviceId) {
                            currentDevice = null
                            userPathCache.remove(info.deviceId)
                        }
                    }
                }
            }
        }
        // 订阅调用
        deviceChangeListener?.let { sdkManager?.registerDeviceListObserver(it) }
    }

    fun getCurrentLinkDeviceInfo(): RemoteDeviceInfo? {
        return currentDevice
    }

    /**
     * 根据设备id，下发Command指令给远程控制SDK
     */
    fun sendCommandA(deviceId: String, param: Int, callback: OperationCallback?) {
        sdkManager?.sendCommandA(deviceId, param, object : ResultCallback {
            override fun onResult(result: Int, msg: String?) {
                callback?.onResult(3, result)
            }
        })
    }

    /**
     * 根据设备id，下发Command指令给远程控制SDK
     */
    fun sendCommandB(deviceId: String, param: Int, callback: OperationCallback?) {
        sdkManager?.sendCommandB(deviceId, param, object : ResultCallback {
            override fun onResult(result: Int, msg: String?) {
                callback?.onResult(2, result)
            }
        })
    }

    /**
     * 根据设备id，下发Command指令给远程控制SDK
     */
    fun sendCommandC(deviceId: String, param: Int, callback: OperationCallback?) {
        sdkManager?.sendCommandC(deviceId, param, object : ResultCallback {
            override fun onResult(result: Int, msg: String?) {
                callback?.onResult(4, result)
            }
        })
    }

    /**
     * Duplicates are ignored, so a listener gets each event once however often it is added.
     */
    fun addCallback(callback: DeviceStatusListener) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback)
        }
    }

    fun removeCallback(callback: DeviceStatusListener) {
        if (callbacks.contains(callback)) {
            callbacks.remove(callback)
        }
    }
    /**
     * 启动说明页
     */
    fun startInstructionActivity(activity: Activity) {
        // Any throwable from the SDK is logged and swallowed; the caller gets no signal that the
        // page failed to open.
        try {
            sdkManager?.startInstructionActivity(activity.applicationContext)
        } catch (e: Throwable) {
            LogUtils.debugWithTag(TAG, "startInstructionActivity -> error cause: ${e.message}")
        }
    }

    fun isSupportConnect(): Boolean {
        // Null when there is no manager, which the return maps to false.
        val supportConnect = sdkManager?.isSupportConnect()
        LogUtils.debugWithTag(TAG, "isSupportConnect=$supportConnect")
        return supportConnect ?: false
    }

    fun isAnyDeviceConnected(): Boolean {
        // True only if some entry is true. This object itself only stores false, so true entries
        // come from callers writing the public map.
        return connectStatusMap.isNotEmpty() && connectStatusMap.values.any { it }
    }

    /** Whether every device in the last queried list is connected (2), so none is free to link. */
    fun isAllDevicesConnected(): Boolean {
        // False before any successful queryDeviceList and for an empty list, since all() alone
        // would be true on empty.
        val infos = deviceInfoList ?: return false
        return infos.isNotEmpty() && infos.all { it.deviceStatus == 2 }
    }

    /** A login refused for its password: the device is no longer counted as connecting. */
    fun onPasswordError() {
        // Does nothing when there is no current device.
        currentDevice?.deviceId?.let { connectStatusMap[it] = false }
    }

    /**
     * Without support, with the switch off or with no manager, the callback gets an empty list at
     * once and the SDK is not asked. On code 1000 the raw list is stored for later lookups and
     * scanned like onDevicesChanged, but without statistics or connectStatusMap changes, and a
     * newly found status-2 device keeps its cached path. Any other code gives an empty list and
     * leaves deviceInfoList as it was.
     */
    fun queryDeviceList(callback: (List<RemoteDeviceInfo>) -> Unit) {
        val isSupport = sdkManager?.isSupport() ?: false
        val switchStatus = sdkManager?.getSwitchStatus() ?: false
        LogUtils.debugWithTag(TAG, "queryDeviceList isSupport=$isSupport, switchStatus=$switchStatus")
        if (!isSupport || !switchStatus) {
            callback.invoke(arrayListOf())
            return
        }
        sdkManager?.queryDeviceList(object : DeviceListCallback {
            override fun onResult(code: Int, data: List<DeviceListInfo>) {
                val log = data.toString()
                LogUtils.debugWithTag(TAG, "queryDeviceList code: $code list: $log")
                if (code == 1000) {
                    deviceInfoList = data
                    val infos = DeviceInfoConverter.convertDeviceList(data)
                    for (info in infos) {
                        if (info.deviceStatus == 2) {
                            LogUtils.debugWithTag(TAG, "queryDeviceList currentInfo founded $info")
                            currentDevice = info
                            break
                        }
                        if (info.deviceStatus != 2 && currentDevice?.deviceId?.equals(info.deviceId) == true) {
                            currentDevice = null
                            userPathCache.remove(info.deviceId)
                        }
                    }
                    callback.invoke(infos)
                } else {
                    callback.invoke(arrayListOf())
                }
            }
        })
    }

    /**
     * The observer is unregistered before release so no event reaches a released manager.
     * currentDevice, deviceInfoList, userPathCache and connectStatusMap are not reset and survive
     * a later init.
     */
    fun destroy() {
        LogUtils.debugWithTag(TAG, "destroy")
        deviceChangeListener?.let { sdkManager?.unregisterDeviceListObserver(it) }
        mainHandler.removeCallbacksAndMessages(null)
        sdkManager?.release()
        sdkManager = null
        callbacks.clear()
    }

    /**
     * Only asks the SDK to disconnect; currentDevice stays set until the observer or a query
     * reports the change. Errors thrown by the SDK are logged, not rethrown.
     */
    fun disconnect() {
        val device = currentDevice
        if (device == null) {
            LogUtils.warnWithTag(TAG, "disconnect currentLindkDeviceInfo is null, already disconnected")
            return
        }
        device.deviceId?.let { deviceId ->
            runCatching {
                sdkManager?.disconnect(deviceId)
                LogUtils.debugWithTag(TAG, "disconnect deviceId $deviceId")
            }.onFailure {
                LogUtils.errorWithTagAndThrowable(TAG, "disconnect error", it)
            }
        }
    }

    /**
     * An explicit deviceId wins; otherwise the current device's id is used. The lookup is in
     * deviceInfoList only and takes the last match, as forEach does not stop. With neither id,
     * both error logs are written and nothing opens.
     */
    fun jumpToPasswordPage(context: Context, deviceId: String?) {
        var currentDeviceInfo: DeviceListInfo? = null
        if (deviceId != null) {
            deviceInfoList?.forEach {
                if (it.deviceId == deviceId) {
                    currentDeviceInfo = it
                }
            }
        } else if (currentDevice != null) {
            val linkDeviceId = currentDevice?.deviceId
            deviceInfoList?.forEach {
                if (it.deviceId != null && it.deviceId == linkDeviceId) {
                    currentDeviceInfo = it
                }
            }
        } else {
            LogUtils.errorWithTag(TAG, "jumpToPasswordPage no currentLinkDeivceInfo and no inputCode, not jump")
        }

        if (currentDeviceInfo == null) {
            LogUtils.errorWithTag(TAG, "jumpToPasswordPage deviceId $deviceId no deviceInfo found, return,  ")
            return
        }
        runCatching {
            LogUtils.debugWithTag(TAG, "jumpToPasswordPage deviceInfo ${currentDeviceInfo}")
            sdkManager?.jumpToPasswordPage(context, currentDeviceInfo)
        }.onFailure {
            LogUtils.errorWithTagAndThrowable(TAG, "jumpToPasswordPage error", it)
        }

    }

    /**
     * Returns without ever invoking callback when the id is not in deviceInfoList, so callers must
     * have run queryDeviceList first; the SDK result code is converted by DeviceInfoConverter
     * before it is handed on.
     */
    fun connectDeviceWithPassword(deviceId: String, passwd: String, callback: (Int) -> Unit) {
        var currentDeviceInfo: DeviceListInfo? = null
        deviceInfoList?.forEach {
            if (it.deviceId == deviceId) {
                currentDeviceInfo = it
            }
        }
        if (currentDeviceInfo == null) {
            LogUtils.warnWithTag(TAG, "connectDevice deviceInfo is null: $deviceId")
            return
        }
        sdkManager?.connectDeviceWithPassword(deviceId, passwd, object: ResultCallback {
            override fun onResult(result: Int, msg: String?) {
                val errorType = DeviceInfoConverter.convertResultCode(result)
                LogUtils.info(TAG,"result=$result msg=$msg")
                callback.invoke(errorType)
            }
        })
    }

    /**
     * Same lookup rule as connectDeviceWithPassword, but the raw DeviceListInfo is handed to the
     * SDK and no result comes back to the caller.
     */
    fun connectDevice(activity: Activity, deviceId: String) {
        var currentDeviceInfo: DeviceListInfo? = null
        deviceInfoList?.forEach {
            if (it.deviceId == deviceId) {
                currentDeviceInfo = it
            }
        }
        if (currentDeviceInfo == null) {
            LogUtils.warnWithTag(TAG, "connectDevice deviceInfo is null: $deviceId")
            return
        }
        sdkManager?.connectDevice(activity.applicationContext, currentDeviceInfo)
    }

    fun downloadFiles(
        deviceId: String,
        downloadFilePaths: List<String>,
        savePath: String,
        callback: DownloadCallback?
    ): Int {
        // The wrapper is tied to the device before the SDK call, so callbacks arriving during the
        // call already know their device.
        val dgCallback = DownloadFileCallbackWrapper(callback)
        dgCallback.registerDevice(deviceId)
        // -1 stands for "no manager"; a non-negative id moves the wrapper to state 1, and any
        // negative SDK id is returned as-is with the state unchanged.
        val taskId = sdkManager?.downloadFiles(deviceId, downloadFilePaths, savePath, dgCallback) ?: -1
        if (taskId >= 0) {
            dgCallback.updateState(1)
        }
        return taskId
    }

    fun searchFiles(
        deviceId: String,
        keyWord: String?,
        keyType: Int,
        limitCount: Int
    ): List<TransferTask> {
        // A null or empty keyword returns an empty list without asking the SDK; only TransferTask
        // items of the wrapper's result are kept.
        return if (keyWord.isNullOrEmpty()) listOf<TransferTask>() else SearchFileCallbackWrapper().searchFiles(
            sdkManager, deviceId, keyWord, keyType, limitCount
        ).filterIsInstance<TransferTask>()
    }

    /**
     * False when there is no manager.
     */
    fun isFileChannelOccupied(deviceId:String):Boolean{
        val isOccupied = sdkManager?.isFileChannelOccupied(deviceId) ?: false
        LogUtils.debugWithTag(TAG, "isFileChannelOccupied deviceId $deviceId, result $isOccupied")
        return isOccupied
    }

    /**
     * True only when the device is in the last queried list and its sameAccount equals 1; a null
     * id never matches, because entries with a null id are skipped.
     */
    fun isSameAccount(deviceId: String?): Boolean {
        val infos = deviceInfoList ?: return false
        val currentDeviceInfo = infos.firstOrNull { it.deviceId != null && it.deviceId == deviceId } ?: return false
        val sameAccount = currentDeviceInfo.sameAccount
        LogUtils.debugWithTag(TAG,"sameAccount=$sameAccount")
        return sameAccount == 1
    }

    /**
     * Empty string before any query, for an unknown or null id, and when the device has no code.
     */
    fun getDeviceCode(deviceId: String?): String {
        val infos = deviceInfoList ?: return ""
        val currentDeviceInfo = infos.firstOrNull { it.deviceId != null && it.deviceId == deviceId } ?: return ""
        LogUtils.debugWithTag(TAG,"deviceCode=${currentDeviceInfo.deviceCode}")
        return currentDeviceInfo.deviceCode ?: ""
    }


    /**
     * The result always reaches callback on the main thread: directly when the SDK answers there,
     * otherwise by a post, which destroy can drop before it runs.
     */
    fun getFilePreview(
        deviceID: String, filePath: String, fileUri: Uri, packageName: String,
        wBigger: Int, hBigger: Int, callback: FilePreviewConsumer
    ) {
        LogUtils.debugWithTag(TAG, "getFilePreview uri: $fileUri ,filePath: $filePath")
        sdkManager?.getFilePreview(deviceID, filePath, packageName, fileUri, Square(wBigger, hBigger),object : ResultCallback {
                override fun onResult(result: Int, msg: String?) {
                    LogUtils.info(TAG, "getFilePreview result: $result")
                    if (mainHandler.looper.isCurrentThread) {
                        callback.accept(result, fileUri)
                    } else {
                        mainHandler.post {
                            callback.accept(result, fileUri)
                        }
                    }
                }
            }
        )
    }

    /**
     * Asks for one path and uses only the first result. An empty result becomes
     * ThumbnailInfo(null, "", -1). Unlike getFilePreview, callback runs on whatever thread the
     * listener runs on.
     */
    fun getFileThumbnails(
        deviceID: String,
        thumbnailPath: String,
        wBigger: Int,
        hBigger: Int,
        callback: FileOperate
    ) {

        LogUtils.debugWithTag(TAG, "getFileThumbnails string")
        val listOf = listOf(thumbnailPath)
        sdkManager?.getFileThumbnails(deviceID, listOf, Square(wBigger, hBigger), object : ThumbnailsListener {
                override fun onThumbnailsLoaded(result: List<RemoteThumbnailInfo>) {
                    LogUtils.info(TAG, "getFileThumbnails string result$result")
                    if (result.isNotEmpty()) {
                        val thumbnailInfo = result[0]
                        val data = ThumbnailInfo(
                            thumbnailInfo.thumbnail, thumbnailInfo.path, thumbnailInfo.resultCode
                        )
                        callback.onResult(data)
                    }else{
                        val data = ThumbnailInfo(null, "", -1)
                        callback.onResult(data)
                    }
                }
            }
        )
    }

    /**
     * Result codes: 11 when there is neither an input id nor a current device, 10 on a cache miss
     * in cache-only mode, and 0 with the cached path on a hit; otherwise the SDK is asked through
     * getUserPathInternal, which can block for up to five seconds.
     */
    fun getUserPath(currentDeviceId: String?, isOnlyGetCache: Boolean): RootPath {
        LogUtils.debugWithTag(
            TAG, "getUserPath currentLinkDeivceInfo $currentDevice, inputDeviceId $currentDeviceId, onlyGetCache $isOnlyGetCache"
        )
        // An explicit id takes priority over the current device's id.
        val deviceId = currentDeviceId ?: currentDevice?.deviceId ?: return RootPath(
            11, null, null
        )
        val cache = userPathCache[deviceId]
        // Cache-only mode never reaches the SDK, so it never blocks.
        if (isOnlyGetCache) {
            return if (cache == null) RootPath(
                10, null, null
            ) else RootPath(0, cache.userPath, cache.alias)
        }
        if (cache != null) return RootPath(0, cache.userPath, cache.alias)
        return getUserPathInternal(deviceId).apply {
            // Only a non-empty path found with code 0 is cached, so failures and empty paths are retried on the next
            // call. The entry lives until an observer callback or queryDeviceList clears it for
            // that device.
            if (code == 0 && path != null && path?.isNotEmpty() == true) {
                userPathCache[deviceId] = CacheUserPath(path!!, alias)
            }
        }
    }

    /**
     * Blocks the calling thread until the SDK answers or five seconds pass. Codes: 0, 14 or 13
     * from the callback; 12 when the SDK call throws; 5 on timeout or interruption. With no
     * manager no callback ever comes, so it waits the full five seconds and returns 5.
     */
    private fun getUserPathInternal(deviceId: String): RootPath {
        LogUtils.debugWithTag(TAG, "getUserPathInternal currentDeviceId $deviceId")
        // Kept as the return value whenever no callback result is taken, i.e. on timeout or
        // interruption.
        var rootPathResult = RootPath(5, null, null)
        var result: RootPath? = null
        runCatching {
            sdkManager?.getUserPath(deviceId, object : ResultCallback {
                    override fun onResult(code: Int, msg: String?) {
                        LogUtils.debugWithTag(
                            TAG, "getUserPathInternal onResult errorCode $code, msg: $msg"
                        )
                        // Maps SDK codes to RootPath codes: 1000 → 0 (success), 5202 → 14,
                        // anything else → 13. In every case msg carries the path or the message,
                        // and alias is always null.
                        synchronized(waitLock) {
                            // The result is written while holding waitLock so the waiting thread
                            // never reads it half-set.
                            when (code) {
                                1000 -> {
                                    result = RootPath(0, msg, null)
                                }
                                5202 -> {
                                    result =
                                        RootPath(14, msg, null)
                                }
                                else -> {
                                    result = RootPath(
                                        13, msg, null
                                    )
                                }
                            }
                        }
                        // Called after the synchronized block ends; it takes the lock again to
                        // wake the waiter.
                        notifyWaiters()
                    }
                }
            )
        }.onFailure { e: Throwable ->
            LogUtils.warnWithTagAndThrowable(TAG, "getUserPathInternal error", e)
            // Non-local return from the enclosing function, because onFailure is an inline lambda.
            return RootPath(12, null, null)
        }
        try {
            synchronized(waitLock) {
                // The callback may already have run before this lock was taken; checking first
                // avoids waiting for a notify that has already happened.
                if (result == null) {
                    LogUtils.debugWithTag(TAG, "getUserPathInternal waiting start")
                    // 等待 SDK 回调结果，最多 5 秒
                    val deadline = System.currentTimeMillis() + 5000L
                    var remaining = 5000L
                    // Wakes without a result, from timeouts or other notifies, recompute the time
                    // left. Example: woken at 1200 ms with no result gives remaining 3800, so it
                    // waits again; at or past the deadline it stops.
                    while (result == null && remaining > 0) {
                        waitLock.wait(remaining)
                        remaining = deadline - System.currentTimeMillis()
                    }
                    if (result != null) {
                        LogUtils.debugWithTag(TAG, "getUserPathInternal after wait, result ")
                        // The cast is needed because a captured var cannot be smart-cast after the
                        // null check.
                        rootPathResult = result as RootPath
                    }
                } else {
                    rootPathResult = result as RootPath
                    LogUtils.debugWithTag(TAG, "getUserPathInternal before wait, result is return")
                }
            }
        } catch (e: Throwable) {
            // Interruption or any other throwable while waiting is logged, and the default code 5
            // is returned.
            LogUtils.warnWithTagAndThrowable(TAG, "getUserPathInternal interrupted", e)
        }
        LogUtils.debugWithTag(TAG, "getUserPathInternal waiting end result $rootPathResult")
        return rootPathResult
    }

    private fun notifyWaiters() {
        // notifyAll() wakes every waiter in getUserPathInternal; each rechecks its own result.
        synchronized(waitLock) { waitLock.notifyAll() }
    }


    private fun findRecentFolderName(infos: List<TransferTask>) {
        // When no entry matches, recentFolderName keeps its previous value.
        val recentFileInfo =
            infos.firstOrNull { it.subtitle == "RECENT_USE_DIR" } ?: return
        recentFolderName = recentFileInfo.title
        LogUtils.debugWithTag(TAG, "findRecentFolderName $recentFolderName")
    }

    /**
     * With code 1000 the converted list goes to callback, and then the recent folder name is
     * updated from it. Any other code gives an empty list with the converted error type. If the
     * SDK call throws, the result is an empty list with error type 1. With no manager, callback is
     * never invoked.
     */
    fun getFileList(deviceId: String, dirpath: String, startIndex: Long, pageCnt: Int, callback: FileListConsumer) {
        LogUtils.debugWithTag(TAG, "getFileList deviceId $deviceId, dirpath $dirpath, startIndex $startIndex, pageCnt $pageCnt start")
        runCatching {
            sdkManager?.getFileList(deviceId, dirpath, startIndex, pageCnt, object : FileListCallback {
                override fun onResult(code: Int, fileListInfo: List<FileListInfo>) {
                    val log = fileListInfo.toString()
                    LogUtils.debugWithTag(TAG, "getFileList code: $code list: $log")
                    val errorType = DeviceInfoConverter.convertResultCode(code)
                    if (code == 1000) {
                        val fileInfos = DeviceInfoConverter.convertFileList(fileListInfo)
                        callback.accept(fileInfos, errorType)
                        // Runs after callback.accept, so recentFolderName is not yet updated while
                        // the callback handles the list.
                        findRecentFolderName(fileInfos)
                    } else {
                        callback.accept(emptyList(), errorType)
                    }
                }
            })
        }.onFailure {
            LogUtils.errorWithTagAndThrowable(TAG, "getFileList errer", it)
            callback.accept(emptyList(), 1)
        }
    }

    /**
     * 缓存路径，用于变量存储
     */
    private data class CacheUserPath(val userPath: String, val alias: String?)
}
