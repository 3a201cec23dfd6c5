package cloud

import com.velvatra.common.utils.LogUtils

/**
 * Told of each optional module the application looks up at start; a module that is absent comes
 * in as null.
 */
object CloudDriveNotifier {
    private const val TAG = "CloudDriveNotifier"

    @JvmStatic
    fun onInjected(api: Any?) {
        LogUtils.debugWithTag(TAG, "onInjected: ${api?.javaClass?.name ?: "not present"}")
    }

    @JvmStatic
    fun handle(target: Any) {
        LogUtils.debugWithTag(TAG, "handle: ${target.javaClass.name}")
    }
}
