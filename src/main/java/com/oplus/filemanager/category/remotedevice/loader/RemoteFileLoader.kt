/*
 * Loads one page of a remote device's directory listing on a background thread and returns it
 * sorted. loadInBackground uses the device id, path and page set earlier through the setters and
 * checks the network. It then asks DeviceManager for the list and blocks on a private lock until
 * LoadCallback fills the shared list and map, sets the returned flag and notifies, or until ten
 * seconds pass. The collected entries are sorted with the saved sort settings, with a recent-use
 * directory entry kept first. Everything goes back in a RemoteLoadResult whose errorCode records
 * how the load ended.
 */
package com.oplus.filemanager.category.remotedevice.loader

import android.content.Context
import app.filelist.ContentLoader2
import app.filelist.FileItem2
import app.filelist.RemoteFileBean
import extension.FileExtensionConfig
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.NetworkUtils
import com.velvatra.common.utils.OptimizeStatisticsUtil
import com.velvatra.common.utils.PathUtils
import remotedevice.DeviceManager
import remotedevice.FileListConsumer
import remote.device2.TransferTask
import sort.SortPrefs
import sort.SortRecordModeFactory
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class RemoteFileLoader(context: Context) : ContentLoader2(context) {

    /**
     * Number of entries requested per getFileList call.
     */
    private val pageSize = 30
    /**
     * Page index passed to getFileList; stays -1 unless setCurrentPage is called before loading.
     */
    private var currentPage : Long = -1
    private var remoteDeviceId: String? = null
    private var loadPath: String? = null

    override fun loadInBackground(): RemoteLoadResult {
        // The result carries the device id, path and page this load was started with.
        val result = RemoteLoadResult(remoteDeviceId, loadPath, currentPage)
        val devicesId: String? = remoteDeviceId
        val inputDir: String? = loadPath
        FileManagerLog.debugWithTag(TAG, "loadInBackground() step1 remoteDeviceId $devicesId, loadPath: $inputDir")
        // LoadCallback appends to this list, possibly from another thread, so a copy-on-write list
        // keeps the later reads here consistent.
        val allFileList = CopyOnWriteArrayList<RemoteFileBean>()
        val sortItems = ArrayList<RemoteFileBean>()
        val map = HashMap<Int, RemoteFileBean>()
        // Map and list are attached before any early return, so every returned result references
        // this load's own collections.
        result.map = map
        result.fileList = sortItems
        // Device id and path must both be set through the setters first; otherwise no request is
        // made and errorCode is 4.
        if (devicesId == null || inputDir == null) {
            FileManagerLog.debugWithTag(TAG, "loadInBackground devicesId $devicesId or inputDir $inputDir null, return ")
            result.errorCode = 4
            return result
        }

        // Only a missing network sets an error here (8); whether that counts as a prepare failure
        // is decided by RemoteErrorCode.isPrepareFailed.
        prepareHandleBackground(result)
        if (result.isPrepareFailed) {
            FileManagerLog.debugWithTag(TAG, "loadInBackground prepareHandleBackground failed, return ")
            return result
        }

        val sdkPath = PathUtils.convertUiPathToSdkPath(inputDir)
        FileManagerLog.debugWithTag(TAG, "loadInBackground inputDirpath $inputDir, sdkPath $sdkPath")
        getAndWaitFileList(result, devicesId, sdkPath, allFileList, map)

        if (result.isLoadAborted) {
            return result
        }

        // Snapshot of whatever the callback delivered, copied into a plain list for sorting.
        sortItems.addAll(allFileList.toList())

        val sortedList: MutableList<RemoteFileBean> = preHandleResultBackground(sortItems)
        FileManagerLog.debugWithTag(
            TAG, "loadInBackground() step6 order sortItems.size=" + sortedList.size
                    + ", errorCode " + result.errorCode + ", allFileList " + allFileList + ", sortItems " + sortedList
        )
        result.fileList = sortedList
        return result
    }

    fun setPath(path: String) {
        loadPath = path
    }

    fun setDeviceId(deviceId: String) {
        remoteDeviceId = deviceId
    }

    fun setCurrentPage(page: Long) {
        currentPage = page
    }

    private fun prepareHandleBackground(result: RemoteLoadResult) {
        if (!NetworkUtils.isNetworkAvailable(MyApplication.getAppContext())) {
            result.errorCode = 8
            FileManagerLog.debugWithTag(TAG, "prepareHandleBackground net work error")
        }
    }

    private fun getAndWaitFileList(
        result: RemoteLoadResult,
        devicesId: String,
        sdkPath: String,
        allFileList: CopyOnWriteArrayList<RemoteFileBean>,
        map: HashMap<Int, RemoteFileBean>
    ) {
        // Set by LoadCallback once it has run; read afterwards to tell an empty reply from no
        // reply at all.
        val returned = AtomicBoolean(false)
        try {
            val deviceManager: DeviceManager? = InjectorUtils.injectFactory<DeviceManager>()
            // Without an injected DeviceManager no request is sent and errorCode becomes 7.
            if (deviceManager == null) {
                result.errorCode = 7
                return
            }

            // A fresh monitor for each load, shared only with this request's callback, so a
            // callback from another load notifies a different object.
            val lock = Any()
            // The callback may run before waitForCallback starts; the returned flag lets the wait
            // be skipped in that case.
            deviceManager.getFileList(devicesId, sdkPath, this.currentPage, this.pageSize, LoadCallback(allFileList, result, returned, this, lock, map))
            OptimizeStatisticsUtil.reportRemoteFileOperate(1)
            val interrupted = waitForCallback(lock, returned)

            FileManagerLog.debugWithTag(TAG, "loadInBackground step5 onRemoteFileLoaded callback, allFileList size ${allFileList.size}")
            // An empty list is classified: no callback and an interrupted wait gives 14, and no
            // callback after the wait ended otherwise gives 5. An empty reply from the callback
            // keeps the callback's own code.
            if (allFileList.isEmpty()) {
                if (!returned.get()) {
                    if (interrupted) {
                        FileManagerLog.debugWithTag(TAG, "loadInBackground EMPTY, interrupted ")
                        result.errorCode = 14
                    } else {
                        FileManagerLog.debugWithTag(TAG, "loadInBackground EMPTY, timeout ")
                        result.errorCode = 5
                    }
                } else {
                    FileManagerLog.debugWithTag(TAG, "loadInBackground EMPTY, but not timeout ")
                }
            }
        } catch (e: Throwable) {
            FileManagerLog.errorWithTagAndThrowable(TAG, "loadInBackground error", e)
            result.errorCode = 6
        }
    }

    /**
     * Blocks up to 10 seconds until the callback notifies [lock].
     * Returns true only when the wait was interrupted.
     */
    private fun waitForCallback(lock: Any, returned: AtomicBoolean): Boolean {
        var interrupted = false
        if (returned.get()) {
            FileManagerLog.debugWithTag(TAG, "loadInBackground step3 result is return, no need to wait")
            return false
        }
        try {
            FileManagerLog.debugWithTag(TAG, "loadInBackground step3 waiting callback start")
            synchronized(lock){
                (lock as Object).wait((10 * 1000).toLong())
            }
        } catch (e: Throwable) {
            FileManagerLog.warnWithTagAndThrowable(TAG, "loadInBackground step3 interrupted", e)
            // Any exception other than InterruptedException also ends the wait, but the method
            // then returns false.
            interrupted = e is InterruptedException
        }
        return interrupted
    }

    /**
     * Sorts all entries that are not recent-use directories, then places the first recent-use
     * entry in front. For example, [a, R, b] with R flagged and sortFiles ordering b before a
     * yields [R, b, a].
     */
    private fun preHandleResultBackground(allFileList: MutableList<RemoteFileBean>): MutableList<RemoteFileBean> {
        FileManagerLog.debugWithTag(TAG, "preHandleResultBackground start")
        printList(allFileList)

        val context: Context = MyApplication.getAppContext()
        val recordSortMode: Int =
            SortPrefs.getRecordSortMode(context, SortRecordModeFactory.getRemoteMacKey())
        val isMonitor: Boolean = SortPrefs.isOrderEnabled(SortRecordModeFactory.getRemoteMacKey())
        val browserSortId: Int = SortPrefs.getRecordSortMode(MyApplication.getAppContext(), "browser_last")

        // The recently used directory entry is kept at the top, outside of sorting
        val rrfb: RemoteFileBean? = allFileList.firstOrNull { it.isRecentUseDir }


        val backList: MutableList<RemoteFileBean> = ArrayList()
        for (recordBean in allFileList) {
            if (!recordBean.isRecentUseDir) {
                backList.add(recordBean)
            }
        }


        val fileExtConfig: FileExtensionConfig? = InjectorUtils.injectFactory<FileExtensionConfig>()
        // If no FileExtensionConfig is injected, backList keeps the order the callback delivered.
        fileExtConfig?.sortFiles(backList, recordSortMode, browserSortId, true, isMonitor)


        val sortItems: MutableList<RemoteFileBean> = java.util.ArrayList()
        if (rrfb != null) {
            sortItems.add(rrfb)
        }

        sortItems.addAll(backList)
        FileManagerLog.debugWithTag(TAG, "preHandleResultBackground end")
        printList(sortItems)
        return sortItems
    }

    private fun printList(sortItems: List<RemoteFileBean>) {
        FileManagerLog.debugWithTag(
            TAG,
            "printList start"
        )
        for ((i, item) in sortItems.withIndex()) {
            FileManagerLog.debugWithTag(
                TAG, "index " + i + ", bean " + item
            )
        }
        FileManagerLog.debugWithTag(
            TAG,
            "printList end"
        )
    }

    /**
     * notify wakes a single waiter and must be called while holding the monitor, hence the
     * synchronized block.
     */
    private fun notifyLock(lock: Any) {
        synchronized(lock) {
            (lock as Object).notify()
        }
    }

    /**
     * Keys are case-insensitive under the default locale. "Photo.JPG" and "photo.jpg" give the
     * same key, so the later one replaces the earlier in the map. A null or empty name gets no key
     * and is left out of the map.
     */
    private fun getItemKey(item: FileItem2): Int? {
        val name: String? = item.displayName
        return if (name == null || name.length == 0) {
            null
        } else name.lowercase(Locale.getDefault()).hashCode()

    }

    /**
     * Carries the DeviceManager reply back to the loader thread blocked in waitForCallback.
     */
    private class LoadCallback(
        private val allFileList: CopyOnWriteArrayList<RemoteFileBean>,
        private val result: RemoteLoadResult,
        private val returned: AtomicBoolean,
        private val loader: RemoteFileLoader,
        private val lock: Any,
        private val map: HashMap<Int, RemoteFileBean>
    ) : FileListConsumer {
        override fun accept(
            list: List<TransferTask>,
            errorCode: Int
        ) {
            // Entries are converted and collected only when errorCode is 0; any other code leaves
            // the list and map untouched.
            if (errorCode == 0) {
                FileManagerLog.debugWithTag(TAG, "loadInBackground step4 callback suc")
                val rfbList = ArrayList<RemoteFileBean>()
                for (item in list) {
                    val newItem = RemoteFileBean(item)
                    val idKey: Int? = loader.getItemKey(newItem)
                    if (idKey != null){
                        map[idKey] = newItem
                    }
                    rfbList.add(newItem)
                }
                allFileList.addAll(rfbList)
            }
            // Written for every reply, so the callback's code becomes the result's code, including
            // for an empty successful listing.
            result.errorCode = errorCode
            FileManagerLog.debugWithTag(TAG, "loadInBackground step4 onRemoteFileLoaded callback, allFileList size " + allFileList.size)
            // The flag is set before notify so that the loader, when woken or checking before it
            // waits, sees that the callback ran.
            returned.set(true)
            loader.notifyLock(lock)
        }
    }

    companion object {
        private const val TAG = "RemoteFileLoader"
    }

}
