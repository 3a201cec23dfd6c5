/*
 * Adds no behaviour to BaseExecutor, so task order depends only on the queue passed in.
 */
package app.threads

import java.util.concurrent.BlockingQueue
import java.util.concurrent.ThreadFactory

class PriorityExecutor(
    params: ThreadPoolConfig,
    mThreadFactory: ThreadFactory,
    mBlockingQueue: BlockingQueue<Runnable>
) : BaseExecutor(params, mThreadFactory, mBlockingQueue) {

}
