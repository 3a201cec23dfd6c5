/*
 * Runs remote-device downloads for a service. Companion helpers build intents that start the
 * service, and handleCommand routes each intent by its action. The instance keeps tasks in
 * pending, running, paused and failed queues. A start intent is parsed into a DownloadTaskInfo,
 * queued, given the notification and widget monitors as listeners, and moved to running by
 * executeTasks, which posts the DeviceManager call off the main thread. Results come back through
 * InternalDownloadCallback, which scans downloaded files, moves the task between queues, starts
 * whatever is pending and relays each event to the shared callbacks list. Once all four queues are
 * empty, the service is asked to stop.
 */
package com.oplus.filemanager.category.remotedevice.download.service

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.velvatra.common.utils.PermissionUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.IntentExtras
import com.velvatra.common.utils.Injector
import com.velvatra.fileoperate.MediaScanBatcher
import com.oplus.filemanager.category.remotedevice.download.monitor.DownloadMonitor
import com.oplus.filemanager.category.remotedevice.download.monitor.DownloadNotifyMonitor
import com.oplus.filemanager.category.remotedevice.download.monitor.DownloadSeedlingMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import remotedevice.DeviceManager
import remotedevice.DownloadCallback
import remotedevice.OperationCallback
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import remote.device.OperateBase

/**
 * Holds the queue state for one service. The Service is the Context for the monitors and for stop
 * requests, and scope runs work moved off the main thread.
 */
class RemoteFileDownloadDispatcher(
    val context: Service,
    private val scope: CoroutineScope,
) {

    /**
     * State here is process-wide. currentTask and callbacks belong to the companion, so every
     * dispatcher and every listener sees the same task and the same listener list.
     */
    companion object launcher {

        private const val KEY_DEVICE_ID = "P_device_id"

        private const val KEY_START_INFO = "code"

        private const val KEY_PENDING_INTENT = "P_Pending_Intent"

        private const val KEY_TASK_ID = "P_task_id"

        private const val TAG = "RemoteFileDownloadDispatcher"

        /**
         * Set by internalDownload after startDownload returns and by a 2006 status in
         * updateTaskState. It is never reset to null here.
         */
        private var currentTask: DownloadTaskInfo? = null

        /**
         * CopyOnWriteArrayList makes each broadcast loop iterate a snapshot, so a listener added
         * or removed during a broadcast does not disturb the loop.
         */
        private var callbacks: CopyOnWriteArrayList<DownloadCallback> = CopyOnWriteArrayList()

        /**
         * Makes the DeviceManager call and stores the returned id on the task, so later pause,
         * continue and cancel intents can find the task by taskId. It also points currentTask and
         * both monitors at the task.
         */
        private fun internalDownload(
            taskInfo: DownloadTaskInfo,
            mRemoteFileApi: DeviceManager,
            dispatcher: RemoteFileDownloadDispatcher
        ) {
            FileManagerLog.debugWithTag(TAG, "internalDownload $taskInfo")
            val taskId = mRemoteFileApi.startDownload(
                taskInfo.deviceId,
                taskInfo.paths(),
                taskInfo.destPath,
                InternalDownloadCallback(dispatcher, taskInfo)
            )
            taskInfo.taskId = taskId
            currentTask = taskInfo

            dispatcher.monitor.setCurrentTask(taskInfo)
            dispatcher.seedlingMonitor.setCurrentTask(taskInfo)

            FileManagerLog.errorWithTag(TAG, "internalDownload taskId:$taskId")
            // A negative id is treated as a failure. The task is retired through onTaskFinished,
            // which also starts the next pending task or stops the service, and the converted
            // error code is then broadcast.
            if (taskId < 0) {
                dispatcher.onTaskFinished(taskInfo)
                val errorCode = OperateBase.toErrorCode(taskId)
                callbacks.forEach {
                    it.onResult(1, errorCode)
                }
            }
        }

        /**
         * Does nothing if no DeviceManager was injected. The outcome arrives through
         * ContinueCallback, which only logs and relays it without touching the queues.
         */
        private fun internalContinueDownload(
            taskInfo: DownloadTaskInfo,
            dispatcher: RemoteFileDownloadDispatcher
        ) {
            FileManagerLog.debugWithTag(TAG, "internalContinueDownload -> task:$taskInfo")
            dispatcher.remoteDeviceApi?.continueDownload(
                taskInfo.deviceId,
                taskInfo.taskId,
                ContinueCallback()
            )
        }

        /**
         * Does nothing if no DeviceManager was injected. PauseCallback relays the outcome but
         * moves no task between queues.
         */
        private fun internalPauseDownload(
            taskInfo: DownloadTaskInfo,
            dispatcher: RemoteFileDownloadDispatcher
        ) {
            FileManagerLog.debugWithTag(TAG, "internalPauseDownload -> task:$taskInfo")
            dispatcher.remoteDeviceApi?.pauseDownload(
                taskInfo.deviceId,
                taskInfo.taskId,
                PauseCallback()
            )
        }

        /**
         * Does nothing if no DeviceManager was injected. By the time this runs,
         * handleCancelDownload has already emptied every queue.
         */
        private fun internalCancelDownload(
            taskInfo: DownloadTaskInfo,
            dispatcher: RemoteFileDownloadDispatcher
        ) {
            FileManagerLog.debugWithTag(TAG, "internalCancelDownload -> task:$taskInfo")
            dispatcher.remoteDeviceApi?.cancelDownload(
                taskInfo.deviceId,
                taskInfo.taskId,
                CancelCallback()
            )
        }

        /**
         * Unlike the pause, cancel and continue builders, this one starts the service itself.
         * fileSizes must line up index by index with downloadFiles, because parseTaskInfo pairs
         * them by position.
         */
        fun createStartIntent(
            context: Context,
            deviceId: String,
            downloadFiles: ArrayList<String>,
            fileSizes: ArrayList<Long>,
            destPath: String,
            startCode: Int,
            pendingIntent: PendingIntent?,
        ) {
            val targetIntent = Intent(context, DownloadRemoteFileService::class.java)
            targetIntent.action = "action_start_download"
            targetIntent.putExtra(KEY_DEVICE_ID, deviceId)
            targetIntent.putStringArrayListExtra("P_PATH_LIST", downloadFiles)
            targetIntent.putExtra("P_SIZE_LIST", fileSizes)
            targetIntent.putExtra("P_dest_path", destPath)
            targetIntent.putExtra(KEY_START_INFO, startCode)
            targetIntent.putExtra(KEY_PENDING_INTENT, pendingIntent)

            startService(context, targetIntent)
        }

        /**
         * Returns the intent without starting it. The service finds the task by taskId and then
         * requires deviceId to match that task.
         */
        fun createPauseIntent(
            context: Context,
            deviceId: String,
            taskId: Int
        ): Intent {
            val targetIntent = Intent(context, DownloadRemoteFileService::class.java)
            targetIntent.action = "action_pause_download"
            targetIntent.putExtra(KEY_DEVICE_ID, deviceId)
            targetIntent.putExtra(KEY_TASK_ID, taskId)

            return targetIntent
        }

        fun createCancelIntent(
            context: Context,
            deviceId: String,
            taskId: Int
        ): Intent {
            val targetIntent = Intent(context, DownloadRemoteFileService::class.java)
            targetIntent.action = "action_cancel_download"
            targetIntent.putExtra(KEY_DEVICE_ID, deviceId)
            targetIntent.putExtra(KEY_TASK_ID, taskId)

            return targetIntent
        }

        fun createContinueIntent(
            context: Context,
            deviceId: String,
            taskId: Int
        ): Intent {
            val targetIntent = Intent(context, DownloadRemoteFileService::class.java)
            targetIntent.action = "action_continue_download"
            targetIntent.putExtra(KEY_DEVICE_ID, deviceId)
            targetIntent.putExtra(KEY_TASK_ID, taskId)

            return targetIntent
        }

        /**
         * A foreground start is used only when it is requested and notification permission is
         * granted; otherwise a plain start is used. Any exception is logged and swallowed, so
         * callers get no sign of failure.
         */
        fun startService(context: Context, intent: Intent, foreground: Boolean = true) {
            FileManagerLog.debugWithTag(TAG, "startService ${intent.action}")

            try {
                if (foreground && PermissionUtils.hasNotificationPermission(context)) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: Exception) {
                FileManagerLog.errorWithTagAndThrowable(TAG, "startService error", e)
            }
        }

        /**
         * Stops by sending an action_stop_service intent through startService with foreground
         * false, so it never goes through startForegroundService.
         */
        fun requestStop(context: Context) {
            val intent = Intent(context, DownloadRemoteFileService::class.java)
            intent.action = "action_stop_service"

            startService(context, intent, false)
        }

        fun getCurrentTask() : DownloadTaskInfo? {
            return currentTask
        }

        /**
         * Matches only the single current task. For example, currentTask with taskId 5 is returned
         * for 5 and null for anything else. A null currentTask gives null for every id.
         */
        fun findCurrentTask(taskId: Int) : DownloadTaskInfo?{
            if (currentTask?.taskId == taskId){
                return getCurrentTask()
            }

            return null
        }

        /**
         * The contains check keeps a listener from being registered twice, so it never receives an
         * event twice.
         */
        fun addCallback(callback: DownloadCallback) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback)
            }
        }

        fun removeCallback(callback: DownloadCallback) {
            callbacks.remove(callback)
        }
    }

    /**
     * Lifecycle queues. A start adds a task to pending and executeTasks moves it to running.
     * updateTaskState moves tasks among running, paused and failed. stopIfIdle requires all four
     * queues to be empty.
     */
    private var pendingTasks: ConcurrentLinkedQueue<DownloadTaskInfo> = ConcurrentLinkedQueue()

    private var pausedTasks: ConcurrentLinkedQueue<DownloadTaskInfo> = ConcurrentLinkedQueue()

    private var runningTasks: ConcurrentLinkedQueue<DownloadTaskInfo> = ConcurrentLinkedQueue()

    private var failedTasks: ConcurrentLinkedQueue<DownloadTaskInfo> = ConcurrentLinkedQueue()

    /**
     * Null when injection yields nothing. In that case downloads are not posted, and pause,
     * continue and cancel do nothing.
     */
    private val remoteDeviceApi: DeviceManager? by lazy {
        Injector.injectFactory<DeviceManager>()
    }

    /**
     * Collects media-scan paths. scanDownloadedFile flushes after every single add.
     */
    private val fileOperator: MediaScanBatcher by lazy {
        MediaScanBatcher("_download")
    }

    /**
     * Created on first use with the service as context. internalDownload points both monitors at
     * each task, even when the seedling monitor is not registered as a listener.
     */
    val monitor: DownloadNotifyMonitor by lazy {
        DownloadNotifyMonitor(context)
    }

    val seedlingMonitor by lazy {
        DownloadSeedlingMonitor(context)
    }

    /**
     * One instance is created per started task and bound to it, so its results update that task's
     * queue entries.
     */
    class InternalDownloadCallback(
        private val dispatcher: RemoteFileDownloadDispatcher,
        private val taskInfo: DownloadTaskInfo,
    ) : DownloadCallback {
        override fun onResult(operate: Int, result: Int) {
            FileManagerLog.warnWithTag(
                TAG,
                "internalDownload -> operate:$operate result:$result"
            )
            // On overall success the destination path is scanned. Queues are then updated and
            // finished tasks retired, all before listeners are notified, so listeners hear the
            // result after the state has changed.
            if (OperateBase.isSuccess(result)) {
                dispatcher.scanDownloadedFile(taskInfo.destPath)
            }
            dispatcher.updateTaskState(taskInfo, result)
            if (OperateBase.isFinished(result)) {
                dispatcher.onTaskFinished(taskInfo)
            }

            callbacks.forEach {
                it.onResult(operate, result)
            }
        }

        /**
         * Progress is only relayed; it changes no queue.
         */
        override fun onProgress(progress: Int) {
            FileManagerLog.debugWithTag(TAG, "internalDownload -> progress:$progress")
            for (callback in callbacks) {
                callback.onProgress(progress)
            }
        }

        override fun onFileProgress(fileName: String?, status: Int, progress: Float) {
            FileManagerLog.debugWithTag(
                TAG,
                "internalDownload -> onProgressEachFile:$fileName status:$status progress:$progress"
            )
            callbacks.forEach {
                it.onFileProgress(fileName, status, progress)
            }
            // Each completed file is scanned as it finishes, in addition to the destination scan
            // on success. A null name is passed on as an empty path.
            if (DownloadCallback.isCompleted(status)) {
                dispatcher.scanDownloadedFile(fileName ?: "")
            }
        }
    }

    /**
     * Relays the continue outcome to the shared listeners; queue moves come only through
     * updateTaskState in the download's own callback.
     */
    class ContinueCallback : OperationCallback {
        override fun onResult(operate: Int, result: Int) {
            FileManagerLog.debugWithTag(TAG, "continueDownload -> result:$result")
            callbacks.forEach {
                it.onResult(operate, result)
            }
        }
    }

    class PauseCallback : OperationCallback {
        override fun onResult(operate: Int, result: Int) {
            FileManagerLog.warnWithTag(TAG, "pauseDownload -> result:$result")
            callbacks.forEach {
                it.onResult(operate, result)
            }
        }
    }

    class CancelCallback : OperationCallback {
        override fun onResult(operate: Int, result: Int) {
            FileManagerLog.warnWithTag(TAG, "cancelDownload -> result:$result")
            callbacks.forEach {
                it.onResult(operate, result)
            }
        }
    }



    /**
     * With no DeviceManager the task is not posted and stays in runningTasks.
     */
    private fun postDownload(info: DownloadTaskInfo) {
        val api = remoteDeviceApi ?: return
        runInBackground {
            internalDownload(info, api, this@RemoteFileDownloadDispatcher)
        }
    }

    private fun postPause(info: DownloadTaskInfo) {
        runInBackground {
            internalPauseDownload(info, this@RemoteFileDownloadDispatcher)
        }
    }

    private fun isMainThread(): Boolean {
        return Thread.currentThread() == Looper.getMainLooper().thread
    }



    /**
     * A missing action becomes an empty string and falls into the ignored branch, as do unknown
     * actions.
     */
    internal fun handleCommand(intent: Intent) {
        val action = intent.action ?: ""
        FileManagerLog.debugWithTag(TAG, "onStartCommand -> action=$action")
        when (action) {
            "action_start_download" -> {
                handleStartDownload(intent)
            }

            "action_pause_download" -> {
                handlePauseDownload(intent)
            }

            "action_cancel_download" -> {
                handleCancelDownload(intent)
            }

            "action_continue_download" -> {
                handleContinueDownload(intent)
            }

            else -> {
                //ignore
            }
        }
    }

    /**
     * Missing extras become empty values, which isValidTask then rejects, and the start code falls
     * back to 78. Sizes are paired with paths by index: paths [a, b] with sizes [10, 20] give [(a,
     * 10), (b, 20)].
     */
    private fun parseTaskInfo(targetIntent: Intent) : DownloadTaskInfo{
        val deviceId = IntentExtras.getStringExtra(targetIntent, KEY_DEVICE_ID) ?: ""
        val downloadFiles: List<String> =
            IntentExtras.getStringArrayListExtra(targetIntent, "P_PATH_LIST") ?: emptyList()
        val filesSize: List<Long> =
            IntentExtras.getSerializableExtra(targetIntent, "P_SIZE_LIST") as? ArrayList<Long>
                ?: emptyList()
        val destPath = IntentExtras.getStringExtra(targetIntent, "P_dest_path") ?: ""
        val startCode =
            IntentExtras.getIntExtra(targetIntent, KEY_START_INFO, 78)
        val downloadList = ArrayList<Pair<String, Long>>()
        downloadFiles.forEachIndexed { index, it ->
            downloadList.add(Pair(it, filesSize[index]))
        }
        val pendingIntent =
            IntentExtras.getParcelableExtra(targetIntent, KEY_PENDING_INTENT) as? PendingIntent

        val taskInfo = DownloadTaskInfo(
            deviceId,
            downloadList,
            destPath,
            startCode,
            pendingIntent = pendingIntent
        )
        return taskInfo
    }


    /**
     * The seedling monitor is registered only while the widget is showing. unregisterCallbacks
     * removes it whenever it is registered.
     */
    private fun registerDefaultCallback(taskInfo: DownloadTaskInfo){
        addCallback(monitor)
        monitor.startMonitor(taskInfo)

        //处理桌面插件小部件状态
        if (seedlingMonitor.isWidgetShowing()) {
            FileManagerLog.warnWithTag(TAG, "registerDefaultCallback -> support download seedling")
            addCallback(seedlingMonitor)
            seedlingMonitor.startMonitor(taskInfo)
        }
    }

    /**
     * Paused and failed tasks also keep the service alive, so they remain reachable by continue
     * and cancel intents.
     */
    private fun stopIfIdle() {
        if (runningTasks.isEmpty() && pendingTasks.isEmpty()
            && pausedTasks.isEmpty() && failedTasks.isEmpty()
        ) {
            FileManagerLog.debugWithTag(TAG, "No running or ready task, stop self")
            stopService()
        }
    }

    private fun stopService() {
        try {
            requestStop(context)
        } catch (e: Exception) {
            FileManagerLog.errorWithTagAndThrowable(TAG, "stopIfNoTasks error", e)
        }
    }

    /**
     * Adding and flushing in one step means every call triggers its own scan rather than waiting
     * for a batch.
     */
    fun scanDownloadedFile(filePath: String) {
        fileOperator.apply {
            addPath(filePath)
        }.flush()
    }



    /**
     * Removing an absent listener has no effect, so monitor is removed unconditionally. Reading
     * seedlingMonitor creates it if it was never used.
     */
    fun unregisterCallbacks(){
        removeCallback(monitor)

        if (callbacks.contains(seedlingMonitor)) {
            removeCallback(seedlingMonitor)
        }
    }



    /**
     * Only the main thread hops to Dispatchers.IO on scope. From any other thread the work runs
     * inline, so the post methods return only after the DeviceManager call has been made.
     */
    private fun runInBackground(runnable: Runnable) {
        if (isMainThread()) {
            scope.launch(Dispatchers.IO) {
                runnable.run()
            }
        } else {
            runnable.run()
        }
    }

    /**
     * Every listener that is a DownloadMonitor gets cancelMonitor, including ones registered
     * elsewhere, but only the two default monitors are then unregistered.
     */
    internal fun cancelMonitor() {
        FileManagerLog.debugWithTag(TAG, "cancelMonitor")
        for (callback in callbacks) {
            if (callback is DownloadMonitor){
                callback.cancelMonitor()
            }
        }
        unregisterCallbacks()
    }

    /**
     * Requires a device, at least one file and a destination. Any of these missing from the start
     * intent fails the check.
     */
    private fun isValidTask(taskInfo: DownloadTaskInfo) : Boolean{
        return taskInfo.deviceId.isNotEmpty()
                && taskInfo.downloadFiles.isNotEmpty()
                && taskInfo.destPath.isNotEmpty()
    }

    /**
     * Drops all queued state without telling DeviceManager or any listener. It is used by cancel
     * and by status 1001.
     */
    internal fun clearAllTasks() {
        FileManagerLog.debugWithTag(TAG, "clearAllTask")
        runningTasks.clear()
        pausedTasks.clear()
        failedTasks.clear()
        pendingTasks.clear()
    }

    /**
     * Under the instance lock, every pending task moves to running. An already running task only
     * triggers a warning and does not hold the rest back. Returns whether anything is running
     * afterwards: for example, pending [A] and running [] give running [A] and true. The tasks are
     * posted after the lock is released.
     */
    private fun executeTasks() : Boolean{
        val toExecutes = ArrayList<DownloadTaskInfo>()
        val running = synchronized(this) {
            val tasks = pendingTasks.iterator()
            while (tasks.hasNext()) {
                val task = tasks.next()

                if (runningTasks.size >= 1) {
                    FileManagerLog.warnWithTag(
                        TAG,
                        "execute has running task!!!"
                    )
                }
                tasks.remove()
                toExecutes.add(task)
                runningTasks.add(task)
            }
            runningTasks.size > 0
        }
        FileManagerLog.debugWithTag(
            TAG,
            "execute -> isRunning = $running; count = ${pendingTasks.size}-${runningTasks.size}"
        )
        for (task in toExecutes) {
            postDownload(task)
        }
        return running
    }

    /**
     * Reached on a negative start id and on a finished status. If the task was no longer in
     * running, for instance after a cancel cleared the queues, only a warning is logged and
     * scheduling still goes on.
     */
    internal fun onTaskFinished(taskInfo: DownloadTaskInfo) {
        FileManagerLog.debugWithTag(TAG, "finished ->$taskInfo")
        val removed = runningTasks.remove(taskInfo)
        if (!removed) {
            FileManagerLog.warnWithTag(TAG, "finished ->remove from running error")
        }

        //执行剩余任务
        val isRunning = executeTasks()
        // The service stops only if no queue holds a task, so paused or failed tasks keep it
        // running.
        if (!isRunning){
            FileManagerLog.warnWithTag(TAG, "finished -> no running task")

            stopIfIdle()
        }
    }

    /**
     * Searches running, then paused, then failed for the taskId, which is 0 if the extra is
     * missing; pending tasks are not searched. A match with the same deviceId clears every queue
     * before the cancel is posted.
     */
    private fun handleCancelDownload(targetIntent: Intent){
        val deviceId = IntentExtras.getStringExtra(targetIntent, KEY_DEVICE_ID) ?: ""
        val taskId = IntentExtras.getIntExtra(targetIntent, KEY_TASK_ID, 0)

        synchronized(this){
            val toCancels = mutableListOf<DownloadTaskInfo>()
            toCancels.addAll(runningTasks)
            toCancels.addAll(pausedTasks)
            toCancels.addAll(failedTasks)

            val toCancel = toCancels.firstOrNull { task ->
                task.taskId == taskId
            }

            if (toCancel != null) {
                if (deviceId == toCancel.deviceId) {
                    clearAllTasks()
                    postCancel(toCancel)
                } else {
                    FileManagerLog.warnWithTag(
                        TAG,
                        "handleCancelDownload deviceId:$deviceId is not same as task:${toCancel.taskId}"
                    )
                }
            } else {
                FileManagerLog.warnWithTag(
                    TAG,
                    "handleCancelDownload taskId:$taskId not found running task!!"
                )

                // An unknown id still gives the service a chance to stop if nothing is left.
                stopIfIdle()
            }
        }
    }

    /**
     * Only paused or failed tasks can be continued. Paused is checked first, and the deviceId must
     * match the found task.
     */
    private fun handleContinueDownload(targetIntent: Intent){
        val deviceId = IntentExtras.getStringExtra(targetIntent, KEY_DEVICE_ID) ?: ""
        val taskId = IntentExtras.getIntExtra(targetIntent, KEY_TASK_ID, 0)
        FileManagerLog.debugWithTag(
            TAG,
            "handleContinueDownload paused:$pausedTasks failed:$failedTasks"
        )
        synchronized(this){
            val toContinues = mutableListOf<DownloadTaskInfo>()
            toContinues.addAll(pausedTasks)
            toContinues.addAll(failedTasks)

            val toContinue = toContinues.firstOrNull { task ->
                task.taskId == taskId
            }
            if (toContinue != null) {
                if (deviceId == toContinue.deviceId) {
                    postContinue(toContinue)
                } else {
                    FileManagerLog.warnWithTag(
                        TAG,
                        "handleContinueDownload deviceId:$deviceId is not same as task:${toContinue.taskId}"
                    )
                }
            } else {
                FileManagerLog.warnWithTag(
                    TAG,
                    "handleContinueDownload taskId:$taskId not found running task!!"
                )

                stopIfIdle()
            }
        }
    }

    private fun updateTaskState(
        taskInfo: DownloadTaskInfo,
        status: Int
    ){
        // A status of 2005 moves the task from running to paused. A status of
        // 2006 moves it to running and makes it current. A status of 1001 clears every queue. Any
        // other failed status appends the task to failed.
        if (2005 == status) {
            runningTasks.remove(taskInfo)
            pausedTasks.add(taskInfo)
        } else if (2006 == status) {
            pendingTasks.remove(taskInfo)
            pausedTasks.remove(taskInfo)
            failedTasks.remove(taskInfo)
            runningTasks.add(taskInfo)
            // currentTask is shared by every dispatcher, so a resumed task becomes the one that
            // getCurrentTask and findCurrentTask report.
            currentTask = taskInfo
        } else if (1001 == status) {
            clearAllTasks()
        } else if (OperateBase.fileStatus.isFailed(status)) {
            failedTasks.add(taskInfo)
        }
    }

    /**
     * Listeners are registered before executeTasks, so they are in place before the DeviceManager
     * call can report anything.
     */
    private fun handleStartDownload(targetIntent: Intent){
        val taskInfo = parseTaskInfo(targetIntent)
        if (isValidTask(taskInfo)) {
            pendingTasks.add(taskInfo)

            //设置默认监听器
            registerDefaultCallback(taskInfo)

            executeTasks()
        } else {
            FileManagerLog.debugWithTag(TAG, "handleStartDownload -> download info invalid")
            // An invalid start intent adds nothing and may let the service stop straight away.
            stopIfIdle()
        }
    }

    /**
     * Only a running task can be paused, and the deviceId must match it. The pause callback itself
     * moves the task to no other queue.
     */
    private fun handlePauseDownload(targetIntent: Intent){
        val deviceId = IntentExtras.getStringExtra(targetIntent, KEY_DEVICE_ID) ?: ""
        val taskId = IntentExtras.getIntExtra(targetIntent, KEY_TASK_ID, 0)

        synchronized(this){
            val toPause = runningTasks.firstOrNull { task ->
                task.taskId == taskId
            }
            if (toPause != null) {
                if (deviceId == toPause.deviceId) {
                    postPause(toPause)
                } else {
                    FileManagerLog.warnWithTag(
                        TAG,
                        "handlePauseDownload deviceId:$deviceId is not same as task:${toPause.taskId}"
                    )
                }
            } else {
                FileManagerLog.warnWithTag(
                    TAG,
                    "handlePauseDownload taskId:$taskId not found running task!!"
                )

                stopIfIdle()
            }
        }
    }

    /**
     * Runs the cancel off the main thread, after the caller has already cleared the queues.
     */
    private fun postCancel(info: DownloadTaskInfo) {
        runInBackground {
            internalCancelDownload(info, this@RemoteFileDownloadDispatcher)
        }
    }

    /**
     * Runs the continue off the main thread. The task stays in paused or failed until a status
     * reaches updateTaskState.
     */
    private fun postContinue(info: DownloadTaskInfo) {
        runInBackground {
            internalContinueDownload(info, this@RemoteFileDownloadDispatcher)
        }
    }
}
