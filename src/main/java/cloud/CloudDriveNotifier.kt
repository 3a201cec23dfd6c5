package cloud

import app.filelist.FileItem2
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

    /*
     * The same report under the names the screens call it by: each hands in the optional module it
     * just looked up (null when absent).
     */
    @JvmStatic
    fun notify(api: Any?) = onInjected(api)

    @JvmStatic
    fun update(api: Any?) = onInjected(api)

    @JvmStatic
    fun inject(api: Any?) = onInjected(api)

    @JvmStatic
    fun attach(api: Any?) = onInjected(api)

    @JvmStatic
    fun check(api: Any?) = onInjected(api)

    @JvmStatic
    fun checkLimitPopup(api: Any?) = onInjected(api)

    @JvmStatic
    fun notifyResult(api: Any?) = onInjected(api)

    @JvmStatic
    fun notifyChange(api: Any?) = onInjected(api)

    @JvmStatic
    fun notifySearch(api: Any?) = onInjected(api)

    @JvmStatic
    fun notifyCloudDrive(api: Any?) = onInjected(api)

    @JvmStatic
    fun notifyCloudConfig(api: Any?) = onInjected(api)

    @JvmStatic
    fun notifyCloudDocumentApi(api: Any?) = onInjected(api)

    @JvmStatic
    fun onServiceInjected(api: Any?) = onInjected(api)

    @JvmStatic
    fun setDocumentApi(api: Any?) = onInjected(api)

    /**
     * The cloud drive's files whose names hold [key]. The cloud drive module is not part of this
     * build, so the search finds none.
     */
    @JvmStatic
    fun searchByKey(key: String): MutableList<FileItem2> {
        LogUtils.debugWithTag(TAG, "searchByKey: no cloud drive module, no results for $key")
        return ArrayList()
    }
}
