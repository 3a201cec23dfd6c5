package app.threads

import com.velvatra.common.thread.ThreadPriority

/**
 * A task with a priority, by which the priority queues of [PriorityExecutor] order their tasks.
 */
interface FileOpener {
    val priority: ThreadPriority
}
