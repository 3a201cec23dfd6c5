/*
 * Runs a bound service that answers Messenger requests with a JSON list of root entries: all
 * files, recent files, six categories with counts, category items from the injected provider, and,
 * outside the light version, the recycle bin. onBind wraps a main-looper Handler in a Messenger,
 * and each incoming message goes to handleMessage. handleMessage builds the list on the IO
 * dispatcher, wraps it in a success AppResponse and sends it back to the sender's replyTo.
 * keepBackgroundRunning in onBind is matched by cancelFrozenDelay in onUnbind.
 */
package com.oplus.fileservice.filelist

import album2.AppConfig
import album2.AppResponse
import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import app.compat.FeatureCompat
import com.velvatra.common.MyApplication
import com.velvatra.common.R
import com.velvatra.common.utils.HansFreezeManager
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.LogUtils
import category.CategoryProvider
import category.MainCategoryItem
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.oplus.filemanager.main.ui.category.MainCategoryHelper
import fileaction.FileActionCallback
import fileaction.FileActionProvider
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 为flow提供的所有文件列表
 */
class RootFilesService : Service() {

    companion object {
        private const val TAG = "RootFilesService"
    }

    private val categoryHelper by lazy { MainCategoryHelper() }

    private val gson = Gson()

    /**
     * When no CategoryProvider is injected this is null, and both category sections add no
     * entries.
     */
    private val superApp: CategoryProvider? by lazy { InjectorUtils.injectFactory<CategoryProvider>() }

    /**
     * Gson writes these fields under their serialized names, and count stays -1 for entries with
     * no computed count, such as the first two.
     */
    data class RootFile(
        @SerializedName("id") private val id: Int,
        @SerializedName("name") private val name: String,
        @SerializedName("pkgName") private var pkgName: String = "",
        @SerializedName("count") private var count: Long = -1
    )

    /**
     * Entries are appended in a fixed order: all files, recent, categories, provider items, then
     * the recycle bin.
     */
    private suspend fun buildFileList(): ArrayList<RootFile> {
        val rootFilesList = ArrayList<RootFile>()

        // 全部文件
        rootFilesList.add(RootFile(2048, getString(R.string.all_file)))

        // 最近添加
        rootFilesList.add(RootFile(2049, getString(R.string.recently_file)))

        // 类别
        val categoryTitleArray =
            MyApplication.getAppContext().resources.getStringArray(R.array.category_activity_title_new)
        /**
         * Reads indexes 0 to 5 of the title array, so the array needs at least six entries; the id
         * comes from getTitleResId(i) while the title comes from the array position.
         */
        for (i in 0 until 6) {
            superApp?.let {
                val titleRes = it.getTitleResId(i)
                val title = categoryTitleArray[i]
                val count = categoryHelper.getCountByCategory(titleRes, false)
                rootFilesList.add(RootFile(titleRes, title, count = count))
            }
        }
        /**
         * Only MainCategoryItem instances are kept, and each is counted over its extraPaths.
         */
        superApp?.getCategoryItems(MyApplication.getAppContext())?.filterIsInstance<MainCategoryItem>()?.forEach {
            val itemType = it.itemType.toInt()
            val name = it.name
            val pkgName = it.packageName
            val count = categoryHelper.getCountByPathArray(it.extraPaths, false)
            rootFilesList.add(RootFile(itemType, name, pkgName, count))
        }

        if (FeatureCompat.isLightVersion().not()) {
            // 回收站
            loadRecycleBinSize(rootFilesList)
        }
        return rootFilesList
    }

    private suspend fun loadRecycleBinSize(rootFilesList: ArrayList<RootFile>) {
        // Without a FileActionProvider the method returns without adding a recycle bin entry.
        val fileActionProvider = InjectorUtils.injectFactory<FileActionProvider>() ?: return
        // The coroutine resumes only when onResult is called, so buildFileList waits for the
        // recycle bin size.
        suspendCancellableCoroutine {
            fileActionProvider?.resolvePath(
                TAG,
                null,
                object : FileActionCallback {
                    override fun onResult(size: Pair<*, *>?) {
                        LogUtils.d(TAG, "onTotalSizeReturn  $size")
                        val recycleFile =
                            RootFile(1001, resources.getString(R.string.text_recycle_bin), count = (size?.second as? Long) ?: -1)
                        rootFilesList.add(recycleFile)
                        it.resume(Unit)
                    }
                })
        }
    }

    /**
     * what and replyTo are copied first because Android may recycle the Message once the handler
     * returns; the method returns true at once and the reply is sent later.
     */
    private fun handleMessage(msg: Message): Boolean {
        val data = Bundle()
        val what = msg.what
        val replyTo = msg.replyTo
        GlobalScope.launch(Dispatchers.Main) {
            val rootFilesList = withContext(Dispatchers.IO) {
                buildFileList()
            }
            val fileListResponse = AppResponse(
                AppConfig.successStatus().code,
                rootFilesList, AppConfig.successStatus().message
            )
            // The reply bundle carries the serialized response under the key "data".
            data.putString("data", gson.toJson(fileListResponse))
            val replyMsg = Message.obtain()
            replyMsg.what = what
            replyMsg.data = data
            try {
                LogUtils.d(TAG, "replyMsg -> ${replyMsg?.data}")
                // A null replyTo means no reply is sent, and a RemoteException is printed and
                // dropped.
                replyTo?.send(replyMsg)
            } catch (ignored: RemoteException) {
                ignored.printStackTrace()
            }
        }
        return true
    }

    override fun onBind(intent: Intent?): IBinder {
        LogUtils.d(TAG, "onBind() getAction = ${intent?.action} , getExtras =${intent?.extras.toString()}")
        // Paired with cancelFrozenDelay in onUnbind.
        HansFreezeManager.getInstance().keepBackgroundRunning()
        // Each bind returns the binder of a new Messenger whose Handler runs handleMessage on the
        // main thread.
        return Messenger(
            Handler(Looper.getMainLooper()) {
                handleMessage(it)
            }).binder
    }

    override fun onCreate() {
        LogUtils.d(TAG, "onCreate()")
        super.onCreate()
    }

    override fun onDestroy() {
        LogUtils.d(TAG, "onDestroy")
        super.onDestroy()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        LogUtils.d(TAG, "onUnbid")
        HansFreezeManager.getInstance().cancelFrozenDelay()
        return super.onUnbind(intent)
    }
}
