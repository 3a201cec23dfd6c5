package com.oplus.filemanager.main.ui.usecase

import com.velvatra.common.utils.FeatureUtils
import com.velvatra.common.utils.KoinInjector
import com.oplus.filemanager.main.ui.uistate.StorageUiState
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import repository.LabelRepository

class GetCloudDiskStorageUseCase(private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default) {
    /**
     * Always adds exactly one CloudDiskItem. It is true only when the flag (default true) is set
     * and the repository reports support. Returns the result of add().
     */
    suspend operator fun invoke(storageList: MutableList<Any?>): Boolean = withContext(defaultDispatcher) {
        if (FeatureUtils.getBoolean(key = "cloud_function_show", defaultValue = true)) {
            val labelRepository = KoinInjector.injectFactory<LabelRepository>()
            if (labelRepository?.isCloudDiskSupported() == true) {
                com.velvatra.common.utils.Log.info("GetCloudDiskStorageUseCase", "SupportCloudDisk")
                return@withContext storageList.add(StorageUiState.CloudDiskState(true))
            }
        }
        storageList.add(StorageUiState.CloudDiskState(false))
    }
}
