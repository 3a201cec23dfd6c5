/*
 * Appends exactly one SD card entry on a background dispatcher. When a card is present, the entry
 * holds the total and free size of the external card path with 2; otherwise it holds zeros with 0.
 */
package com.oplus.filemanager.main.ui.usecase

import com.velvatra.common.MyApplication
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.StorageUtils
import com.oplus.filemanager.main.ui.uistate.StorageUiState
import app.helper.VolumeEnvironment
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * SD 卡卷信息读取 UseCase。
 */
class GetSdCardStorageUseCase(
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {

    suspend fun invoke(storages: MutableList<StorageUiState>): Any? {
        return withContext(defaultDispatcher) {
            // Presence is checked through the app context, while the path is read through the
            // plain context.
            if (StorageUtils.hasSdcard(MyApplication.getAppContext())) {
                FileManagerLog.d(TAG_SD, "loadSizeState externalSdMounted")
                val path = VolumeEnvironment.getExternalSdPath(MyApplication.getContext())
                // Unlike the phone entry, total here is the plain total size of the path.
                val total = CommonUtils.getTotalSize(path)
                val avai = CommonUtils.getAvailableSize(path)
                storages.add(StorageUiState.SdCardState(total, avai, 2))
            } else {
                storages.add(StorageUiState.SdCardState(0, 0, 0))
            }
        }
    }

    companion object {
        private const val TAG_SD = "GetSDCardStorageUseCase"
    }
}
