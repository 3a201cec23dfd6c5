/*
 * Appends exactly one cloud disk state to the given list, off the main thread. The state is
 * enabled when the "cloud_function_show" preference (true by default) is on and an injected cloud
 * service reports its switch on; otherwise it is disabled.
 */
package com.oplus.filemanager.main.ui.usecase

import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.PreferenceUtils
import com.oplus.filemanager.main.ui.uistate.StorageUiState
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import service.CloudDriveService

class GetCloudDiskStorageUseCase(private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default) {
    suspend operator fun invoke(storageList: MutableList<Any?>): Boolean = withContext(defaultDispatcher) {
        if (PreferenceUtils.getBoolean(key = "cloud_function_show", defaultValue = true)) {
            val cloudDriveService = Injector.injectFactory<CloudDriveService>()
            if (cloudDriveService?.isCloudSwitchOn() == true) {
                LogUtils.info("GetCloudDiskStorageUseCase", "SupportCloudDisk")
                // The early return ensures the disabled state below is not appended as well; the
                // result is whatever storageList.add returns.
                return@withContext storageList.add(StorageUiState.CloudDiskState(true))
            }
        }
        storageList.add(StorageUiState.CloudDiskState(false))
    }
}
