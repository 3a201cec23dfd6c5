/*
 * Runs tasks on a ThreadPoolExecutor whose keep-alive time is in seconds. When a task is rejected,
 * it drops the oldest queued task and retries. submit wraps NamedRunnables in a
 * DefaultPriorityTask so the executor runs PrioritizedFutureTasks. Before each task the worker
 * thread's OS priority is set from the task's priority. After it, the runnable's callback gets the
 * task id and, unless skipCallback is set, the task's listener is told to remove that id.
 */
package app.threads

import android.os.Process
import com.velvatra.common.thread.ThreadPriority
import com.velvatra.common.utils.LogUtils
import java.util.concurrent.BlockingQueue
import java.util.concurrent.Future
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

abstract class BaseExecutor(
    params: ThreadPoolConfig,
    mThreadFactory: ThreadFactory,
    mBlockingQueue: BlockingQueue<Runnable>
) : ThreadPoolExecutor(
    params.corePoolSize,
    params.maxPoolSize,
    params.keepAliveTime,
    TimeUnit.SECONDS,
    mBlockingQueue,
    mThreadFactory,
    ThreadPoolExecutor.DiscardOldestPolicy()
) {

    companion object {
        private const val TAG = "BaseExecutor"
    }

    /**
     * Returns the task itself as the Future, or null for a null argument or when scheduling
     * throws. A runnable that is not a NamedRunnable fails the cast below, and that exception is
     * caught, logged and turned into null.
     */
    override fun submit(runnable: Runnable?): Future<*>? {
        if (runnable == null) {
            return null;
        }
        if (runnable is PrioritizedFutureTask) {
            return try {
                execute(runnable)
                runnable
            } catch (e:Exception) {
                LogUtils.warnWithTag(TAG, e.message)
                null
            }
        }

        return try {
            val task = DefaultPriorityTask(runnable as NamedRunnable, null, null, null)
            execute(task)
            task
        } catch (e: Exception) {
            LogUtils.warnWithTag(TAG, e.message)
            null
        };
    }

    override fun beforeExecute(thread: Thread, r: Runnable?) {
        super.beforeExecute(thread, r)
        if (r == null) return

        val prioritizedFutureTask = if (r is PrioritizedFutureTask) r else null
        val threadPriority = prioritizedFutureTask?.priority
        if (threadPriority != null) {
            // Priorities other than these three leave the reused worker thread at whatever
            // priority the previous task set; HIGH maps to the default priority, not a raised one.
            when (threadPriority) {
                ThreadPriority.LOW-> Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_LOWEST)
                ThreadPriority.BACKGROUND-> Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_BACKGROUND)
                ThreadPriority.HIGH-> Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_DEFAULT)
                else -> {}
            }
        }
    }

    /**
     * Runs on the worker thread after the task body; the runnable's callback receives taskId,
     * which DefaultPriorityTask builds from time, hash and tag.
     */
    override fun afterExecute(r: Runnable?, t: Throwable?) {
        super.afterExecute(r, t)
        (r as? PrioritizedFutureTask)?.let { task ->
            val taskKey = task.taskId;
            if (task.isCancelled) {
                task.extra
            }
            val namedRunnable = task.runnable
            namedRunnable?.callback?.let { callback ->
                callback(taskKey)
            }
            // Setting skipCallback from another thread before the task ends keeps the task id
            // registered with its TaskKeyListener.
            if (task.skipCallback) return
            taskKey?.let { key ->
                task.callback?.removeTask(key)
            }
        }
    }
}
