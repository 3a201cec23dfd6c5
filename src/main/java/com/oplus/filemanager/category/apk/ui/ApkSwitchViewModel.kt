/*
 * Keeps the APK scan mode in LiveData, seeded from the stored "apk_scan_mode" setting, and flips
 * it between 1 and 2 on each toggle. Each toggle also reports a statistics event and writes the
 * new value back to the config.
 */
package com.oplus.filemanager.category.apk.ui

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.filelist.BaseViewModel
import com.velvatra.common.utils.FileManagerConfig
import com.velvatra.common.utils.StatisticsUtils

class ApkSwitchViewModel : BaseViewModel() {
    val modeLiveData: MutableLiveData<Int> by lazy {
        val mode = FileManagerConfig.getInt("apk_scan_mode", 0)
        // a stored 0 means nothing was saved yet, so mode 1 is used
        MutableLiveData(if (mode == 0) 1 else mode)
    }

    fun toggleScanMode(context: Context) {
        val mode = modeLiveData.getValue()
        // Any value other than 1, including null, switches to 1 and reports "1"; a current 1
        // switches to 2 and reports "0".
        if (mode == null || mode != 1) {
            modeLiveData.setValue(1)
            mapOf("apk_switch" to "1")
            .apply {
                StatisticsUtils.statisticsMapEvent(context, "apk_switch", this)
            }
        } else {
            modeLiveData.setValue(2)
            mapOf("apk_switch" to "0")
            .apply {
                StatisticsUtils.statisticsMapEvent(context, "apk_switch", this)
            }
        }

        // persist the new mode
        val newMode = modeLiveData.getValue()
        if (newMode != null) {
            FileManagerConfig.putInt("apk_scan_mode", newMode)
        }
    }
}
