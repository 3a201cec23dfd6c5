/*
 * Runs file operations for callers: cut and rename run synchronously and return a status code.
 * Enqueued requests run as a supplier-then-reply chain on a shared pool of 2 to 4 worker threads.
 * Each chain is recorded in futures and tasks under its request id, so cancelUniqueRequest can
 * find it. When a chain ends, onRequestFinished drops the entry and calls the stop callback once
 * no chain remains. queueRequest and onRequestFinished are synchronized on the instance, so their
 * order cannot leave a finished request recorded.
 */
package fileservice

import android.content.Context
import app.fileoperate.OperateTask
import app.fileops.operate.FileInfo
import app.operation.OperateReplyTask
import com.velvatra.common.utils.FileManagerLog
import com.oplus.fileservice.operate.internal.copy.BaseCopyCutOperate
import com.oplus.fileservice.operate.internal.cut.CutFileOperate
import com.oplus.fileservice.operate.internal.rename.RenameFileOperate
import dispatcher.TaskDispatcher
import operate.BaseResult
import operate.OperateRequest
import operate.OperateRequestBase
import operate.OperationResult
import servicebase.FileServiceBase
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Consumer

class FileServiceImpl : FileServiceBase() {
    companion object {
        private const val LOG_TAG = "FileServiceImpl"
        private const val THREAD_NAME_PREFIX = "file-service-"

        /**
         * There is one shared instance, created on first access through Holder.
         */
        val instance: FileServiceImpl
            get() = Holder.service
    }

    private object Holder {
        val service = FileServiceImpl()
    }

    /**
     * Created lazily by lastExecutor and kept for the life of the instance; init triggers it
     * through initDispatcher.
     */
    private var executor: ExecutorService? = null
    private var taskDispatcher: TaskDispatcher? = null

    /**
     * Keyed by request id. An entry exists only between queueRequest and onRequestFinished, and an
     * empty map is what lets stopAction run.
     */
    private val futures = ConcurrentHashMap<String, CompletableFuture<Void>>()
    private val tasks = ConcurrentHashMap<String, FileServiceSupplier>()

    /**
     * Each read builds a new factory whose counter starts at zero. createExecutor reads it once,
     * so threads are named file-service-1, file-service-2 and so on.
     */
    private val threadFactory: ThreadFactory
        get() = object : ThreadFactory {
            private val threadCounter = AtomicInteger(0)
            override fun newThread(runnable: Runnable): Thread {
                val threadNumber = threadCounter.incrementAndGet()
                return Thread(runnable, "$THREAD_NAME_PREFIX$threadNumber")
            }
        }

    private val lastExecutor: ExecutorService
        /**
         * Synchronized so that concurrent first calls create one pool, not two.
         */
        @Synchronized get() {
            if (executor == null) {
                executor = createExecutor()
            }
            return executor!!
        }

    private fun initDispatcher() {
        if (taskDispatcher == null) {
            taskDispatcher = TaskDispatcher(lastExecutor)
        }
    }

    @Synchronized
    fun onRequestFinished(requestId: String, stopAction: () -> Unit) {
        FileManagerLog.debugWithTag(LOG_TAG, "dequeueAndCheckComplete -> Future Size = " + futures.size)
        futures.remove(requestId)
        tasks.remove(requestId)
        // Only the request that finishes last triggers stopAction. An exception from it is logged
        // and not passed into the future chain.
        if (futures.isEmpty()) {
            FileManagerLog.debugWithTag(LOG_TAG, "No operations in progress, stop internal perform service.")
            try {
                stopAction()
            } catch (e: Exception) {
                FileManagerLog.errorWithTag(LOG_TAG, "dequeueAndCheckComplete -> error = $e")
            }
        }
    }

    @Synchronized
    fun queueRequest(requestId: String, supplier: FileServiceSupplier, future: CompletableFuture<Void>) {
        FileManagerLog.debugWithTag(LOG_TAG, "queueRequest -> requestId = $requestId")
        // A request whose chain already ended (onRequestFinished ran before this) is not recorded: it would stay and hold back every later reply.
        if (future.isDone) return
        futures[requestId] = future
        tasks[requestId] = supplier
    }

    init {
        initDispatcher()
    }
    /**
     * Fire-and-forget: the returned future is not kept, and a failure is only logged.
     */
    override fun postTask(runnable: FileServiceRunnable) {
        CompletableFuture.runAsync(runnable, lastExecutor).whenComplete { _, t ->
            FileManagerLog.debugWithTag(LOG_TAG, "Async run " + runnable.name + " complete.")
            if (t != null) {
                FileManagerLog.warnWithTag(LOG_TAG, "Async run has error = " + t.message)
            }
        }
    }

    override fun cutFiles(context: Context, sourceFileInfos: List<FileInfo?>, targetFileInfo: FileInfo): Int {
        val operate: BaseCopyCutOperate = CutFileOperate(context)
        val request = OperateRequest()
        request.targetFileInfo = targetFileInfo
        // Null entries are dropped before the operation runs. The call blocks the caller until the
        // operation returns.
        request.sourceFileInfo = sourceFileInfos.filterNotNull()
        return operate.operate(request).statusCode.code
    }

    override fun renameFile(context: Context, sourceFileInfo: FileInfo, targetFileInfo: FileInfo): Int {
        val renameFileOperate = RenameFileOperate(context)
        val request = OperateRequest()
        request.targetFileInfo = targetFileInfo
        request.sourceFileInfo = listOf(sourceFileInfo)
        return renameFileOperate.operate(request).statusCode.code
    }

    override fun enqueueRequest(context: Context, request: OperateRequestBase, stop: () -> Unit) {
        FileManagerLog.debugWithTag(LOG_TAG, "enqueueCancellableRequest -> request = $request")

        val requestId = request.requestId
        // A request without an id is dropped without running and without calling stop. A request
        // that is not an OperateRequest also falls through the when untouched.
        if (requestId.isNullOrEmpty()) {
            FileManagerLog.debugWithTag(LOG_TAG, "enqueueAutoReplyRequest -> request is null or empty.")
            return
        }

        when (request) {
            is OperateRequest -> {
                val supplier = OperateTask(context, request)
                val consumer = OperateReplyTask(context, requestId, request)
                submitSupplyTask(requestId, supplier, consumer, stop)
            }
        }
    }

    override fun cancelUniqueRequest(context: Context, requestId: String, stop: () -> Unit) {
        FileManagerLog.debugWithTag(LOG_TAG, "cancelUniqueRequest -> requestId = $requestId ; Futures Size = ${futures.size}")

        // An id that is unknown, already finished or cancelled needs no cancel, so stop runs at
        // once.
        if (!futures.containsKey(requestId)) {
            stop()
            return
        }

        val future = futures[requestId]
        FileManagerLog.debugWithTag(LOG_TAG, "cancelUniqueRequest -> future isCancelled = ${future?.isCancelled} ; isDone = ${future?.isDone}")

        if ((future?.isCancelled == true) || (future?.isDone == true)) {
            stop()
            return
        }

        // Try cancellable cancel
        synchronized(tasks) {
            val supplier = tasks[requestId]
            if (supplier?.isCancellable() == true) {
                supplier.cancel(true)
            }
            stop()
        }
    }
    private fun createExecutor(): ExecutorService {
        return Executors.newFixedThreadPool(
            2.coerceAtLeast((Runtime.getRuntime().availableProcessors() - 1).coerceAtMost(4)), threadFactory)
    }

    private fun submitSupplyTask(requestId: String, supplier: FileServiceSupplier, consumer: Consumer<BaseResult>, stopAction: () -> Unit) {
        // A supplier exception becomes OperationResult(false), so the reply consumer always gets a
        // result. whenComplete then runs onRequestFinished whether the consumer succeeded or
        // threw.
        val future = CompletableFuture.supplyAsync(supplier, lastExecutor)
            .exceptionally { throwable ->
                FileManagerLog.errorWithTag(LOG_TAG, "supplyTaskWithConsumer -> error = $throwable")
                OperationResult(false)
            }
            .thenAcceptAsync(consumer, lastExecutor)
            .whenComplete { _: Void?, _: Throwable? ->
                onRequestFinished(
                    requestId,
                    stopAction
                )
            }

        // The chain is recorded only after it is built. If it has already completed,
        // onRequestFinished has run, so queueRequest skips it.
        queueRequest(requestId, supplier, future)
        FileManagerLog.debugWithTag(LOG_TAG, "supplyTaskWithCustom -> Future Size = ${futures.size} ; Task Size = ${tasks.size}")

    }

}
