package album2

/**
 * The statuses the file service answers with, and the fixed replies that carry no files.
 */
object AppConfig {

    class Status(val code: Int, val message: String)

    private val SUCCESS = Status(0, "success")
    private val ERROR = Status(1, "error")
    private val TIMEOUT = Status(2, "scan timeout")
    private val OVERSIZE = Status(3, "response too large")
    private val UNSUPPORTED_SORT = Status(4, "sort order not supported")

    @JvmStatic
    fun successStatus(): Status = SUCCESS

    @JvmStatic
    fun errorStatus(): Status = ERROR

    /** Nothing was found (or the scan failed): success with no payload. */
    @JvmStatic
    fun emptyResponse(): AppResponse<Any> = AppResponse(SUCCESS.code, null, SUCCESS.message)

    @JvmStatic
    fun timeoutResponse(): AppResponse<Any> = AppResponse(TIMEOUT.code, null, TIMEOUT.message)

    /** Sent in place of a page whose compressed JSON exceeds the 1 MiB limit. */
    @JvmStatic
    fun oversizeResponse(): AppResponse<Any> = AppResponse(OVERSIZE.code, null, OVERSIZE.message)

    /** Sent when the requested sort order is one the category can't sort by. */
    @JvmStatic
    fun defaultResponse(): AppResponse<Any> =
        AppResponse(UNSUPPORTED_SORT.code, null, UNSUPPORTED_SORT.message)
}
