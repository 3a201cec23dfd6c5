/*
 * Abstract base for a permission flow tied to a Lifecycle. checkPermission first asks
 * PrivacyPolicyController whether the privacy policy is agreed and, only on agreement, hands over
 * to the subclass's internalCheckPermission. create picks the subclass: the R variant from SDK 30
 * upward and the Q variant below. The caller's listener is wrapped so that each success or failure
 * report is followed by release, which drops the policy helper and the dialog. On ON_DESTROY the
 * controller releases again, unregisters itself and clears its lifecycle, listener and outer view.
 */
package com.velvatra.common.controller

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.velvatra.common.compat.compat29.PermissionControllerQ
import com.velvatra.common.compat.compat30.PermissionControllerR
import com.velvatra.common.utils.AndroidCompatUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.VersionUtils

abstract class PermissionController(lifecycle: Lifecycle, listener: PermissionListener) :
    LifecycleObserver {
    /**
     * Dialog held by this controller; release dismisses it and clears the reference.
     */
    var mDialog: Dialog? = null
    var mOuterView: View? = null
    /**
     * Created on demand in checkPermission. release clears it, so the next check builds a new
     * instance.
     */
    var permissionHelper: PrivacyPolicyController? = null

    /** 是否开始获取权限结果的监听  */
    private var waitingForGrantResult = false
    /**
     * Only stored; this class reads and writes it just through isPermissionFlag and
     * setPermissionFlag.
     */
    private var permissionFlag = false
    /**
     * Kept so onDestroy can unregister the observer; it is null after onDestroy.
     */
    protected var lifecycle: Lifecycle?
    protected var mListener: PermissionListener?

    /**
     * 检查权限是否同意,并判断是否展示权限展示UI
     *
     * @param activity 代表当前页面
     */
    fun checkPermission(activity: Activity) {
        FileManagerLog.debugWithTag(TAG, "checkPermission: start check")
        // A destroyed activity ends the check at once, before any helper is created.
        if (AndroidCompatUtils.isActivityDestroyed(activity)) return
        //检查同意隐私协议弹窗
        if (permissionHelper == null) {
            permissionHelper = PrivacyPolicyController.createInstance()
        }
        permissionHelper!!.checkPrivacyPolicyAgreed(
            activity,
            object : PrivacyPolicyController.PrivacyPolicyListener {
                override fun onAgreeResult(agree: Boolean, noLongerRemind: Boolean) {
                    FileManagerLog.debugWithTag(
                        TAG,
                        "onAgreeResult agree: $agree  noLongerRemind: $noLongerRemind "
                    )
                    // Only agreement continues to internalCheckPermission. A refusal ends the flow here
                    // without calling the listener.
                    if (agree) {
                        internalCheckPermission(activity)
                    }
                }
            }
        )
    }

    abstract fun internalCheckPermission(activity: Activity)

    /**
     * 开始去请求权限,可能请求结果所有权限授权
     *
     * @param activity
     */
    abstract fun showSettingGuildDialog(activity: Activity)

    /**
     * 权限请求结果
     *
     * @param activity
     * @param requestCode
     * @param permissions
     * @param grantResults 0 代表授权成功反之-1代表授权失败
     */
    abstract fun onPermissionsResultReturn(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>?,
        grantResults: IntArray?
    )

    abstract fun ensurePermissions(activity: Activity, isCheckContent: Boolean)

    /**
     * Called after each listener report and again from onDestroy. A second call meets null fields
     * and only makes calls that skip nulls.
     */
    open fun release() {
        permissionHelper?.releaseDialog()
        permissionHelper = null
        mDialog?.dismiss()
        mDialog = null
    }

    fun removeContentView(viewGroup: ViewGroup?) {
        if (viewGroup == null) {
            return
        }
        // The view is removed from the given parent only when one was set. mOuterView itself is
        // cleared only in onDestroy.
        if (mOuterView != null) {
            viewGroup.removeView(mOuterView)
        }
    }

    /**
     * Runs on the ON_DESTROY event of the lifecycle registered in init, so it follows even when
     * checkPermission never ran.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        FileManagerLog.debugWithTag(TAG, "onDestroy()")
        release()
        if (lifecycle != null) {
            lifecycle!!.removeObserver(this)
        }
        lifecycle = null
        mListener = null
        mOuterView = null
    }

    /**
     * Open so subclasses may extend it; the value is read back through isWaitingForGrantResult.
     */
    open fun setWaitingForGrantResult(waitingForGrantResult: Boolean) {
        FileManagerLog.debugWithTag(TAG, "setWaitPermissionGrantResult: $waitingForGrantResult")
        this.waitingForGrantResult = waitingForGrantResult
    }

    fun isWaitingForGrantResult() = waitingForGrantResult

    fun isPermissionFlag() = permissionFlag

    fun setPermissionFlag(flag: Boolean) {
        permissionFlag = flag
    }

    interface PermissionListener {
        fun onPermissionFailed(isUserAlwaysDenied: Boolean)

        /**
         * @param isNoLongerRemind 用户是否禁止,某些操作会用到
         */
        fun onPermissionSuccess(isNoLongerRemind: Boolean? = false)
    }

    companion object PermissionControllerFactory {
        private const val TAG = "PermissionController"

        fun create(
            lifecycle: Lifecycle,
            listener: PermissionListener,
        ): PermissionController {
            // API level 30 and above gets PermissionControllerR; anything lower gets
            // PermissionControllerQ.
            return if (VersionUtils.isSdkAtLeast30()) {
                PermissionControllerR(lifecycle, listener)
            } else {
                PermissionControllerQ(lifecycle, listener)
            }
        }
    }

    interface GuildResultListener {
        fun onPermissionGuildResult(agree: Boolean, noLongerRemind: Boolean = true)
    }

    init {
        lifecycle.addObserver(this)
        this.lifecycle = lifecycle
        // The wrapper forwards to the caller's listener and then calls release, so the helper and
        // dialog are dropped after every outcome. mListener itself lasts until onDestroy.
        this.mListener = object : PermissionListener {
            override fun onPermissionFailed(isUserAlwaysDenied: Boolean) {
                listener.onPermissionFailed(isUserAlwaysDenied)
                release() // 释放资源，断开对宿主的引用
            }

            override fun onPermissionSuccess(isNoLongerRemind: Boolean?) {
                listener.onPermissionSuccess(isNoLongerRemind)
                release() // 释放资源，断开对宿主的引用
            }
        }
    }
}
