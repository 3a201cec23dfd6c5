/*
 * Builds the storage entries by passing one shared list through each storage use case in a fixed
 * order. It then publishes that list to the view model and resets the sort paths. Last, it starts
 * a separate IO coroutine that runs the cloud storage step and publishes again.
 */
package com.oplus.filemanager.main.ui.category

import com.velvatra.common.utils.FeatureFlags
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.main.ui.uistate.StorageUiState
import com.oplus.filemanager.main.ui.usecase.GetDFMStorageUseCase
import com.oplus.filemanager.main.ui.usecase.GetOtgStorageUseCase
import com.oplus.filemanager.main.ui.usecase.GetPhoneStorageUseCase
import com.oplus.filemanager.main.ui.usecase.GetPrivateSafeStorageUseCase
import com.oplus.filemanager.main.ui.usecase.GetRemoteDeviceStorageUseCase
import com.oplus.filemanager.main.ui.usecase.GetSdCardStorageUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import sort.SortRecordModeFactory
import java.util.function.Consumer

internal suspend fun CoroutineScope.fetchStorageInfo(
    model: MainCategoryViewModel,
    force: Boolean
) {
    val storageItems: MutableList<StorageUiState> = ArrayList()

    // 分别查询存储空间使用情况
    GetPhoneStorageUseCase().invoke(storageItems)
    GetSdCardStorageUseCase().invoke(storageItems)
    GetOtgStorageUseCase().invoke(storageItems)
    GetRemoteDeviceStorageUseCase().invoke(storageItems)
    GetDFMStorageUseCase(forwardStorageEvent(model)).invoke(storageItems)
    // 特性开关或强制刷新
    if (FeatureFlags.INSTANCE.isFeatureEnabled() || force) {
        // Private-safe storage is queried only when the feature flag is on or the caller forces a
        // refresh.
        GetPrivateSafeStorageUseCase().invoke(storageItems)
    }

    FileManagerLog.info("MainCategoryViewModel", "fetchStorageInfo -> storageItems = $storageItems")
    // 更新区域
    model.updateCategoryStates(storageItems)
    model._categoryUiState.update { currentState ->
        currentState.copy(items = storageItems)
    }
    SortRecordModeFactory.resetPaths()
    // 云盘接入
    val cloudItems: MutableList<StorageUiState> = ArrayList(storageItems)
    // Launching does not suspend this function; it returns once the local entries are published.
    launch(Dispatchers.IO) {
        model.cloudStorageUpdate(cloudItems)
    }
}

/**
 * Adapts the model's updateDfmItem into a Consumer that the DFM use case can call with storage
 * info.
 */
private fun forwardStorageEvent(model: MainCategoryViewModel): Consumer<StorageUiState.StorageInfo> {
    return Consumer<StorageUiState.StorageInfo> { storageInfo -> model.updateDfmItem(storageInfo) }
}
