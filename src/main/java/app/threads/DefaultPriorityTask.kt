/*
 * Gives a PrioritizedFutureTask background priority, the normal thread type and a generated id
 * that also becomes the thread name while it runs.
 */
package app.threads

import com.velvatra.common.thread.ThreadPriority
import com.velvatra.common.thread.ThreadType

class DefaultPriorityTask (
    runnable: NamedRunnable,
    taskCallbacks: TaskCallbacks?,
    result: Any?,
    callback: TaskKeyListener?
) : PrioritizedFutureTask(runnable, result, callback) {
    override var priority: ThreadPriority = ThreadPriority.BACKGROUND
    override var  taskId:String = ""
    override var  threadType:ThreadType = ThreadType.NORMAL_THREAD

    init {
        // Plain string concatenation: time 1000, hash 42 and tag "load" give "100042load"; this
        // replaces the initializer's empty id.
        taskId = "" + System.currentTimeMillis() + hashCode() + runnable.tag
        runnable.setThreadName(taskId)
        attachListener(taskCallbacks)
    }

}
