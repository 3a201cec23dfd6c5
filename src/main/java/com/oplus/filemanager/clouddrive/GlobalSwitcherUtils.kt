/*
 * Decides whether the cloud storage switch counts as on by combining SDK module support, the
 * injected SyncController's login state and status text, and the device's screen class.
 * getCloudSwitchStatus runs that check on an IO coroutine and waits at most 500 ms. On timeout or
 * error it returns a caller-supplied default. syncGetCloudSwitchStatus runs the same check on the
 * caller's thread.
 */
package com.oplus.filemanager.clouddrive

import android.content.Context
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.LogUtils
import app.compat.FeatureCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.component.get
import sync.SyncController

/**
 * @Desc 全局切换工具包，如果出现其他用户级别不统一切换的情况，可在此增加用户登录或其他状态判断.
 */
object GlobalSwitcherUtils {
    private const val TAG = "GlobalSwitcherUtils"

    /**
     * @param context Context
     * @return Boolean Return whether the cloud storage switch is on.
     */
    @JvmStatic
    fun isCloudSwitchEnabled(context: Context): Boolean {
        return syncGetCloudSwitchStatus(context)
    }

    @JvmStatic
    fun getCloudSwitchStatus(switchStatus: Boolean = false): Boolean {
        var status = switchStatus
        runCatching {
            runBlocking {
                val deferred = CoroutineScope(Dispatchers.IO).async {
                    isCloudSwitchEnabled(MyApplication.getAppContext())
                }
                // Only the wait is bounded; on timeout withTimeout throws, and onFailure turns
                // that into the default value.
                withTimeout(500L) {
                    status = deferred.await()
                }
            }
        }.onFailure { exception ->
            LogUtils.e(
                TAG,
                "getCloudSwitchStatus -> error cause ${exception.message}"
            )
            status = switchStatus
        }
        LogUtils.d(TAG, "getCloudSwitchStatus -> status = $status")
        return status
    }

    /**
     * 不支持云盘：false
     * 支持云盘且已登录：中国大陆用户 true，海外用户 false
     * 支持云盘但未登录：大屏设备 false，其他 true
     */
    @JvmStatic
    fun syncGetCloudSwitchStatus(context: Context): Boolean {
        var isLogin = CloudDriveManager.isSupportCloudDisk(context)
        LogUtils.d(TAG, "syncGetCloudSwitchStatus isSupport = $isLogin")
        if (isLogin) {
            // An injection failure yields a null controller, which below counts as not logged in,
            // so the result then depends only on the screen check.
            val controller: SyncController? = try {
                Injector.get<SyncController>()
            } catch (throwable: Throwable) {
                LogUtils.e("Injector", "inject has error:" + throwable.message)
                null
            }
            isLogin = getSwitchStatusByLogin(controller?.isEnabled(context) ?: false, controller, context)
            LogUtils.d(TAG, "syncGetCloudSwitchStatus -> isLogin = $isLogin")
        }
        return isLogin
    }

    @JvmStatic
    fun getSwitchStatusByLogin(isLogin: Boolean, controller: SyncController?, context: Context): Boolean {
        //已登录状态。 海外和中国大陆，区分开处理
        if (isLogin) {
            // When logged in, the result is true only if the status text equals exactly "CN"; a
            // null controller gives false here.
            return controller?.getStatusText(context) == "CN"
        }
        // When not logged in, the result is true on any device whose OS is not large-screen.
        return !FeatureCompat.isLargeScreenOs()
    }

    fun isCloudSwitchOn(): Boolean {
        return getCloudSwitchStatus()
    }
}
