/*
 * Picks between two encryption back ends by the isEncryptS flag, both when building a
 * FileEncryptController and when opening the safe's screen, so the two choices always agree.
 */
package com.oplus.encrypt

import android.app.Activity
import android.util.Log
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.FileEncryptController
import com.velvatra.common.utils.StatisticsUtils
import filesafe.AbstractDecompressor
import filesafe.DragDataInfo

sealed class FileEncryptControllerFactory {
    companion object Factory {
        /**
         * 获取隐私保险箱能力的控制器
         */
        fun createController(activity: BaseVMActivity): FileEncryptController {
            // Nothing is cached: each call builds a new controller tied to the given activity.
            return if (AbstractDecompressor.isEncryptS) {
                Log.d("FileEncryptController", "create() EncryptControllerS")
                EncryptControllerS(activity)
            } else {
                Log.d("FileEncryptController", "create() EncryptControllerR")
                EncryptControllerR(activity)
            }
        }

        fun startFileSafeActivity(activity: Activity) {
            // When the safe is unavailable this returns before any logging or statistics, so page
            // exposure is recorded only for real launches.
            if (!AbstractDecompressor.isAvailable(activity)) return

            StatisticsUtils.statisticsPageExposure(activity, "", "private_safe", "main")
            // Uses the same flag as createController, so the screen opened matches the controller
            // variant in use.
            if (AbstractDecompressor.isEncryptS) {
                Log.d("FileEncryptController", "startFileSafeActivity S")
                DragDataInfo.startSafeS(activity)
            } else {
                Log.d("FileEncryptController", "startFileSafeActivity R")
                DragDataInfo.startSafeR(activity)
            }
        }
    }
}
