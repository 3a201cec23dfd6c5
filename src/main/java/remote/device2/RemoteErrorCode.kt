package remote.device2

/**
 * The codes a remote folder listing ends with (see RemoteFileLoader): 0 the page came back, 8 no
 * network before asking; any other code (no device or path, timeout, interruption, failure) means
 * the listing did not come back whole. Codes the loader does not set itself come from the device
 * service's answer.
 */
object RemoteErrorCode {
    private const val SUCCESS = 0
    const val NO_DEVICE_OR_PATH = 4
    private const val TIMEOUT = 5
    private const val FAILED = 6
    private const val NO_DEVICE_SERVICE = 7
    private const val NO_NETWORK = 8
    private const val INTERRUPTED = 14
    /** The device service's answer that the computer's password did not match. */
    private const val PASSWORD_ERROR = 9
    private val LOADER_CODES = setOf(SUCCESS, NO_DEVICE_OR_PATH, TIMEOUT, FAILED, NO_DEVICE_SERVICE, NO_NETWORK, INTERRUPTED, PASSWORD_ERROR)

    fun isPrepareFailed(code: Int): Boolean = code == NO_NETWORK

    fun isLoadAborted(code: Int): Boolean = code != SUCCESS

    /** The listing came back and the folder is simply empty. */
    fun isNormalEmpty(code: Int): Boolean = code == SUCCESS

    fun isNetworkError(code: Int): Boolean = code == NO_NETWORK

    /** No device service to reach the computer through, or the service answered with an error. */
    fun isConnectFailed(code: Int): Boolean = code == NO_DEVICE_SERVICE || isSdkError(code)

    /** The listing was asked for and did not come back (no path, timeout, failure, interruption). */
    fun isLoadFailed(code: Int): Boolean =
        code == NO_DEVICE_OR_PATH || code == TIMEOUT || code == FAILED || code == INTERRUPTED

    fun isPasswordError(code: Int): Boolean = code == PASSWORD_ERROR

    /** A code the device service answered with (not one the loader sets itself). */
    fun isSdkError(code: Int): Boolean = code !in LOADER_CODES
}
