package dispatcher

import java.util.concurrent.Executor

/**
 * Runs the file service's tasks on the service's thread pool.
 */
class TaskDispatcher(private val executor: Executor) : Executor by executor
