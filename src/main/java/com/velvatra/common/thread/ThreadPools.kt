/*
 * Holds the two shared executors and hands out one per ThreadType: a general priority pool sized
 * from the CPU count and built at class load, and a loader pool created on first use.
 */
package com.velvatra.common.thread

import app.threads.BaseExecutor
import app.threads.BaseThreadFactory
import app.threads.PriorityExecutor
import app.threads.ThreadPoolConfig
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.PriorityBlockingQueue

abstract class ThreadPools {
    companion object {
        /**
         * 取CPU核心数的一半作为基准线程数，最少为2
         */
        private val halfCpuCount = Runtime.getRuntime().availableProcessors() / 2

        /**
         * At least 2; for example 8 cores give 4, so maxThreads is 5 and maxPoolSize 9, while 2
         * cores give 2, 3 and 5.
         */
        private val coreThreads = if (halfCpuCount < 2) 2 else halfCpuCount

        private val maxThreads = coreThreads + 1

        private val maxPoolSize = coreThreads * 2 + 1

        /** 默认的通用线程的线程池  */
        private val normalPool = PriorityExecutor(
            ThreadPoolConfig(
                maxThreads,
                maxPoolSize,
                10L
            ), BaseThreadFactory(), PriorityBlockingQueue(16)
        )

        /** 加载线程的线程池，首次使用时创建 */
        private val lazyLoaderPool: Lazy<PriorityExecutor> =
            lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
                PriorityExecutor(
                    ThreadPoolConfig(5, 128, 1L),
                    BaseThreadFactory(), LinkedBlockingQueue(16)
                )
            }

        fun getPriorityPool(): PriorityExecutor = lazyLoaderPool.value

        fun getExecutor(threadType: ThreadType): BaseExecutor {
            // There is no else branch, so a new ThreadType value needs its own case here to
            // compile.
            return when (threadType) {
                ThreadType.NORMAL_THREAD -> normalPool
                ThreadType.LOADER_THREAD -> {
                    // This is set on every loader request and lets idle core threads of that pool
                    // end after the keep-alive.
                    getPriorityPool().allowCoreThreadTimeOut(true)
                    return getPriorityPool()
                }
            }
        }
    }
}
