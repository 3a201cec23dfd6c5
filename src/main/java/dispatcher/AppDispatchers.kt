package dispatcher

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The application-wide coroutine scope: lives as long as the process, so work launched in it
 * outlives the screen or service that started it.
 */
object AppDispatchers {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @JvmStatic
    fun appScope(): CoroutineScope = scope
}
