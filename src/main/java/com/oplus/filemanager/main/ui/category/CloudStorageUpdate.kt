/*
 * Passes the storage list to AddStorageInfoUseCase, then refreshes category states from that same
 * list and replaces the items in the category UI state with it.
 */
package com.oplus.filemanager.main.ui.category

import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.main.ui.uistate.StorageUiState
import com.oplus.filemanager.main.ui.usecase.AddStorageInfoUseCase
import kotlinx.coroutines.flow.update

internal suspend fun MainCategoryViewModel.cloudStorageUpdate(storageItems: MutableList<StorageUiState>) {
    AddStorageInfoUseCase().addStorageInfo(storageItems)
    updateCategoryStates(storageItems)
    FileManagerLog.info("MainCategoryViewModel", "fetchStorageInfo -> Cloud storageItems = $storageItems")
    _categoryUiState.update { currentState ->
        currentState.copy(items = storageItems)
    }
}
