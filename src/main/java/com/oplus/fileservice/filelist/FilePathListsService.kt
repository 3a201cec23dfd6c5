/*
 * A bound service that reads paging options from the bind intent into fields inherited from
 * BaseService and returns a Messenger binder. When the sort order passes FolderChecker.isScanSort,
 * the binder wraps a FileListHandler that is fed by a FilePathScanner. For any other sort order, a
 * gzipped JSON reply is built once during binding, and every incoming message is answered with it
 * through replyWithBundle. keepBackgroundRunning in onBind is paired with cancelFrozenDelay in
 * onUnbind.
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
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.HansFreezeManager
import com.oplus.fileservice.filelist.scanner.FilePathScanner
import bribeza.FolderChecker
import bribeza.GzipUtils

class FilePathListsService : BaseService() {
    var listHandler: FileListHandler? = null

    override fun onBind(intent: Intent): IBinder {
        FileManagerLog.debugWithTag(
            "FilePathListsService",
            "onBind() getAction = " +
                intent.action +
                " , getExtras =" +
                intent.extras
        )
        // This runs before any work is done, so the process is kept running for the whole time the
        // client stays bound.
        HansFreezeManager.getInstance().keepBackgroundRunning()
        val extras = intent.extras
        // The defaults (page 1, size 50, sort 0, thumbnails on) apply only to keys missing from a
        // present extras bundle; with no extras at all, the fields keep their earlier values.
        if (extras != null) {
            sourcePath = extras.getString("filePath")
            pageNo = extras.getInt("pageNo", 1)
            pageSize = extras.getInt("pageSize", 50)
            sortOrder = extras.getInt("sortOrder", 0)
            needThumbnail = extras.getBoolean("needThumbnail", true)
        }

        FileManagerLog.debugWithTag(
            "FilePathListsService",
            ("mFilePath =" + sourcePath + ", mPageNo = " + pageNo
                + ", mPageSize = " + pageSize
                + ", mSortOrder =" + sortOrder
                + " needThumbnail:" + needThumbnail)
        )
        // 路径非法时使用默认路径
        if (!FolderChecker.isValidPath(sourcePath)) {
            // The substitution happens before the scanner is built, so FilePathScanner receives
            // the replacement path rather than the invalid one.
            sourcePath = cachedAppId
        }
        val bundle = Bundle()
        if (FolderChecker.isScanSort(sortOrder)) {
            listHandler = FileListHandler(
                FilePathScanner(
                    sourcePath!!,
                    sortOrder,
                    pageNo,
                    pageSize,
                    needThumbnail
                )
            )
            return Messenger(listHandler).binder
        } else {
            // A sort order that is not a scan sort never reaches a scanner, so the reply is always
            // the empty response.
            var resentJson = gson.toJson(AppConfig.emptyResponse())
            var gZipByte = GzipUtils.gzip(resentJson)
            FileManagerLog.debugWithTag(
                "FilePathListsService",
                ("gZipByte  size =" + (gZipByte?.size) + "}")
            )
            // 压缩后超过 1MB 时改用精简的响应
            if (gZipByte != null && gZipByte.size > 1048576) {
                resentJson = gson.toJson(AppConfig.oversizeResponse())
                gZipByte = GzipUtils.gzip(resentJson)
            }
            // If compression returns null, the bundle is sent without a "data" entry.
            if (gZipByte != null) {
                bundle.putByteArray("data", gZipByte)
            }
            val looper = Looper.getMainLooper()
            val messenger: Messenger
            // The handler runs on the main looper and answers each message with the same prepared
            // bundle.
            val handler =
                Handler(looper) { msg ->
                    replyWithBundle(bundle, msg)
                }
            messenger = Messenger(handler)
            return messenger.binder
        }
    }

    override fun onCreate() {
        FileManagerLog.debugWithTag("FilePathListsService", "onCreate")
        super.onCreate()
    }

    override fun onDestroy() {
        FileManagerLog.debugWithTag("FilePathListsService", "onDestroy")
        super.onDestroy()
    }

    override fun onUnbind(intent: Intent): Boolean {
        FileManagerLog.debugWithTag("FilePathListsService", "onUnbind")
        HansFreezeManager.getInstance().cancelFrozenDelay()
        return super.onUnbind(intent)
    }

    companion object {
        /**
         * Sends the bundle back to the sender's replyTo. A RemoteException is printed and not
         * rethrown, and the method returns true so the Handler callback counts the message as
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
