/*
 * Keeps a map from task key to Future for each task it submits, so tasks can be cancelled or
 * queried by key later. Submissions go from submitDefault or submitWithPriority into
 * submitWithOptions, which wraps the runnable in a DefaultPriorityTask. From there they go to
 * submitCancelable, which checks for duplicates under a shared lock and then hands the task to the
 * pool picked by its thread type. Entries leave the map through removeTask or cancelTask, which
 * also clear the duplicate counter. An instance built with a lifecycle cancels what it tracks in
 * onDestroy; the getInstance one has no lifecycle.
 */
package com.velvatra.common.thread

import android.text.TextUtils
import androidx.lifecycle.Lifecycle
import app.threads.DefaultPriorityTask
import app.threads.NamedRunnable
import app.threads.PrioritizedFutureTask
import app.threads.TaskCallbacks
import app.threads.TaskKeyListener
import com.velvatra.common.controller.BaseLifeController
import com.velvatra.common.utils.FileManagerLog
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.FutureTask

/**
 * 一个线程池管理中心，负责管理所有的逻辑线程
 *
 *
 * 所有的任务都使用优先级线程池管理， PriorityExecutor 继承自 java 原生线程池
 */
class ThreadManager(lifecycle: Lifecycle? = null) : BaseLifeController,
    TaskKeyListener {
    companion object {
        private val instanceLazy: Lazy<ThreadManager> =
            lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { ThreadManager() }

        @JvmStatic
        fun getInstance(): ThreadManager = instanceLazy.value
    }

    private val lock = Any()
    private val taskFutures: ConcurrentHashMap<String, Future<*>> = ConcurrentHashMap()

    /**
     * Counts rejected resubmissions per task id while a task with that id is tracked.
     */
    private val retryCounts: ConcurrentHashMap<String, Int> = ConcurrentHashMap()

    init {
        lifecycle?.addObserver(this)
    }

    /**
     * 从任务Map中移除指定key的记录
     *
     * @param key 待移除的任务的key
     */
    override fun removeTask(key: String) {
        if (TextUtils.isEmpty(key)) {
            return
        }
        synchronized(lock) {
            taskFutures.remove(key)
            retryCounts.remove(key)
        }
    }

    fun cancelAll() {
        val keys = taskFutures.keys
        // Each cancelTask call takes the lock on its own, and the concurrent key view keeps
        // iterating while entries are removed.
        for (key in keys) cancelTask(key)
    }

    fun cancelTask(key: String?): Boolean {
        if (TextUtils.isEmpty(key)) {
            //有可能传空，这里要判空
            return false
        }
        synchronized(lock) {
            //从map中拿到future
            val future = taskFutures.get(key)
            var result = false
            if (future != null) {
                // True when the task was already cancelled or finished, or when cancel(true)
                // succeeded, which interrupts it if it is running; the entry is dropped in every
                // case.
                result = future.isCancelled || (future.isDone || future.cancel(true))
                taskFutures.remove(key)
                retryCounts.remove(key)
            }
            // A prioritized task is also pulled from its pool's queue and its runnable's callback
            // is run with the task id before skipCallback is set.
            if (future is PrioritizedFutureTask) {
                ThreadPools.getExecutor(future.threadType).remove(future)
                future.runnable?.callback?.invoke(future.taskId)
                future.skipCallback = true
            }
            return result
        }
    }

    fun hasTask(key: String?): Boolean {
        // Reads the map without the lock, so the answer can be stale by the time the caller acts
        // on it.
        return taskFutures.containsKey(key)
    }

    /**
     * 提交的都是[PrioritizedFutureTask]类，该类继承至[FutureTask]
     *
     * @param task 优先级任务
     */
    fun submitCancelable(task: PrioritizedFutureTask?): String? {
        if (task == null) {
            FileManagerLog.info("ThreadManager", "submitCancelable task null")
            return null
        }
        synchronized(lock) {
            val last = taskFutures.get(task.taskId)
            val retry = retryCounts.get(task.taskId) ?: 0
            // While a task with the same id is tracked, the first three resubmissions are rejected
            // and only counted (0, 1, 2); the fourth cancels the earlier task and replaces the
            // entry. The count stays at 3 until removeTask, so later duplicates are not rejected.
            if (last != null && retry < 3) {
                retryCounts[task.taskId] = retry + 1
                return null
            }
            if (last != null) {
                cancelTask(task.taskId)
                retryCounts[task.taskId] = retry
            }
            // Submitted and tracked under the lock, so a task that ends at once is removed
            // (afterExecute -> removeTask) only after it was tracked, never before.
            val future: Future<*>? = submitToExecutor(task, task.threadType)
            if (future != null) {
                taskFutures.put(task.taskId, future)
            }
        }
        // Returns the id even if the executor gave no Future, in which case nothing is tracked;
        // the result is null only for a null task or a rejected duplicate.
        return task.taskId
    }

    fun submitDefault(runnable: NamedRunnable?): String? {
        return submitWithPriority(runnable, ThreadType.NORMAL_THREAD, ThreadPriority.LOW)
    }

    fun submitWithPriority(
        runnable: NamedRunnable?,
        threadType: ThreadType?,
        priority: ThreadPriority?
    ): String? {
        return submitWithOptions(runnable, threadType, priority, null)
    }

    fun submitWithOptions(
        runnable: NamedRunnable?, threadType: ThreadType?, priority: ThreadPriority?,
        callbacks: TaskCallbacks?
    ): String? {
        if (runnable == null) {
            return null
        }
        // A missing priority defaults to LOW and a missing thread type to NORMAL_THREAD.
        val priorityCopy = if (priority != null) priority else ThreadPriority.LOW
        val threadTypeCopy = if (threadType != null) threadType else ThreadType.NORMAL_THREAD
        val task =
            DefaultPriorityTask(runnable, callbacks, null, this)
        task.priority = priorityCopy
        task.threadType = threadTypeCopy
        return submitCancelable(task)
    }

    /**
     * 使用线程池提交，返回一个[Future]
     *
     * @param task 要执行的任务
     * @return 任务对应的Future
     */
    fun submitToExecutor(task: FutureTask<*>, threadType: ThreadType): Future<*>? {
        return ThreadPools.getExecutor(threadType).submit(task)
    }

    override fun onDestroy() {
        synchronized(lock) {
            val keys = taskFutures.keys
            // The lock is held across the whole loop, and cancelTask reenters it on the same
            // thread.
            for (key in keys) cancelTask(key)
        }
    }
}
