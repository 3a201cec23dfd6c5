package app.share

import com.oplus.interconnect.share.sdk.data.ResultCode

/**
 * Reads the result code of a share task: whether it succeeded, and its name for the log.
 */
object DragDataInfo {
    fun isSuccess(code: Int): Boolean = code == ResultCode.SUCCESS.value

    fun getTaskCodeDesc(code: Int): String =
        ResultCode.values().firstOrNull { it.value == code }?.name ?: "UNKNOWN($code)"
}
