/*
 * Reads the current distributed storage device from the injected CategoryDfmService and appends it
 * to the caller's list as a StorageInfo. The same call registers a callback. When it fires, the
 * device is read again, each StorageInfo already in that list is updated in place, and the new
 * state goes to the consumer.
 */
package com.oplus.filemanager.main.ui.usecase

import android.os.Bundle
import android.os.SystemClock
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.InjectorUtils
import com.oplus.filemanager.main.ui.uistate.StorageUiState
import dfm.CategoryDfmService
import java.util.function.Consumer
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GetDFMStorageUseCase(
    val consumer: Consumer<StorageUiState.StorageInfo>,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    suspend operator fun invoke(list: MutableList<StorageUiState>) {
        withContext(defaultDispatcher) {
            val dfmService = InjectorUtils.injectFactory<CategoryDfmService>()
            // The service returns the current storage right away and reports later updates through the callback
            // The service's callback only says that the device changed: the storage is read again then.
            val bundle = dfmService?.getDfsDevice { _ ->
                val state = (dfmService.getDfsDevice {} ?: Bundle()).handleBundleData("consumer")
                // The callback keeps the caller's list, so it can update entries after invoke has
                // returned. Entries that are not StorageInfo are skipped.
                list.forEach {
                    if (it is StorageUiState.StorageInfo) {
                        FileManagerLog.debugWithTag(TAG, "invoke update dfm:$it")
                        it.update(state)
                    }
                }
                consumer.accept(state)
            } ?: Bundle()
            list.add(bundle.handleBundleData("return"))
        }
    }

    /**
     * 处理来自的bundle数据
     */
    private fun Bundle.handleBundleData(from: String): StorageUiState.StorageInfo {
        FileManagerLog.debugWithTag(TAG, "handleBundleData from:$from $this")
        val deviceName = getString("device_name")
        val deviceType = getInt("device_type")
        val currentMs = SystemClock.elapsedRealtime()
        // Example: an empty Bundle gives ("", "", 0, 0, 0, 0, 0, now), with only the read time
        // set.
        if (deviceName.isNullOrEmpty()) {
            //dfm 可能处于加载中
            return StorageUiState.StorageInfo(
                "", "",
                0, 0, 0,
                0, 0, currentMs
            )
        }
        // Missing keys read as "" here and as 0 from getLong, so a named device without sizes gets
        // zeros.
        val path = getString("mount_path") ?: ""
        val size = getLong("total_size")
        val avail = getLong("available_size")
        val connectTime = getLong("connect_time")
        return StorageUiState.StorageInfo(
            deviceName, path,
            size, avail, 2, deviceType, connectTime, currentMs
        )
    }

    companion object {
        private const val TAG = "GetDFMStorageUseCase"
    }
}
