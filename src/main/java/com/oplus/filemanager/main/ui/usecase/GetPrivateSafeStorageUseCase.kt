/*
 * Appends exactly one private safe entry to the caller's list on a background dispatcher, with a
 * flag taken from shouldShowEncryptBox.
 */
package com.oplus.filemanager.main.ui.usecase

import com.velvatra.common.utils.EncryptBoxHelper
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.main.ui.uistate.StorageUiState
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 私密保险箱入口卡片使用 UseCase。
 */
class GetPrivateSafeStorageUseCase(
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {

    suspend fun invoke(
        storages: MutableList<StorageUiState>,
    ): Any? {
        return withContext(defaultDispatcher) {
            // Both branches add an entry, so the card state is always present and only the flag
            // differs. Only the shown case is logged.
            if (EncryptBoxHelper.shouldShowEncryptBox()) {
                FileManagerLog.d(TAG_PRIVATE_SAFE, "ShowEncryptView")
                storages.add(StorageUiState.PrivateSafeState(true))
            } else {
                storages.add(StorageUiState.PrivateSafeState(false))
            }
        }
    }

    companion object {
        private const val TAG_PRIVATE_SAFE = "GetPrivateSafeStorageUseCase"
    }
}
