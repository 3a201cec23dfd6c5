/*
 * A bound service that resolves the requested path once during onBind, scans one page with
 * SelectPathScanner and wraps the outcome in an AppResponse serialized to JSON. The returned
 * Messenger's main-looper handler answers every message with that fixed bundle through
 * replyWithBundle. Unlike FilePathListsService, it reads no thumbnail flag, has no sort-order
 * branch and stores the JSON uncompressed.
 */
package com.oplus.fileservice.filelist

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import album2.AppConfig
import album2.AppResponse
import album2.PageResult
import album2.PathListPage
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.HansFreezeManager
import com.oplus.fileservice.filelist.scanner.SelectPathScanner
import bribeza.FolderChecker

class FileSelectPathService : BaseService() {
    /**
     * Holds the scan result from the latest bind; null means the scan produced nothing and an
     * error response is sent.
     */
    var scanResult: PageResult? = null

    override fun onBind(intent: Intent): IBinder {
        FileManagerLog.debugWithTag(
            "FileSelectPathService",
            "onBind() getAction = " +
                intent.action +
                " , getExtras =" +
                intent.extras
        )
        HansFreezeManager.getInstance().keepBackgroundRunning()
        val extras = intent.extras
        if (extras != null) {
            sourcePath = extras.getString("filePath")
            pageNo = extras.getInt("pageNo", 1)
            pageSize = extras.getInt("pageSize", 50)
            sortOrder = extras.getInt("sortOrder", 0)
        }
        FileManagerLog.debugWithTag(
            "FileSelectPathService",
            ("mFilePath =" + sourcePath + ", mPageNo = " + pageNo
                + ", mPageSize = " + pageSize
                + ", mSortOrder =" + sortOrder)
        )
        if (!FolderChecker.isValidPath(sourcePath)) {
            // 路径非法时使用默认路径
            sourcePath = cachedAppId
        }
        // The scan result is obtained here, before the binder is returned, so the reply content is
        // fixed at bind time.
        scanResult = SelectPathScanner(sourcePath!!, sortOrder, pageNo, pageSize)
            .getScanResult()
        var response: AppResponse<*>? = null
        val bundle = Bundle()
        if (scanResult == null) {
            // The error response carries an empty string as its data, with its code and message
            // taken from errorStatus.
            response = AppResponse(
                AppConfig.errorStatus().code, "", AppConfig.errorStatus().message
            )
            bundle.putString("data", gson.toJson(response))
        } else {
            // The page echoes sourcePath, so a client that sent an invalid path sees the
            // substituted default.
            val pageList = PathListPage(
                scanResult!!.files,
                scanResult!!.total,
                scanResult!!.index,
                sourcePath!!
            )
            response = AppResponse(
                AppConfig.successStatus().code,
                pageList,
                AppConfig.successStatus().message
            )
            // The JSON is stored as a plain string under "data", not as gzipped bytes.
            bundle.putString("data", gson.toJson(response))
        }
        val looper = Looper.getMainLooper()
        val messenger: Messenger
        val handler =
            Handler(looper) { msg ->
                replyWithBundle(bundle, msg)
            }
        messenger = Messenger(handler)
        return messenger.binder
    }

    override fun onCreate() {
        FileManagerLog.debugWithTag("FileSelectPathService", "onCreate")
        super.onCreate()
    }

    override fun onDestroy() {
        FileManagerLog.debugWithTag("FileSelectPathService", "onDestroy")
        super.onDestroy()
    }

    override fun onUnbind(intent: Intent): Boolean {
        FileManagerLog.debugWithTag("FileSelectPathService", "onUnbind")
        HansFreezeManager.getInstance().cancelFrozenDelay()
        return super.onUnbind(intent)
    }

    companion object {
        /**
         * Sends the bundle back to the sender's replyTo. A RemoteException is printed and
         * swallowed, and the method returns true so the Handler callback counts the message as
         * handled.
         */
        fun replyWithBundle(sendBack: Bundle, msg: Message): Boolean {
            val data = Message.obtain()
            data.data = sendBack
            try {
                msg.replyTo.send(data)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            return true
        }
    }
}
