package dispatcher

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * A coroutine scope whose work all runs on one dispatcher (for example a single background
 * thread). One failed launch does not cancel the others.
 */
class SchedulerHolder(dispatcher: CoroutineDispatcher) : CoroutineScope by CoroutineScope(SupervisorJob() + dispatcher)
