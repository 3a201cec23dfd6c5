/*
 * Starts one recent-file load at a time and relays its outcome to a RecentLoadCallback.
 * loadRecentData picks a task by the generation value (0 cache query, 1 media database, 2 local,
 * as named in cancelLoad), runs it off the main thread and records it in loadType and isLoading.
 * The observer registered on RecentDataManager in init then receives RecentChangeEvent
 * notifications in update, clears isLoading and dispatches to the callback by result code.
 * cancelLoad stops whichever task loadType names, and destroy must be called to unregister from
 * the shared manager.
 */
package com.oplus.filemanager.recent.utils

import app.threads.NamedRunnable
import model.RecentChangeEvent
import model.RecentFileGroup
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.thread.ThreadPriority
import com.velvatra.common.thread.ThreadType
import com.velvatra.common.utils.AndroidVersion
import com.velvatra.common.utils.LogUtils
import com.oplus.filemanager.recent.task.BaseCacheDBTask
import com.oplus.filemanager.recent.task.BaseMediaDBTask
import com.oplus.filemanager.recent.task.LoadLocalTask
import com.oplus.filemanager.recent.task.LoadMediaDBTaskQ
import com.oplus.filemanager.recent.task.LoadMediaDBTaskR
import com.oplus.filemanager.recent.task.RecentLoadCallback
import com.oplus.filemanager.recent.task.RecentRangeQueryTask
import com.oplus.filemanager.recent.task.RecentUtilsQueryTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.util.Observable
import java.util.Observer

class RecentFileObserver : Observer {
    private var loadCallback: RecentLoadCallback? = null
    private var mediaTask: BaseMediaDBTask? = null
    private var cacheTask: BaseCacheDBTask? = null
    private var localTask: LoadLocalTask? = null
    /**
     * True from a successful task start until update or cancelLoad runs; while true, further
     * loadRecentData calls are ignored.
     */
    var isLoading = false
        private set
    private val observable = RecentDataManager.getInstance()
    /**
     * Holds the generation of the current load, or -1 when idle; cancelLoad reads it to pick which
     * task field to stop.
     */
    private var loadType = -1
    val mainScope: CoroutineScope by lazy { MainScope() }

    init {
        observable.addObserver(this)
    }

    fun destroy() {
        // Cancel first so a running task is stopped and the callback dropped before this observer
        // stops receiving notifications.
        cancelLoad()
        observable.deleteObserver(this)
    }

    fun cancelLoad() {
        LogUtils.debugWithTag(TAG, "loadCancel $loadType")
        // The !! calls below rely on loadRecentData having set the task field that matches
        // loadType whenever isLoading is true.
        if (isLoading) {
            when (loadType) {
                // cache task
                0 -> {
                    cacheTask!!.cancel()
                    cacheTask = null
                }
                // media task
                1 -> {
                    mediaTask!!.stop()
                    mediaTask = null
                }
                // local task
                2 -> {
                    localTask!!.stop()
                    localTask = null
                }
                else -> {
                    LogUtils.errorWithTag(TAG, "loadCancel: mLoadType = $loadType")
                }
            }
            loadCallback = null
        }
        isLoading = false
        loadType = -1
    }

    fun loadRecentData(generation: Int, cemoteSQL: MutableList<RecentFileGroup>?, callback: RecentLoadCallback?) {
        // A call made while a load is running, or with no callback, only logs a warning; a
        // generation other than 0, 1 or 2 stores loadType and the callback but starts nothing and
        // leaves isLoading false.
        if (!isLoading && callback != null) {
            loadType = generation
            loadCallback = callback
            when (generation) {
                1 -> {
                    LogUtils.debugWithTag(TAG, "loadRecentData TYPE_MEDIA")
                    // The R variants are chosen when isSdkAtLeast30 is true, the Q variants
                    // otherwise.
                    mediaTask = if (AndroidVersion.isSdkAtLeast30()){
                        LoadMediaDBTaskR()
                    }else{
                        LoadMediaDBTaskQ()
                    }
                    // Captured locally so the coroutine runs this instance even if cancelLoad
                    // nulls mediaTask before the coroutine starts.
                    val task = mediaTask
                    mainScope.launch(Dispatchers.IO){
                        task?.run()
                    }
                    isLoading = true
                }
                0 -> {
                    LogUtils.debugWithTag(TAG, "loadRecentData TYPE_CACHE")
                    cacheTask = if (AndroidVersion.isSdkAtLeast30()){
                        RecentRangeQueryTask()
                    }else{
                        RecentUtilsQueryTask()
                    }
                    // Cache and local tasks go to the loader thread type at high priority, each
                    // wrapped in a NamedRunnable with its own label.
                    ThreadManager.getInstance().submitWithPriority(
                        NamedRunnable(cacheTask!!, "RecentFileObserver_loadRecentData_CacheTask"),
                        ThreadType.LOADER_THREAD, ThreadPriority.HIGH
                    )
                    isLoading = true
                }
                2 -> {
                    LogUtils.debugWithTag(TAG, "loadRecentData TYPE_LOCAL")
                    // cemoteSQL is used only here, passed straight to LoadLocalTask.
                    localTask = LoadLocalTask(cemoteSQL)
                    ThreadManager.getInstance().submitWithPriority(
                        NamedRunnable(localTask!!, "RecentFileObserver_loadRecentData_lacalTask"),
                        ThreadType.LOADER_THREAD, ThreadPriority.HIGH
                    )
                    isLoading = true
                }
            }
        } else {
            LogUtils.warnWithTag(
                TAG,
                "loadRecentData loadType = $loadType isLoading = $isLoading" +
                        ", new LoadType = $generation or callback is null"
            )
        }
    }

    override fun update(observable: Observable, data: Any) {
        // Any notification ends the loading state, even one with no callback to deliver to or a
        // payload that is not a RecentChangeEvent.
        isLoading = false
        if (loadCallback == null) {
            LogUtils.warnWithTag(TAG, "update callback is null")
            return
        }
        if (data is RecentChangeEvent) {
            LogUtils.debugWithTag(TAG, "update Result = ${data.result}  type = ${data.type}")
            // Result 0 passes the event type and data to loadSucc, 1 calls loadInvalid, 2 calls
            // loadFail with no data; other codes are only logged.
            when (data.result) {
                0 -> {
                    if (loadCallback != null) {
                        loadCallback!!.loadSucc(data.type, data.resultData)
                    }
                }
                1 -> if (loadCallback != null) {
                    loadCallback!!.loadInvalid()
                }
                2 -> if (loadCallback != null) {
                    loadCallback!!.loadFail(data.type, null)
                }
                else -> LogUtils.info(TAG, "data.mResult = ${data.result}")
            }
        }
    }

    companion object {
        private const val TAG = "RecentFileObserver"
    }
}
