package remote.device

/**
 * Reads the result codes the remote-control SDK gives a download and its commands: 1000 the
 * request succeeded, 1001 cancelled, 1002 the link to the device broke off, 2005 paused, 2006
 * running again; a negative code is a start that failed (-2: too many files).
 */
object OperateBase {
    private const val SUCCESS = 1000
    private const val CANCELLED = 1001
    private const val LINK_LOST = 1002
    private const val PAUSED = 2005
    private const val RUNNING = 2006

    fun isSuccess(code: Int): Boolean = code == SUCCESS

    fun isCancelled(code: Int): Boolean = code == CANCELLED

    fun isNetworkError(code: Int): Boolean = code == LINK_LOST

    fun isPaused(code: Int): Boolean = code == PAUSED

    fun isRunning(code: Int): Boolean = code == RUNNING

    fun isFailureCode(code: Int): Boolean = code < 0

    /** The download is over: done, cancelled, cut off or failed. */
    fun isTerminated(code: Int): Boolean =
        isSuccess(code) || isCancelled(code) || isNetworkError(code) || isFailureCode(code)

    fun isFinished(code: Int): Boolean = isTerminated(code)

    /** A state report on the download (taken on, paused, running again or over) ends the wait for its start. */
    fun isLockCode(code: Int): Boolean = isTerminated(code) || isPaused(code) || isRunning(code)

    /** A pause: the progress shown stays at the whole download's last value. */
    fun isTotalProgressCode(code: Int): Boolean = isPaused(code)

    /** Running again: the progress shown goes on as downloading. */
    fun isDownloadProgressCode(code: Int): Boolean = isRunning(code)

    /** A failed start answers a negative task id, which is its error code. */
    fun toErrorCode(taskId: Int): Int = taskId

    /** The states of one file of a download. */
    object fileStatus {
        fun isFailed(code: Int): Boolean = isNetworkError(code) || isFailureCode(code)
    }
}
