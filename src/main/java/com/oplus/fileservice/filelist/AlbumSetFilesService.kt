/*
 * Bound service that serves one album's files page by page through a Messenger. Each bind reads
 * the bucket key, paging and thumbnail options from the extras and builds an AlbumScanner from
 * them. It wraps that scanner in a FileListHandler and returns that Messenger's binder. Binding
 * keeps the process running in the background, and unbinding cancels the delayed freeze.
 */
package com.oplus.fileservice.filelist

import android.content.Intent
import android.os.IBinder
import android.os.Messenger
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.HansFreezeManager
import com.oplus.fileservice.filelist.scanner.AlbumScanner

class AlbumSetFilesService : BaseService() {
    //Messenger对象接口
    lateinit var messageHandler: FileListHandler
    /**
     * Empty until a bind supplies the bucketKey extra; a bind with extras but no such key also
     * leaves it empty.
     */
    private var bucketKey: String = ""

    companion object {
        private const val TAG = "AlbumSetFilesService"
    }

    override fun onBind(intent: Intent): IBinder? {
        FileManagerLog.debugWithTag(TAG, "onBind -> action = ${intent.action} ; " +
            "extras = ${intent.extras}")
        // 保持后台服务运行
        HansFreezeManager.getInstance().keepBackgroundRunning()

        intent.extras?.let {
            bucketKey = it.getString("bucketKey", "")
            pageNo = it.getInt("pageNo", 1)
            pageSize = it.getInt("pageSize", 50)
            sortOrder = it.getInt("sortOrder", 0)
            needThumbnail = it.getBoolean("needThumbnail", true)
        }
        FileManagerLog.debugWithTag(TAG, "Request params: [bucketKey: $bucketKey ; pageNo: $pageNo ; " +
            "pageSize: $pageSize; isNeedThumbnail:$needThumbnail]")
        // Constructed after the extras are applied so the scanner sees this bind's values; every
        // bind replaces the handler.
        messageHandler = FileListHandler(AlbumScanner(bucketKey, pageNo, pageSize, needThumbnail))

        return Messenger(messageHandler).binder
    }

    override fun onCreate() {
        FileManagerLog.debugWithTag(TAG, "onCreate")
        super.onCreate()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        FileManagerLog.debugWithTag(TAG, "onUnbind")
        HansFreezeManager.getInstance().cancelFrozenDelay()
        return super.onUnbind(intent)
    }
}
