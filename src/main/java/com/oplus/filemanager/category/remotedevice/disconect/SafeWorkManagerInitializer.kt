/*
 * Creates the process-wide WorkManager at most once and caches it, refusing to try while internal
 * storage is too low. ensureInitialized must run before getWorkManager, which only returns the
 * cached field. The first attempt past the storage check is final: its success or failure is
 * remembered for the rest of the process, while a low-storage refusal records nothing, so a later
 * call tries again.
 */
package com.oplus.filemanager.category.remotedevice.disconect

import android.content.Context
import android.database.sqlite.SQLiteDiskIOException
import android.database.sqlite.SQLiteException
import android.util.Log
import androidx.work.WorkManager
import com.velvatra.common.utils.CommonUtils
import app.compat.StoragePathUtil

/**
 * 安全的 WorkManager 初始化工具类
 * 处理 WorkManager 初始化失败的问题
 */
internal object SafeWorkManagerInitializer {
    private var workManager: WorkManager? = null
    /**
     * Set after an initialization attempt has run, whatever its outcome; never reset.
     */
    private var initialized = false

    /**
     * 安全获取 WorkManager 实例
     * @return WorkManager 实例，如果初始化失败则返回 null
     */
    @JvmStatic
    fun getWorkManager(): WorkManager? = workManager

    /**
     * 安全初始化 WorkManager
     * @param context 上下文
     * @return 是否初始化成功
     */
    @JvmStatic
    fun ensureInitialized(context: Context): Boolean {
        if (initialized) {
            return workManager != null
        }

        // 检查存储空间是否足够
        val internalPath: String? = StoragePathUtil.getInternalPath(context)
        val isStorageLow = !CommonUtils.storageAvailableSizeCanOperate(internalPath)
        if (isStorageLow) {
            Log.w("SafeWorkManagerInit", "Storage space is low, cannot initialize WorkManager")
            return false
        }

        // 尝试初始化 WorkManager
        val result = initWorkManager(context)
        initialized = true
        Log.d("SafeWorkManagerInit", "WorkManager initialization result: $result")
        return result
    }

    /**
     * 初始化 WorkManager
     * @param context 上下文
     * @return 是否初始化成功
     */
    fun initWorkManager(context: Context): Boolean = runCatching {
            // 检查 WorkManager 是否已经初始化
            if (isWorkManagerInitialized(context)) {
                Log.d("SafeWorkManagerInit", "WorkManager already initialized")
                workManager = WorkManager.getInstance(context)
                // runCatching is inline, so this return leaves initWorkManager directly with true.
                return true
            }

            // 尝试初始化 WorkManager
            WorkManager.initialize(context, androidx.work.Configuration.Builder().build())
            // WorkManager.initialize throws if WorkManager is already set up, which the check
            // above avoids; any exception here reaches onFailure and yields false.
            workManager = WorkManager.getInstance(context)
            Log.d("SafeWorkManagerInit", "WorkManager initialized successfully with custom config")
            true
        }.onFailure { throwable ->
            Log.e("SafeWorkManagerInit", "Failed to initialize WorkManager: ${throwable.message}", throwable)

            // 检查是否是存储空间相关的异常
            when (throwable) {
                is SQLiteDiskIOException -> {
                    // SQLiteDiskIOException extends SQLiteException, so this branch must stay
                    // ahead of the general one to be reached.
                    Log.e("SafeWorkManagerInit", "SQLite disk I/O error - storage space issue")
                }

                is SQLiteException -> {
                    Log.e("SafeWorkManagerInit", "SQLite error - database corruption or storage issue")
                }

                else -> {
                    Log.e("SafeWorkManagerInit", "Unknown error during WorkManager initialization")
                }
            }

            // Because initialized is already set by the caller afterwards, a null here makes every
            // later ensureInitialized call return false.
            workManager = null
        }.getOrDefault(false)

    /**
     * 检查 WorkManager 是否已经初始化
     */
    fun isWorkManagerInitialized(context: Context): Boolean = runCatching {
            // If getInstance throws, WorkManager is treated as not initialized.
            WorkManager.getInstance(context)
            true
        }.getOrDefault(false)
}
