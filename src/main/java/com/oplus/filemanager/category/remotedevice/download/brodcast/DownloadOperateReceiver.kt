/*
 * Turns two broadcast actions into calls on one DownloadCallback listener. Operate broadcasts
 * become onResult with an operate code and a result code, and progress broadcasts become
 * onProgress. The listener must be assigned before broadcasts arrive, because while it is null
 * each received broadcast is dropped.
 */
package com.oplus.filemanager.category.remotedevice.download.brodcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.velvatra.common.utils.IntentExtras
import remotedevice.DownloadCallback

/**
 * 下载操作广播接收器
 */
private const val ACTION_DOWNLOAD_OPERATE = "action_download_operate"
private const val ACTION_DOWNLOADING = "action_downloading"
private const val EXTRA_OPERATE_CODE = "operate_code"
private const val EXTRA_RESULT_CODE = "result_code"
private const val EXTRA_PROGRESS = "progress"

class DownloadOperateReceiver : BroadcastReceiver() {
    var listener: DownloadCallback? = null

    /**
     * Null intents, null actions and other actions are ignored. Missing extras read as 0, so a
     * progress broadcast without a value reports 0.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.action?.let {
            when (it) {
                ACTION_DOWNLOAD_OPERATE -> {
                    val operateCode = IntentExtras.getIntExtra(intent, EXTRA_OPERATE_CODE, 0)
                    val resultCode = IntentExtras.getIntExtra(intent, EXTRA_RESULT_CODE, 0)
                    listener?.onResult(operateCode, resultCode)
                }

                ACTION_DOWNLOADING -> {
                    val progress = IntentExtras.getIntExtra(intent, EXTRA_PROGRESS, 0)
                    listener?.onProgress(progress)
                }
            }
        }

    }

}
