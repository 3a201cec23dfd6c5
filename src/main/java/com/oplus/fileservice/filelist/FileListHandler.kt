/*
 * Answers request messages from bound clients with gzipped JSON pages of scan results. For a
 * request with `what == 1`, `replyMessage` stores the client's `replyTo` messenger and calls
 * `getData`. `getData` runs on the companion's `HandlerThread` dispatcher and gets a `PageResult`
 * from `scanner`, either by a direct call or through a `ScanListener` callback for
 * `BaseUriScanner`, within ten seconds. It then switches to the main thread, picks a timeout,
 * empty, path-page or plain-page response, and gzips it. `replyClient` puts the bytes in a
 * `Bundle` and sends them to whichever messenger is stored at that moment.
 */
package com.oplus.fileservice.filelist

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import album2.AppConfig
import album2.AppResponse
import album2.PageResult
import album2.PathListPage
import album2.ScanRequest
import app.helper.VolumeEnvironment
import dispatcher.SchedulerHolder
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileManagerLog
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.oplus.fileservice.filelist.scanner.BaseUriScanner
import com.oplus.fileservice.filelist.scanner.FilePathScanner
import com.oplus.fileservice.filelist.scanner.ScanListener
import com.oplus.fileservice.filelist.scanner.ScanTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import bribeza.GzipUtils

class FileListHandler(private var scanner: ScanTask?) : Handler(Looper.getMainLooper()) {
    private val gson: Gson =
        GsonBuilder().excludeFieldsWithoutExposeAnnotation().create() // only fields annotated with @Expose are serialized
    /**
     * Written on each request and read only when a reply is sent, so a newer request that arrives
     * before an older one finishes also receives the older reply.
     */
    private var replyMessenger: Messenger? = null

    override fun handleMessage(msg: Message) {
        try {
            // The message returned by `replyMessage` is not used here; the reply is sent later
            // from the coroutine.
            replyMessage(msg)
        } catch (e: RemoteException) {
            FileManagerLog.errorWithTag(
                TAG,
                "handleMessage RemoteException: ${e.message}"
            )
        }
    }

    /**
     * `message` is the empty message obtained in `replyMessage`; its data bundle is filled and
     * sent when the scan ends.
     */
    private fun getData(message: Message) {
        scheduler.launch {
            val start = System.currentTimeMillis()
            FileManagerLog.debugWithTag(TAG, "get currentThreadName = ${Thread.currentThread().name}")
            // Lets the listener callbacks hand the page back out of the suspending block; it stays
            // null on failure or when `scanner` is null.
            val result = Ref.ObjectRef<PageResult?>()
            val constStart = System.currentTimeMillis()
            // Evaluates to null only after 10,000 ms; otherwise to 0 (page received) or 1 (direct
            // call or failure).
            val withTimeout = withTimeoutOrNull(1_000 * 10) {
                // stays 1 when the scanner does not scan asynchronously
                var cancelResult = 1
                if (scanner !is BaseUriScanner) {
                    result.element = scanner?.getScanResult()
                } else {
                    cancelResult = suspendCancellableCoroutine { cot ->
                        (scanner as BaseUriScanner).scan(object : ScanListener {
                            override fun onScanFinished(webScannerResult: PageResult) {
                                FileManagerLog.debugWithTag(TAG, "scannerSuc webFiles.size = ${webScannerResult.files.size}")
                                result.element = webScannerResult
                                // Resuming twice would throw, and after a timeout the continuation
                                // is already cancelled, so later callbacks are ignored.
                                if (cot.isActive) {
                                    cot.resume(0)
                                }
                            }

                            override fun onResult(data: Any?) {
                                FileManagerLog.debugWithTag(TAG, "scannerFail")
                                if (cot.isActive) {
                                    cot.resume(1)
                                }
                            }
                        })
                        // Started only once the listener is set: a page that comes back at once
                        // (from a background job) must find it. The page comes through the listener.
                        scanner?.getScanResult()
                    }
                    FileManagerLog.debugWithTag(TAG, "cancelResult $cancelResult")
                }
                FileManagerLog.debugWithTag(TAG, "scannerFiles const time = ${System.currentTimeMillis() - constStart}")
                cancelResult
            }
            FileManagerLog.debugWithTag(TAG, "getData finish, result is null ${result.element==null}, withTimeOut = $withTimeout")
            withContext(Dispatchers.Main) {
                // The timeout check comes first, so a page that the listener sets after the ten
                // seconds still produces the timeout response.
                val jsonString: String = when {
                    withTimeout == null -> gson.toJson(AppConfig.timeoutResponse())
                    result.element==null -> gson.toJson(AppConfig.emptyResponse())
                    scanner is FilePathScanner -> {
                        val paths = (scanner as FilePathScanner).paths
                        FileManagerLog.debugWithTag(TAG, "getSpecifyPathResponseData -> path = $paths")
                        gson.toJson(buildSpecifyPathResponse(result.element!!, paths))
                    }
                    else -> gson.toJson(buildResponse(result.element!!))
                }
                // If gzip yields null, no reply is sent at all.
                var gZipByte = GzipUtils.gzip(jsonString)
                FileManagerLog.debugWithTag(TAG, "gZipByte  size = ${gZipByte?.size}")
                gZipByte?.let {
                    // The limit is 1,048,576 compressed bytes; the replacement response is gzipped
                    // but not measured again.
                    if (it.size > 1024 * 1024) {
                        val response = AppConfig.oversizeResponse()
                        val jsonStr = gson.toJson(response)
                        gZipByte = GzipUtils.gzip(jsonStr)
                    }
                }
                gZipByte?.let {
                    replyClient(message, it)
                }
            }
            val end = System.currentTimeMillis()
            FileManagerLog.debugWithTag(TAG, "GetData const time = ${end - start}")
        }
    }

    @Volatile
    private var cachedDeviceId: String? = null

    /**
     * A non-null path is cached after the first call; a null result is looked up again on every
     * call.
     */
    fun getDeviceId() = cachedDeviceId ?: VolumeEnvironment.getInternalSdPath(MyApplication.getAppContext()).also {
        cachedDeviceId = it
    }

    private fun buildSpecifyPathResponse(pageResult: PageResult, pathList: Array<String>): AppResponse<PathListPage> {
        FileManagerLog.debugWithTag(TAG, "getSpecifyPathResponseData -> path = ${pathList.firstOrNull()}")
        return AppResponse(
            AppConfig.successStatus().code,
            PathListPage(
                items = pageResult.files,
                total = pageResult.total,
                page = pageResult.index,
                path = when {
                    // The array itself is non-null, so this only tests for emptiness: `["/a",
                    // "/b"]` gives `/a`, while `["", "/b"]` falls back to the device id.
                    !pathList.isNullOrEmpty() && pathList.first().isNotEmpty() -> pathList.first()
                    else -> getDeviceId()
                }
            ),
            AppConfig.successStatus().message
        )
    }

    /**
     * Unlike the path page, this response carries `pageSize`, taken from the result's `size`.
     */
    private fun buildResponse(webScannerResult: PageResult): AppResponse<ScanRequest> {
        return AppResponse(
            AppConfig.successStatus().code,
            ScanRequest(
                items = webScannerResult.files,
                total = webScannerResult.total,
                page = webScannerResult.index,
                pageSize = webScannerResult.size
            ),
            AppConfig.successStatus().message
        )
    }

    /**
     * Overwrites any existing data on `msg`; with no stored messenger nothing is sent, and send
     * failures are only logged.
     */
    fun replyClient(msg: Message, data: ByteArray) {
        FileManagerLog.debugWithTag(TAG, "replyClient")
        val bundle = Bundle();
        bundle.putByteArray("data", data)
        msg.data = bundle
        try {
            replyMessenger?.send(msg)
        } catch (e: RemoteException) {
            FileManagerLog.errorWithTag(TAG, "replyClient -> send error = $e")
        }
    }

    /**
     * Only `what == 1` starts a scan; any other code goes to the base `Handler`, and the obtained
     * message is returned without being sent.
     */
    fun replyMessage(msg: Message): Message {
        val replyMsg = Message.obtain()
        FileManagerLog.debugWithTag(TAG, "replyMessage -> msg = ${msg.what}")
        when (msg.what) {
            1 -> {
                try {
                    replyMessenger = msg.replyTo
                    getData(replyMsg)
                } catch (e: RemoteException) {
                    FileManagerLog.errorWithTag(TAG, "onBind -> replyTo error: ${e.message}")
                }
            }

            else -> {
                super.handleMessage(msg)
            }
        }
        return replyMsg
    }

    companion object {
        private const val TAG = "FileListServiceHandler"
        /**
         * Shared by every handler instance, so all scans run one at a time on this single thread.
         */
        private val handlerThread = HandlerThread("FileListServiceHandler")
        private val schedulerLazy = lazy {
            // `getLooper` returns null until the thread has been started, so this start runs only
            // once, inside the lazy initializer.
            if (handlerThread.looper == null) {
                handlerThread.start()
            }
            SchedulerHolder(android.os.Handler(handlerThread.looper).asCoroutineDispatcher())
        }
        val scheduler: SchedulerHolder by schedulerLazy
    }
}
