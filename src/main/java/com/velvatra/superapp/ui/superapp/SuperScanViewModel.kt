/*
 * Holds the scan mode as LiveData, lazily read from FileManagerConfig under "super_scan_mode" plus
 * scanModeSuffix and persisted by toggleScanMode. Because loading is lazy, scanModeSuffix must be
 * set before the first getScanMode call, or the key without the suffix is read. When the model is
 * cleared, the controller's loaders are destroyed.
 */
package com.velvatra.superapp.ui.superapp

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.velvatra.common.controller.LoaderController
import com.velvatra.common.utils.FileManagerConfig
import com.velvatra.common.utils.StatisticsUtils
import app.filelist.BaseViewModel

class SuperScanViewModel : BaseViewModel() {
    private val scanModeState by lazy { MutableLiveData(loadScanMode()) }
    var scanModeSuffix = ""
    var controller: LoaderController? = null

    fun toggleScanMode(context: Context? = null) {
        // A value of 1 becomes 2; any other value becomes 1.
        if (getScanMode().value == 1) {
            getScanMode().value = 2
            StatisticsUtils.statisticsMapEvent(context, "other_switch", mapOf("other_switch" to "0"))
        } else {
            getScanMode().value = 1
            StatisticsUtils.statisticsMapEvent(context, "other_switch", mapOf("other_switch" to "1"))
        }
        getScanMode().value?.let {
            FileManagerConfig.putInt("super_scan_mode" + scanModeSuffix, it)
        }
    }

    fun getScanMode(): MutableLiveData<Int> {
        return this.scanModeState
    }

    private fun loadScanMode(): Int {
        // 未保存过扫描模式时默认为 2
        return FileManagerConfig.getInt("super_scan_mode" + scanModeSuffix, 0).let {
            // A stored 0 means nothing was saved, so it maps to 2.
            if (it == 0) {
                2
            } else {
                it
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        controller?.destroyLoaders()
    }
}
