/*
 * Appends the cloud disk storage state from StorageInfoUtils to a caller's list, running on a
 * background dispatcher that can be swapped through the constructor.
 */
package com.oplus.filemanager.main.ui.usecase

import com.oplus.filemanager.main.ui.uistate.StorageUiState
import com.oplus.filemanager.main.utils.StorageInfoUtils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AddStorageInfoUseCase(
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {

    suspend fun addStorageInfo(list: MutableList<StorageUiState>): Boolean = withContext(defaultDispatcher) {
        val info = StorageInfoUtils.getCloudDiskStorage()
        // The Boolean from add becomes the function's result; the caller's list is changed on the
        // dispatcher's thread, so nothing else should modify it meanwhile.
        list.add(info)
    }

}
