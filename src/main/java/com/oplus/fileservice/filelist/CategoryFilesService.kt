/*
 * Bound service that returns a category's files page by page through a Messenger. onBind reads the
 * category id and name, paging, sort and thumbnail options from the extras, then checks the sort
 * order. If FolderChecker rejects it, the returned handler answers every message with a fixed
 * default response. Otherwise createScanner picks a ScanTask for the category, and a
 * FileListHandler serves it. The scanner stays in a field so onDestroy can cancel it, and the
 * start time set in onCreate is logged on unbind.
 */
package com.oplus.fileservice.filelist

import album2.AppConfig
import album2.AppResponse
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import category.CategoryProvider
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.HansFreezeManager
import com.velvatra.common.utils.Injector
import com.oplus.fileservice.filelist.scanner.AlbumSetScanner
import com.oplus.fileservice.filelist.scanner.ApkFilesScanner
import com.oplus.fileservice.filelist.scanner.AudioFilesScanner
import com.oplus.fileservice.filelist.scanner.BaseUriScanner
import com.oplus.fileservice.filelist.scanner.CompressFileScanner
import com.oplus.fileservice.filelist.scanner.FilePathScanner
import com.oplus.fileservice.filelist.scanner.ApkFilesScanner2
import com.oplus.fileservice.filelist.scanner.RecentFileScanner
import com.oplus.fileservice.filelist.scanner.RecycleBinScanner
import com.oplus.fileservice.filelist.scanner.ScanTask
import com.oplus.fileservice.filelist.scanner.SuperAppScanner
import finder.CategoryItemFinder
import kotlin.jvm.internal.Ref
import bribeza.FolderChecker

class CategoryFilesService : BaseService() {
    //Messenger对象接口
    var messageHandler: FileListHandler? = null

    private var startTime: Long = 0
    /**
     * Last scanner built by createScanner, read again by onDestroy.
     */
    private var scanner: ScanTask? = null
    /**
     * Resolved from the Injector factory on first use; only the fallback branch of createScanner
     * reads it.
     */
    private val superApp by lazy {
        Injector.injectFactory<CategoryProvider>()
    }
    private var categoryId = 1

    /**
     * Maps a category id to a scanner, stores it in the scanner field and returns that field. Ids
     * 2 and 4 share AudioFilesScanner, which also receives the id. If the fallback finds no
     * matching category item, the field keeps its earlier value, null on a first bind.
     */
    private fun createScanner(categoryId: Int): ScanTask? {
        when (categoryId) {
            1 -> {
                scanner = AlbumSetScanner(pageNo, pageSize, needThumbnail)
            }

            2, 4 -> {
                scanner = AudioFilesScanner(
                    pageNo,
                    pageSize,
                    sortOrder,
                    categoryId,
                    needThumbnail
                )
            }

            3 -> {
                scanner = CompressFileScanner(pageNo, pageSize, sortOrder)
            }

            16 -> {
                scanner = ApkFilesScanner(pageNo, pageSize, sortOrder, needThumbnail)
            }

            32 -> {
                scanner = ApkFilesScanner2(pageNo, pageSize, sortOrder)
            }

            1001 -> {
                scanner = RecycleBinScanner(pageNo, pageSize, sortOrder, needThumbnail)
            }

            2048 -> {
                // Scans under the storage path resolved by cachedAppId.
                scanner = FilePathScanner(cachedAppId!!, sortOrder, pageNo, pageSize, needThumbnail)
            }

            2049 -> {
                scanner = RecentFileScanner(pageNo, pageSize, needThumbnail)
            }

            else -> {
                // Any other id is looked up among the provider's category items by id and
                // categoryName, so onBind must set categoryName first.
                val categoryItems = superApp?.getCategoryItems(MyApplication.appContext)
                categoryItems?.let {
                    val item = CategoryItemFinder.find(categoryItems, categoryId, categoryName)
                    FileManagerLog.debugWithTag(
                        TAG,
                        "getScanner -> obtainSuperScanner -> categoryItem = $item"
                    )
                    item?.let { categoryItem ->
                        val isLargeFileSupported = 64 == categoryItem.itemType
                        scanner = SuperAppScanner(
                            categoryItem.extraPaths!!, if (isLargeFileSupported) 2 else 0,
                            sortOrder, pageNo, pageSize, needThumbnail
                        )
                    }
                }
            }
        }
        return scanner
    }

    /**
     * Filled from the categoryName extra and empty by default.
     */
    private var categoryName = ""

    override fun onBind(intent: Intent): IBinder? {
        FileManagerLog.debugWithTag(
            TAG,
            "onBind() getAction = " + intent.action + " , getExtras =" + intent.extras
        )
        // 保持后台服务运行
        HansFreezeManager.getInstance().keepBackgroundRunning()

        intent.extras?.let {
            categoryId = it.getInt("categoryId", 1)
            pageNo = it.getInt("pageNo", 1)
            pageSize = it.getInt("pageSize", 50)
            sortOrder = it.getInt("sortOrder", 0)
            categoryName = it.getString("categoryName", "")
            needThumbnail = it.getBoolean("needThumbnail", true)
        }
        FileManagerLog.debugWithTag(
            TAG, "mCategoryId =" + categoryId +
                ", categoryName=" + categoryName + ", mPageNo = " + pageNo +
                ", mPageSize = " + pageSize + ", mSortOrder =" + sortOrder +
                " isNeedThumbnail=" + needThumbnail
        )
        // Holder that lets the reply callback below read the bundle chosen here. Its element stays
        // null when the sort order passes.
        val data: Ref.ObjectRef<Bundle> = Ref.ObjectRef()
        // Id 1001 is checked with isSortSupported, and every other id with isScanSort. When
        // the check fails, a fixed config response is sent in place of a file list.
        if (1001 == categoryId) {
            if (!FolderChecker.isSortSupported(sortOrder)) {
                data.element = buildCategoryBundle()
            }
        } else {
            if (!FolderChecker.isScanSort(sortOrder)) {
                data.element = buildCategoryBundle()
            }
        }
        if (data.element != null) {
            // Handler on the main looper that sends the same bundle back for every incoming
            // message.
            val handler = Handler(Looper.getMainLooper(), Handler.Callback { msg: Message ->
                replyWithBundle(data, msg)
            })
            return Messenger(handler).binder
        }
        // Reached only when the sort check passed; createScanner can return null for an unmatched
        // fallback category.
        messageHandler = FileListHandler(createScanner(categoryId))
        return Messenger(messageHandler!!).binder
    }

    @Suppress("MaxLineLength")
    private fun buildCategoryBundle(): Bundle {
        val bundle = Bundle()
        val response: AppResponse<Any> =
            AppConfig.defaultResponse()
        bundle.putString("data", gson.toJson(response))
        return bundle
    }

    override fun onCreate() {
        super.onCreate()
        FileManagerLog.debugWithTag(TAG, "onCreate()")
        // Start point of the running time logged in onUnbind.
        startTime = System.currentTimeMillis()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Drops only the handler; the scanner field is kept so onDestroy can still cancel it.
        messageHandler = null
        FileManagerLog.debugWithTag(
            TAG,
            "onUnbind() RunningTime = " + (System.currentTimeMillis() - startTime)
        )
        HansFreezeManager.getInstance().cancelFrozenDelay()
        // Returning false means onRebind is not requested when later clients bind.
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        FileManagerLog.debugWithTag(
            TAG, "onDestroy()"
        )
        (scanner as? BaseUriScanner)?.cancel()
    }

    companion object {
        private const val TAG = "CategoryFilesService"
        /**
         * Sends the bundle back to the sender's replyTo Messenger in a freshly obtained Message. A
         * RemoteException is only printed, and the method returns true either way, which marks the
         * message as handled.
         */
        private fun replyWithBundle(bundle: Ref.ObjectRef<Bundle>, msg: Message): Boolean {
            val reply: Message = Message.obtain()
            reply.data = bundle.element
            try {
                msg.replyTo.send(reply)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            return true
        }
    }
}
