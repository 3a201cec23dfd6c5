package app.threads

/**
 * Sizes of a [BaseExecutor]: core and maximum pool size, and the keep-alive time of idle threads
 * in seconds.
 */
data class ThreadPoolConfig(val corePoolSize: Int, val maxPoolSize: Int, val keepAliveTime: Long)
