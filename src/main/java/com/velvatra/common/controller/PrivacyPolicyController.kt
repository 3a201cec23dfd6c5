/*
 * Runs the privacy-policy consent flow and exposes the stored agreement state. A subclass supplies
 * the dialog. createInstance picks the storage-manager implementation on SDK 30 and above and the
 * query-storage helper below it, and the static checks branch on the same boundary.
 * checkPrivacyPolicyAgreed shows the dialog only while stored agreement is missing. The dialog's
 * answer is then sent to the bound policyListeners, the listener passed in and pendingCallback,
 * before releaseDialog clears them. The agreed flag, the listener list and pendingCallback live in
 * the companion, so every instance shares them.
 */
package com.velvatra.common.controller

import android.app.Activity
import android.app.Dialog
import android.content.Context
import app.compat.FeatureCompat
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.AndroidVersion
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.PreferenceUtils
import impl.PrivacyPolicyController as QueryStoragePrivacyPolicyHelper
import privacy.PrivacyPolicyController as StorageManagerPrivacyPolicyController

abstract class PrivacyPolicyController {

    /**
     * Kept so showPolicyDialog can skip a dialog already on screen and releaseDialog can dismiss
     * it.
     */
    protected var mPrivacyDialog: Dialog? = null
    /**
     * Set only when checkPrivacyPolicyAgreed shows a dialog, and cleared by releaseDialog.
     */
    private var mCallback: PrivacyPolicyListener? = null


    /**
     * 判断是否同意当前的隐私协议
     */
    fun checkPrivacyPolicyAgreed(activity: Activity, listener: PrivacyPolicyListener) {
        // Once the shared flag is true, stored state is not read again in this process until
        // clearPrivacyAgreed resets it.
        if (!mPrivacyPolicyAgreed) {
            if (shouldShowPolicy()) {
                //只有需要隐私协议弹窗时才设置 mCallback
                mCallback = listener
                showPolicyDialog(activity)
            } else {
                // 不需要弹出协议的情况
                mPrivacyPolicyAgreed = true
            }
        }
        // Reached at once when no dialog is needed. When a dialog was just shown, the listener is
        // answered later from the dialog callback instead.
        if (mPrivacyPolicyAgreed) {
            FileManagerLog.debugWithTag(TAG, "checkPrivacyPolicyAgreed: Privacy policy has been agreed")
            // noLongerRemind takes its default of true here.
            listener.onAgreeResult(true)
            releaseDialog()
        }
    }

    /**
     * 是否应该显示协议
     */
    fun shouldShowPolicy(): Boolean {
        // Reads the stored agreement on every call and ignores the in-memory flag.
        return !isPolicyAgreed()
    }

    /**
     * 创建一个隐私协议弹窗，由子类实现
     * @return 隐私协议弹窗
     */
    abstract fun createPolicyDialog(activity: Activity, listener: PrivacyPolicyListener): Dialog?

    protected fun isActivityValid(activity: Activity?) = activity?.let { ac -> !ac.isFinishing && !ac.isDestroyed } ?: false

    fun releaseDialog() {
        FileManagerLog.debugWithTag(TAG, "onDestroy")
        // The dismiss listener is removed first so that this dismissal does not trigger it.
        // Exceptions from dismiss are swallowed.
        mPrivacyDialog?.let { dialog ->
            dialog.setOnDismissListener(null)
            try {
                dialog.dismiss()
            } catch (e: Exception) {
            }
        }
        mPrivacyDialog = null
        mCallback = null
        // This clears companion state shared by every instance, so listeners bound elsewhere are
        // dropped unanswered.
        policyListeners?.clear()
        policyListeners = null
        pendingCallback = null
    }

    /**
     * Copies the additional-functions agreement into both docs feature flags, writing the same
     * value to each.
     */
    fun processKdocAndTencentSwitchPreference() {
        val hasAgreedAdditionalFunctions = hasAgreedAdditionalFunctions()
        FileManagerLog.debugWithTag(TAG, "processKdocAndTencentSwitchPreference hasAgreedAdditionalFunctions $hasAgreedAdditionalFunctions")
        PreferenceUtils.putBoolean("k_docs_function_show", hasAgreedAdditionalFunctions)
        PreferenceUtils.putBoolean("tencent_docs_function_show", hasAgreedAdditionalFunctions)
    }


    private fun resetAgreement() {
        resetPolicyAgreement()
    }

    /**
     * An invalid activity, null included, releases everything, so waiting callbacks are dropped
     * without an answer.
     */
    fun showPolicyDialog(activity: Activity?) {
        if (!isActivityValid(activity)) {
            FileManagerLog.errorWithTag(TAG, "showPolicyDialog isActivityValid = false")
            releaseDialog()
            return
        }

        // A dialog on screen keeps the current callbacks. An existing dialog that is hidden is
        // replaced by a new one.
        mPrivacyDialog?.run {
            if (isShowing) {
                FileManagerLog.debugWithTag(TAG, "showPolicyDialog, mPrivacyDialog is showing and return")
                return
            }
        }
        // activity is non-null here, because isActivityValid returns false for null.
        mPrivacyDialog = createPolicyDialog(activity!!, object : PrivacyPolicyListener {
            override fun onAgreeResult(agree: Boolean, noLongerRemind: Boolean) {
                FileManagerLog.debugWithTag(TAG, "onAgreeResult: agree=" + agree + ", noLongerRemind=" + noLongerRemind + " mCallback = " + mCallback)
                // Only an agreement with noLongerRemind set calls resetPolicyAgreement; any other
                // answer leaves the stored state alone.
                if (agree && noLongerRemind) {
                    resetAgreement()
                }
                // This runs for every answer, declines included.
                StorageManagerPrivacyPolicyController.setRequestedAdditionalFunctions()
                // The in-memory flag follows the answer, so after a decline the next
                // checkPrivacyPolicyAgreed consults stored state again.
                mPrivacyPolicyAgreed = agree
                policyListeners?.forEach { listener ->
                    listener.onAgreeResult(agree)
                }
                // Both direct callbacks get noLongerRemind true whatever the dialog reported. The
                // bound listeners above get the default, which is also true. releaseDialog then
                // clears all three.
                mCallback?.onAgreeResult(agree, true)
                pendingCallback?.onAgreeResult(agree, true)
                releaseDialog()
            }
        })
        // createPolicyDialog may return null. Then nothing is shown, and mCallback stays set until
        // releaseDialog runs.
        if (mPrivacyDialog != null) {
            try {
                mPrivacyDialog?.show()
            } catch (e: Exception) {
                // A failed show releases the dialog and drops the callbacks without answering
                // them.
                releaseDialog()
            }
        }
    }

    /**
     * 隐私协议同意结果监听
     */
    interface PrivacyPolicyListener {
        /**
         * 默认为true
         */
        fun onAgreeResult(agree: Boolean, noLongerRemind: Boolean = true)
    }

    companion object {

        /**
         * 查询隐私协议的同意状态，见 [checkAgreedIn]
         */
        @JvmStatic
        fun isPolicyAgreed(): Boolean {
            // Uses the application context, so it can be called without an activity.
            return checkAgreedIn(MyApplication.appContext)
        }

        /** Whether the privacy policy is agreed (the same answer as [isPolicyAgreed] gives). */
        @JvmStatic
        fun isPrivacyAgreed(): Boolean = checkAgreedIn(MyApplication.appContext)

        @JvmStatic
        fun checkAgreedIn(context: Context): Boolean {
            // SDK 30 and above asks the storage-manager controller. Lower versions count the
            // policy as agreed once the statement no longer needs showing.
            return if (AndroidVersion.isSdkAtLeast30()) {
                StorageManagerPrivacyPolicyController.hasAgreedPrivacy(context)
            } else {
                !QueryStoragePrivacyPolicyHelper.shouldShowStatement(context)
            }
        }

        /**
         * 是否允许广告的功能。
         * @return <code>true</code> 允许广告，否则禁止。
         */
        @JvmStatic
        fun isAdFunctionAllowed(): Boolean {
            // This is also true on a large-screen OS, whatever the network agreement says.
            return StorageManagerPrivacyPolicyController.hasAgreedUseNet() || FeatureCompat.isLargeScreenOs()
        }

        /**
         * 是否展示过反馈或三方应用搜索介绍，或已同意附加功能
         */
        @JvmStatic
        fun hasAnyOptionalFunction(): Boolean {
            // Any one of the three flags is enough; the two preferences default to false when
            // unset.
            return PreferenceUtils.getBooleanWithDefault("feed_back_function_show", false) ||
                PreferenceUtils.getBooleanWithDefault("third_app_search_introduce_dialog_show", false) ||
                hasAgreedAdditionalFunctions()
        }

        @JvmStatic
        fun hasAgreedAdditionalFunctions(): Boolean {
            return StorageManagerPrivacyPolicyController.hasAgreedAdditionalFunctions()
        }

        /**
         * 设置反馈功能是否被展示过
         */
        fun setFeedbackFunctionShown(isShown: Boolean) {
            PreferenceUtils.putBoolean("feed_back_function_show", isShown)
        }

        /**
         * 设置 tencent docs 与 k docs 功能是否被展示过
         */
        fun setDocsFunctionShown(isShown: Boolean) {
            PreferenceUtils.putBoolean("tencent_docs_function_show", isShown)
            PreferenceUtils.putBoolean("k_docs_function_show", isShown)
        }

        /**
         * Writes the use-network agreement, which isAdFunctionAllowed reads.
         */
        fun setAdditionalAgreed(agreed: Boolean) {
            StorageManagerPrivacyPolicyController.setUseNetAgreed(agreed)
        }

        fun setAgreedState(isAgreed: Boolean) {
            // This writes the additional-functions agreement, which hasAgreedAdditionalFunctions
            // reads.
            StorageManagerPrivacyPolicyController.setAdditionalFunctionsAgreed(isAgreed)
        }

        /**
         * Clears only the in-memory flag. Stored agreement is untouched, so the next
         * checkPrivacyPolicyAgreed reads it again.
         */
        fun clearPrivacyAgreed() {
            mPrivacyPolicyAgreed = false
        }

        /**
         * 重置协议同意状态
         */
        fun resetPolicyAgreement() {
            // Uses the same SDK 30 split as checkAgreedIn, so the reset reaches the store that
            // later checks read.
            if (AndroidVersion.isSdkAtLeast30()) {
                StorageManagerPrivacyPolicyController.setShouldShowPrivacyPolicyAlert()
            } else {
                QueryStoragePrivacyPolicyHelper.saveState()
            }
        }

        /**
         * A single slot: registerCallback overwrites any earlier listener, and releaseDialog sets
         * it back to null.
         */
        var pendingCallback: PrivacyPolicyListener? = null
            get() = field
            set(value) {
                field = value
            }

        /**
         * 个性协议同意结果监听保存
         */
        var policyListeners: MutableList<PrivacyPolicyListener>? = null
            get() = field
            set(value) {
                field = value
            }

        /**
         * 注册隐私协议通知
         */
        @JvmStatic
        fun registerCallback(listener: PrivacyPolicyListener) {
            pendingCallback = listener
        }

        /**
         * 绑定隐私协议回调
         */
        @JvmStatic
        fun bindPrivacyPolicyListener(privacyPolicyListener: PrivacyPolicyListener) {
            // The list is created lazily, including after releaseDialog has nulled it. A listener
            // bound twice is notified twice.
            if (policyListeners == null) {
                policyListeners = mutableListOf()
            }
            FileManagerLog.debugWithTag(TAG, "bindPrivacyPolicyListener$privacyPolicyListener")
            policyListeners?.add(privacyPolicyListener)
        }

        /**
         * 初始化协议状态
         */
        @JvmStatic
        fun initPolicyState(context: Context) {
            // Prepares state in the same store that checkAgreedIn reads for this SDK level.
            if (AndroidVersion.isSdkAtLeast30()) {
                StorageManagerPrivacyPolicyController.initPreferences(context)
            } else {
                QueryStoragePrivacyPolicyHelper.prepareState(context)
            }
        }

        /**
         * 创建隐私协议实例
         */
        @JvmStatic
        fun createInstance(): PrivacyPolicyController {
            // Both names are import aliases for subclasses, chosen on the same SDK 30 boundary as
            // the static checks.
            return if (AndroidVersion.isSdkAtLeast30()) {
                StorageManagerPrivacyPolicyController()
            } else {
                QueryStoragePrivacyPolicyHelper()
            }
        }

        private const val TAG: String = "PrivacyPolicyController"

        // Whether the privacy policy has been agreed
        private var mPrivacyPolicyAgreed = false


    }
}
