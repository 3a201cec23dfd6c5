/*
 * Holds the document scan switch as LiveData, read lazily from FileManagerConfig key
 * "doc_scan_mode" on the first getScanMode call. A stored default of 0 is shown as on (1).
 * toggleDocSwitch switches between 1 and 2, records a statistics event and writes the new value
 * back to config.
 */
package com.oplus.filemanager.category.document.ui

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.filelist.BaseViewModel
import com.velvatra.common.utils.FileManagerConfig
import com.velvatra.common.utils.StatisticsUtils

class DocumentSwitchViewModel : BaseViewModel() {

    private val scanModeData: Lazy<MutableLiveData<Int>> = lazy {
        val scanMode = FileManagerConfig.getInt("doc_scan_mode", DOC_SCAN_MODE_DEFAULT)
        MutableLiveData<Int>(if (scanMode == DOC_SCAN_MODE_DEFAULT) DOC_SCAN_MODE_ON else scanMode)
    }

    fun toggleDocSwitch(context:Context?) {
        // Any value other than 1, including null, turns the switch on; only 1 turns it off.
        if (getScanMode().value != 1) {
            getScanMode().value = (DOC_SCAN_MODE_ON)
            StatisticsUtils.statisticsMapEvent(context, "doc_switch", mapOf("doc_switch" to "1"))
        } else {
            getScanMode().value = (DOC_SCAN_MODE_OFF)
            StatisticsUtils.statisticsMapEvent(context, "doc_switch", mapOf("doc_switch" to "0"))
        }
        getScanMode().value?.let {
            FileManagerConfig.putInt(
                "doc_scan_mode",
                it
            )
        }
    }

    fun getScanMode(): MutableLiveData<Int> {
        return scanModeData.value
    }

    companion object {
        private const val DOC_SCAN_MODE_DEFAULT = 0
        private const val DOC_SCAN_MODE_ON = 1
        private const val DOC_SCAN_MODE_OFF = 2
    }
}
