/*
 * Answers two availability questions for the storage UI: whether phone cleanup is offered and
 * whether the cloud disk entry is shown. Both default to enabled in preferences, and both return
 * false and log when the preference is off or a required dependency is absent.
 */
package com.oplus.filemanager.main.utils

import service.CloudDriveService
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.KtAppUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.PreferenceUtils
import com.oplus.filemanager.main.ui.uistate.StorageUiState

object StorageInfoUtils {

    @JvmStatic
    fun isCleanupSupported(): Boolean {
        val hasPhoneManager = KtAppUtils.isPhoneManagerPresent()
        if (hasPhoneManager) {
            // Cleanup needs both the phone manager and the preference, and the same message is
            // logged on either false path.
            if (PreferenceUtils.getBoolean(key = "cleanup_function_show", defaultValue = true)) {
                return true
            }
            LogUtils.i("StorageInfoUtils", "Not support clear phone storage!!")
            return false
        }
        LogUtils.i("StorageInfoUtils", "Not support clear phone storage!!")
        return false
    }

    /**
     * 获取网盘支持状态
     *
     * 检查云盘功能是否开启以及是否支持云盘
     */
    @JvmStatic
    suspend fun getCloudDiskStorage(): StorageUiState.CloudDiskState {
        // The preference is checked first, so a disabled feature never injects the service.
        if (!PreferenceUtils.getBoolean(key = "cloud_function_show", defaultValue = true)) {
            return StorageUiState.CloudDiskState(false)
        }

        val service = InjectorUtils.injectFactory<CloudDriveService>()
        service ?: return StorageUiState.CloudDiskState(false)

        // Suspends on the service; only an enabled cloud switch produces a true state.
        val hasCloudDisk = service.isCloudSwitchOn()
        if (!hasCloudDisk) {
            return StorageUiState.CloudDiskState(false)
        }

        LogUtils.d("StorageInfoUtils", "getCloudDiskStorage SupportCloudDisk")

        return StorageUiState.CloudDiskState(true)
    }
}
