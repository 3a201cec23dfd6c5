/*
 * Appends exactly one OTG entry to the caller's storage list on a background dispatcher. When a
 * volume is mounted for a non-container user, the entry holds the volume paths and sizes with 2;
 * otherwise it holds nulls with 0.
 */
package com.oplus.filemanager.main.ui.usecase

import com.velvatra.common.MyApplication
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.main.ui.uistate.StorageUiState
import app.helper.VolumeEnvironment
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * OTG 卷信息读取 UseCase。
 */
class GetOtgStorageUseCase(
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {

    suspend fun invoke(storages: MutableList<StorageUiState>): Any? {
        return withContext(defaultDispatcher) {
            // A container user gets the null entry even when a volume is mounted.
            if (VolumeEnvironment.isAnyVolumeMounted(MyApplication.getContext(), false)
                && !AppState.isContainerUser(MyApplication.getContext())
            ) {
                FileManagerLog.d(TAG_OTG, "loadSizeState otgMounted")
                // Paths and sizes come from two separate calls and go into the entry as returned.
                val otgPaths = VolumeEnvironment.getStoragePaths(MyApplication.getContext())
                val otgSizes = VolumeEnvironment.getStorageSizes(MyApplication.getContext())
                storages += StorageUiState.OtgState(otgPaths, otgSizes, 2)
                FileManagerLog.i(TAG_OTG, "invoke otgPaths $otgPaths, otgSizes $otgSizes")
            } else {
                storages.add(StorageUiState.OtgState(null, null, 0))
            }
        }
    }

    companion object {
        private const val TAG_OTG = "GetOTGStorageUseCase"
    }
}
