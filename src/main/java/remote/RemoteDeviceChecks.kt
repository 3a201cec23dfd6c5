package remote

import remote.device2.RemoteErrorCode

/** What a failed remote listing asks for on retry: a reload, or the root path first. */
object RemoteDeviceChecks {
    fun isSdkError(code: Int): Boolean = RemoteErrorCode.isSdkError(code)

    /** The listing started without a device id or path (the root path was never fetched). */
    fun isRootPathMissing(code: Int): Boolean = code == RemoteErrorCode.NO_DEVICE_OR_PATH
}
