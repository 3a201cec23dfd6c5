/*
 * Appends a phone space entry for the internal storage path on a background dispatcher, holding
 * its total size, free size and the cleanup flag. Unlike the other storage use cases, it adds
 * nothing when internal storage is not mounted, so the caller's list may stay unchanged.
 */
package com.oplus.filemanager.main.ui.usecase

import com.velvatra.common.MyApplication
import com.velvatra.common.utils.AppState
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.main.ui.uistate.StorageUiState
import com.oplus.filemanager.main.utils.StorageInfoUtils
import app.helper.VolumeEnvironment
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 主页面手机存储信息读取 UseCase。
 */
class GetPhoneStorageUseCase(
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {

    suspend fun invoke(
        storages: MutableList<StorageUiState>,
    ) {
        withContext(defaultDispatcher) {
            if (VolumeEnvironment.isInternalSdMounted(MyApplication.getContext())) {
                FileManagerLog.d(TAG_PHONE, "loadSizeState internalSdMounted")
                val path = VolumeEnvironment.getInternalSdPath(MyApplication.getContext())
                // Total comes from the size-after-format helper, while free space uses the plain
                // available-size call on the same path.
                val total = AppState.getTotalSizeAfterFormat(path)
                val avai = CommonUtils.getAvailableSize(path)
                val showRecovery = StorageInfoUtils.isCleanupSupported()
                storages += StorageUiState.PhoneSpaceState(total, avai, showRecovery)
            }
        }
    }

    companion object {
        private const val TAG_PHONE = "GetPhoneStorageUseCase"
    }
}
