/*
 * Looks up external, internal, multi-app and OTG storage locations through OplusUsbEnvironment.
 * Each public method goes through ApiSelector.selectByFeatureFlag, but both lambdas it passes call
 * the same OplusUsbEnvironment method with the same arguments, so the choice does not change the
 * value. Methods that take a Context return null for a null context without calling the selector;
 * getInternalPath instead falls back to a fixed path.
 */
package app.compat

import android.content.Context
import com.oplus.os.OplusUsbEnvironment
import java.io.File

/**
 * Description 获取存储路径工具类
 */
object StoragePathUtil {

    /**
     * Description 获取外部存储卡的文件路径
     */
    @JvmStatic
    fun getExternalPath(context: Context?): String? {
        if (context == null) {
            return null
        }
        // The lookup can return null, for example when no external path is reported, and that null
        // is passed on to the caller.
        return ApiSelector.selectByFeatureFlag(
            { getExternalPathOplus(context) },
            { getExternalPathHeytap(context) }
        )
    }

    private fun getExternalPathOplus(context: Context): String? {
        return OplusUsbEnvironment.getExternalPath(context)
    }

    private fun getExternalPathHeytap(context: Context): String? {
        return OplusUsbEnvironment.getExternalPath(context)
    }

    /**
     * Description 获取内置存储卡的文件路径，获取不到时返回 /storage/emulated/0
     */
    @JvmStatic
    fun getInternalPath(context: Context?): String {
        // A null context and a null lookup result both end at the same default path.
        val filePath = if (context != null) {
            ApiSelector.selectByFeatureFlag(
                { getInternalPathOplus(context) },
                { getInternalPathHeytap(context) }
            )
        } else {
            null
        }
        return filePath ?: "/storage/emulated/0"
    }

    private fun getInternalPathOplus(context: Context): String? {
        return OplusUsbEnvironment.getInternalPath(context)
    }

    private fun getInternalPathHeytap(context: Context): String? {
        return OplusUsbEnvironment.getInternalPath(context)
    }

    /**
     * Description 获取内置SD卡的目录
     */
    @JvmStatic
    fun getInternalSdDirectory(context: Context?): File? {
        if (context == null) {
            return null
        }
        return ApiSelector.selectByFeatureFlag(
            { getInternalSdDirectoryOplus(context) },
            { getInternalSdDirectoryHeytap(context) }
        )
    }

    private fun getInternalSdDirectoryOplus(context: Context): File? {
        return OplusUsbEnvironment.getInternalSdDirectory(context)
    }

    private fun getInternalSdDirectoryHeytap(context: Context): File? {
        return OplusUsbEnvironment.getInternalSdDirectory(context)
    }

    /**
     * Description 获取多开应用的存储路径
     */
    @JvmStatic
    fun getMultiappSdPath(): String? {
        // Takes no Context, so unlike the other methods it has no null guard before the selector.
        return ApiSelector.selectByFeatureFlag(
            { getMultiappSdPathOplus() },
            { getMultiappSdPathHeytap() }
        )
    }

    private fun getMultiappSdPathOplus(): String? {
        return OplusUsbEnvironment.getMultiappSdDirectory()
    }

    private fun getMultiappSdPathHeytap(): String? {
        return OplusUsbEnvironment.getMultiappSdDirectory()
    }

    /**
     * Description 获取OTG的路径
     */
    @JvmStatic
    fun getOtgPaths(context: Context?): List<String>? {
        // A null context yields null rather than an empty list.
        if (context == null) {
            return null
        }
        return ApiSelector.selectByFeatureFlag(
            { getOtgPathsOplus(context) },
            { getOtgPathsHeytap(context) }
        )
    }

    private fun getOtgPathsHeytap(context: Context): List<String>? {
        return OplusUsbEnvironment.getOtgPath(context)
    }

    private fun getOtgPathsOplus(context: Context): List<String>? {
        return OplusUsbEnvironment.getOtgPath(context)
    }
}
