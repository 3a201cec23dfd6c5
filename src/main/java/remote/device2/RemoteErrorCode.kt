package remote.device2

/**
 * The codes a remote folder listing ends with (see RemoteFileLoader): 0 the page came back, 8 no
 * network before asking; any other code (no device or path, timeout, interruption, failure) means
 * the listing did not come back whole.
 */
object RemoteErrorCode {
    private const val SUCCESS = 0
    private const val NO_NETWORK = 8

    fun isPrepareFailed(code: Int): Boolean = code == NO_NETWORK

    fun isLoadAborted(code: Int): Boolean = code != SUCCESS
}
