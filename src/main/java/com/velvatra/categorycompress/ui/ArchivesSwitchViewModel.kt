/*
 * Persists and toggles the archive scan mode as a LiveData value of 1 or 2. The first read loads
 * the stored mode, and each toggle flips the mode, records a statistics event and writes the new
 * value back to FileManagerConfig.
 */
package com.velvatra.categorycompress.ui

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.velvatra.common.utils.FileManagerConfig
import com.velvatra.common.utils.StatisticsUtils
import app.filelist.BaseViewModel

/**
 *
 * 显示压缩包扫描模式的viewModel
 */
class ArchivesSwitchViewModel : BaseViewModel() {

    /**
     * 压缩包扫描模式
     */
    private val scanModeLiveData by lazy {
        // A stored 0 means no mode was saved yet, so the first read starts in mode 1.
        val scanModeCache = FileManagerConfig.getInt("compress_scan_mode", 0)
        MutableLiveData(if (scanModeCache == 0) 1 else scanModeCache)
    }

    /**
     * 切换压缩包显示
     */
    fun toggleArchivesSwitch(context: Context) {
        val scanMode = scanModeLiveData.value
        // Any value other than 1, including null, becomes 1, and 1 becomes 2. The event reports
        // "1" for mode 1 and "0" for mode 2.
        if (scanMode != 1) {
            scanModeLiveData.value = 1
            StatisticsUtils.statisticsMapEvent(context,"archives_switch", mapOf("archives_switch" to "1"))
        } else {
            scanModeLiveData.value = 2
            StatisticsUtils.statisticsMapEvent(context,"archives_switch", mapOf("archives_switch" to "0"))
        }
        scanModeLiveData.value?.let {
            FileManagerConfig.putInt("compress_scan_mode", it)
        }
    }

    fun getScanModeState(): MutableLiveData<Int> {
        return scanModeLiveData
    }
}
