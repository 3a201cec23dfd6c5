/*
 * Bound service that serves paged album file lists through a Messenger. Each bind copies the
 * paging, sort and thumbnail options from the intent extras into the BaseService fields. It then
 * wraps an AlbumFilesScanner built from them in a FileListHandler and returns that Messenger's
 * binder. Binding keeps the process running in the background, and unbinding cancels the delayed
 * freeze.
 */
package com.oplus.fileservice.filelist

import android.content.Intent
import android.os.IBinder
import android.os.Messenger
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.HansFreezeManager
import com.oplus.fileservice.filelist.scanner.AlbumFilesScanner

class AlbumFilesService : BaseService() {
    //Messenger对象接口
    lateinit var messageHandler: FileListHandler

    companion object {
        private const val TAG = "AlbumFilesService"
    }

    override fun onBind(intent: Intent): IBinder? {
        FileManagerLog.debugWithTag(
            TAG,
            "onBind() getAction = " + intent.action + " , getExtras =" + intent.extras
        )
        // 保持后台服务运行
        HansFreezeManager.getInstance().keepBackgroundRunning()

        // Without extras the fields keep their current values. A missing key falls back to page 1,
        // size 50, sort 0 and thumbnails on.
        intent.extras?.let {
            pageNo = it.getInt("pageNo", 1)
            pageSize = it.getInt("pageSize", 50)
            sortOrder = it.getInt("sortOrder", 0)
            needThumbnail = it.getBoolean("needThumbnail", true)
        }
        FileManagerLog.debugWithTag(
            TAG,
            "mPageNo = $pageNo, mPageSize = $pageSize, mSortOrder =$sortOrder" +
                " isNeedThumbnail:$needThumbnail"
        )
        // Built only after the extras are read, because the scanner takes the values as
        // constructor arguments. Each bind replaces the previous handler.
        messageHandler = FileListHandler(AlbumFilesScanner(pageNo,
            pageSize, sortOrder, needThumbnail))

        return Messenger(messageHandler).binder
    }

    override fun onCreate() {
        super.onCreate()
        FileManagerLog.debugWithTag(TAG, "onCreate()")
    }

    override fun onUnbind(intent: Intent?): Boolean {
        FileManagerLog.debugWithTag(
            TAG, "onUnbind"
        )
        HansFreezeManager.getInstance().cancelFrozenDelay()
        return super.onUnbind(intent)
    }
}
