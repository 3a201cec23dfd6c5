package com.oplus.filemanager.main.ui.category

import com.velvatra.common.utils.FeatureFlags
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.main.ui.uistate.StorageInfo
import com.oplus.filemanager.main.ui.usecase.GetDFMStorageUseCase
import com.oplus.filemanager.main.ui.usecase.GetOtgStorageUseCase
import com.oplus.filemanager.main.ui.usecase.GetPhoneStorageUseCase
import com.oplus.filemanager.main.ui.usecase.GetPrivateSafeStorageUseCase
import com.oplus.filemanager.main.ui.usecase.GetRemoteDeviceStorageUseCase
import com.oplus.filemanager.main.ui.usecase.GetSdCardStorageUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import coroutines.x0_2
import sort.SortRecordModeFactory
import java.util.function.Consumer

/**
 * Builds the list in a fixed order: phone, SD card, OTG, remote devices, DFM, then private safe.
 * The list is published before the cloud step runs.
 */
internal suspend fun CoroutineScope.fetchStorageInfo(
    model: MainCategoryViewModel,
    force: Boolean
) {
    val storageItems: MutableList<StorageInfo> = ArrayList()

    // 分别查询存储空间使用情况
    GetPhoneStorageUseCase().execute(storageItems)
    GetSdCardStorageUseCase().execute(storageItems)
    GetOtgStorageUseCase().execute(storageItems)
    GetRemoteDeviceStorageUseCase().getDeviceList(storageItems)
    // Later DFM changes go straight to the view model through this consumer, not through this
    // list.
    GetDFMStorageUseCase(forwardStorageEvent(model)).refreshDfmStorage(storageItems)
    // 特性开关或强制刷新
    if (FeatureFlags.isFeatureEnabled() || force) {
        GetPrivateSafeStorageUseCase().execute(storageItems)
    }

    FileManagerLog.info("MainCategoryViewModel", "fetchStorageInfo -> storageItems = $storageItems")
    // 更新区域
    model.updateCategoryStatesFrom(storageItems)
    model._categoryUiState.update { currentState ->
        currentState.withStorageItems(storageItems)
    }
    SortRecordModeFactory.resetPaths()
    // 云盘接入
    launch(x0_2.b()) {
        model.cloudStorageUpdate(storageItems)
    }
}

private fun forwardStorageEvent(model: MainCategoryViewModel): Consumer<StorageInfo.DfmStorage> {
    return Consumer<StorageInfo.DfmStorage> { storageInfo -> model.updateDfmItemFrom(storageInfo) }
}
