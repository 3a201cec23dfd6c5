/*
 * FutureTask over a NamedRunnable that also carries a priority, id and thread type for
 * BaseExecutor. Tasks compare by the integer value of their priority, and equality needs the same
 * priority plus FutureTask's own equals.
 */
package app.threads

import com.velvatra.common.thread.ThreadPriority
import com.velvatra.common.thread.ThreadType
import java.util.concurrent.FutureTask

abstract class PrioritizedFutureTask(
    runnable: NamedRunnable,
    result: Any?,
    callback: TaskKeyListener?
) : FutureTask<Any?>(runnable, result), Comparable<Any?>, FileOpener {
    /**
     * The listener that BaseExecutor asks to remove this task's id after it runs.
     */
    var callback: TaskKeyListener?
        private set;
    var runnable: NamedRunnable
        private set;

    /**
     * Volatile so a value set by another thread is seen by the worker in
     * BaseExecutor.afterExecute.
     */
    @Volatile
    var skipCallback = false

    fun attachListener(listener: TaskCallbacks?) {
    }
    val extra: TaskCallbacks?
        get() = null;

    init {
        this.callback = callback
        this.runnable = runnable
    }

    abstract override val priority: ThreadPriority
    abstract val taskId: String
    abstract val threadType: ThreadType

    /**
     * Difference of the two priority values: negative when this task's value is lower, zero when
     * they are equal.
     */
    fun comparePriority(priorityComparable: FileOpener):Int{
        return this.priority.getPriorityValue() - priorityComparable.priority.getPriorityValue()
    }

    /**
     * Any argument that is not a FileOpener throws ClassCastException.
     */
    override fun compareTo(other: Any?): Int {
        return  this.comparePriority(other as FileOpener)
    }

    /**
     * FutureTask keeps Object's identity equals, so only the same instance is equal, and hashCode
     * below matches that.
     */
    override fun equals(other: Any?): Boolean {
        return other is FileOpener && other.priority == this.priority && super.equals(
            other
        )
    }

    override fun hashCode(): Int {
        return super.hashCode()
    }
}
