/*
 * Concrete FilePathHelper for browsing device storage. The two storage roots and the volume list
 * come from VolumeEnvironment, while the DFM path and device name are re-read from DfmManager on
 * every call.
 */
package app.fileops.path

import app.helper.VolumeEnvironment
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.LogUtils
import com.oplus.filemanager.dfm.DfmManager
import java.io.File

/**
 * 文件浏览的路径处理类.
 *
 * @property storageVolumes 根据系统挂载的盘计算返回
 * @property internalStoragePath 内部存储路径，即主存储
 * @property sdcardPath 外接sd卡路径
 *
 */
class FileBrowsePathHelper : FilePathHelper {

    private var internalStoragePath: String? = null
    private var sdcardPath: String? = null
    private var storageVolumes: List<String>? = null
    private var dfmPath: String? = null
    private var dfmDeviceName: String? = null

    constructor(
        currentPath: String,
        fixedRoot: Boolean = false,
        shortcutRootPath: String? = null
    ) : super(currentPath, fixedRoot, shortcutRootPath)

    /**
     * Only the first volume is compared, ignoring case. An empty list gives false, and
     * getStorageVolumes must have loaded the list first or the non-null assertion throws.
     */
    fun isUnderFirstStorage(path: String): Boolean {
        for (sv in storageVolumes!!) {
            return sv.equals(path, ignoreCase = true)
        }
        return false
    }

    /**
     * Not cached: each call overwrites the field with the current DfmManager value.
     */
    override fun getDfmPath(): String? {
        dfmPath = DfmManager.getDfmPath()
        LogUtils.d("FileBrowPathHelper", "getDfmPath $dfmPath")
        return dfmPath
    }

    override fun getDfmDeviceName(): String? {
        dfmDeviceName = DfmManager.getDfmDeviceName()
        LogUtils.d("FileBrowPathHelper", "getDfmDeviceName $dfmDeviceName")
        return dfmDeviceName
    }

    /**
     * Cached only after a non-null lookup. isInternalRootPath and isSdcardRootPath compare against
     * these cached fields, so both stay false until their getters have run.
     */
    override fun getInternalRootPath(): String? {
        if (internalStoragePath == null) {
            internalStoragePath = VolumeEnvironment.getExternalSdPath(MyApplication.getContext())
        }
        return internalStoragePath
    }

    override fun getSdcardRootPath(): String? {
        if (sdcardPath == null) {
            sdcardPath = VolumeEnvironment.getInternalSdPath(MyApplication.getContext())
        }
        return sdcardPath
    }

    override fun getStorageVolumes(): List<String>? {
        if (storageVolumes == null) {
            storageVolumes = VolumeEnvironment.getStoragePaths(MyApplication.getContext())
        }
        return storageVolumes
    }

    /**
     * Empty string when there is no parent, for example "/" or a bare name like "a"; this ends the
     * parent walk in pushTo.
     */
    override fun getParentPath(path: String): String = if (File(path).parent != null) File(path).parentFile!!.absolutePath else ""

    /**
     * 判断是否为内部存储的根目录
     */
    override fun isInternalRootPath(path: String): Boolean = path == internalStoragePath

    /**
     * 判断是否为外接SD的根路径
     */
    override fun isSdcardRootPath(path: String): Boolean = path == sdcardPath

}
