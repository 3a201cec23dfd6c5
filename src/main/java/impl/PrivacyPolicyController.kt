/*
 * Decides whether the first-run privacy prompt is needed, records that it was answered, and builds
 * the dialog, choosing one of two paths with FeatureCompat.isLargeScreenOs(). On large-screen
 * systems the state is the local_config key cta_dialog_should_show and the dialog is a statement
 * dialog with a checkbox. Elsewhere the state sits in the imported Preferences controller and the
 * dialog is an alert with a custom view and a clickable policy span. Both dialogs report their
 * outcome to the listener only from their dismiss listener, after any button handler has set the
 * captured flags.
 */
package impl

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.velvatra.common.MyApplication
import com.velvatra.common.R
import com.velvatra.common.controller.PrivacyPolicyController as BasePrivacyPolicyController
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.PermissionUtils
import com.velvatra.common.utils.PreferenceUtils
import app.compat.FeatureCompat
import app.compat.PropertyCompat
import linkspan.RunnableClickableSpan
import privacy.PrivacyPolicyController as Preferences
import dialog.AlertDialogBuilder
import dialog.StatementDialogBuilder

/**
 * 隐私政策控制器
 * 根据系统特性选择声明对话框或隐私政策对话框
 */
class PrivacyPolicyController : BasePrivacyPolicyController() {

    companion object {

        private const val TAG = "PrivacyPolicyControllerQ"

        /**
         * 本地配置文件名
         */
        private const val LOCAL_CONFIG = "local_config"

        fun shouldShowDialog(): Boolean {
            return shouldShowStatement(MyApplication.getContext())
        }

        /**
         * The platform branch here must match the ones in prepareState, saveState and
         * createPolicyDialog, because each side reads or writes only its own store.
         */
        fun shouldShowStatement(context: Context): Boolean {
            return if (FeatureCompat.isLargeScreenOs()) {
                // Without skin support the statement is always shown. A missing key reads as
                // true.
                !FeatureCompat.isSkinSupported() ||
                        PreferenceUtils.getBooleanWithContext(
                            context,
                            LOCAL_CONFIG,
                            "cta_dialog_should_show",
                            true
                        )
            } else {
                // On other systems the prompt stays needed until Preferences reports agreement.
                !Preferences.hasAgreedPrivacy(context, false)
            }
        }

        /**
         * Follows the same platform branch as the other methods, so the store consulted later has
         * been touched first; on large screens without skin support it does nothing.
         */
        fun prepareState(context: Context) {
            if (FeatureCompat.isLargeScreenOs()) {
                if (FeatureCompat.isSkinSupported()) {
                    context.getSharedPreferences(
                        LOCAL_CONFIG,
                        Context.MODE_PRIVATE
                    )
                }
            } else {
                Preferences.initPreferences(context)
            }
        }

        fun saveState() {
            LogUtils.d(TAG, "saveStatementDialogState()")
            if (FeatureCompat.isLargeScreenOs()) {
                // Writing false turns off the flag that shouldShowStatement reads, so after this
                // call a large-screen device with skin support stops showing the statement.
                PreferenceUtils.putValue(
                    LOCAL_CONFIG,
                    "cta_dialog_should_show",
                    false
                )
            } else {
                Preferences.setShouldShowPrivacyPolicyAlert()
            }
        }
    }

    /**
     * Uses the same isLargeScreenOs test as the stored state, so the dialog shown and the flag it
     * feeds belong together; both paths return a non-null dialog.
     */
    override fun createPolicyDialog(
        activity: Activity,
        listener: BasePrivacyPolicyController.PrivacyPolicyListener
    ): Dialog? {
        return if (FeatureCompat.isLargeScreenOs()) {
            createStatementDialog(activity, listener)
        } else {
            createPrivacyDialog(activity, listener)
        }
    }

    /**
     * 创建 CTA statement 对话框
     */
    private fun createStatementDialog(
        context: Activity,
        listener: BasePrivacyPolicyController.PrivacyPolicyListener
    ): Dialog {
        LogUtils.d(TAG, "createStatementDialog()")

        val title = context.getString(
            R.string.text_runtime_dialog_disc,
            context.getString(R.string.app_name),
            context.getString(R.string.text_runtime_write_external_storage)
        )

        // Captured by the button and dismiss listeners; if the dialog closes without the positive
        // button, the listener receives false and the initial true.
        var isAgree = false
        var noLongerRemind = true

        val alertDialogBuilder = StatementDialogBuilder(context).apply {
            setTitle(R.string.title_runtime_dialog_title)
            setMessage(title)
            setShowCheckBox(true)
            // The box starts checked, so a user who leaves it untouched reports true for
            // noLongerRemind.
            setCheckBoxChecked(true)
            setPositiveButtonText(R.string.btn_runtime_dialog_ok)
            setNegativeButtonText(R.string.btn_runtime_dialog_cancel)
            setOnButtonClickListener { which, isChecked ->
                when (which) {
                    -1 -> {
                        // -1 and -2 are the platform's positive and negative button ids; the
                        // positive button records agreement and copies the checkbox state.
                        isAgree = true
                        noLongerRemind = isChecked
                    }
                    -2 -> {
                        // Cancel closes the host activity, and the dismissal still reports a
                        // refusal because isAgree stays false.
                        context.finish()
                    }
                }
            }
            setStatement(R.string.text_security_alertdialog_statement, R.string.title_security_alertdialog_privacy)
            // The statement link appears only for the regions accepted by shouldShowStatementLink.
            setShowStatementLink(shouldShowStatementLink())
            setOnLinkClickListener {
                PermissionUtils.showPrivacyStatement(context)
            }
        }

        return alertDialogBuilder.create().also { dialog ->
            dialog.setCanceledOnTouchOutside(false)
            // The result is delivered here once per dismissal, whichever button or action closed
            // the dialog.
            dialog.setOnDismissListener {
                listener.onAgreeResult(isAgree, noLongerRemind)
            }
        }
    }

    /**
     * 仅 EUEX 与 JP 区域显示声明链接
     */
    private fun shouldShowStatementLink(): Boolean {
        val region = PropertyCompat.getRegion()
        LogUtils.d(TAG, "shouldShowStatementLink: region=$region")
        // The comparison ignores case, so jp or Euex also match; any other value, including an
        // empty one, gives false.
        return "EUEX".equals(region, ignoreCase = true) || "JP".equals(region, ignoreCase = true)
    }

    /**
     * 创建隐私政策对话框
     */
    private fun createPrivacyDialog(
        context: Activity,
        listener: BasePrivacyPolicyController.PrivacyPolicyListener
    ): Dialog {
        val content = context.layoutInflater.inflate(R.layout.privacy_content, null)
        val link = content.findViewById<View>(R.id.privacy_link) as TextView
        var title = context.getString(R.string.privacy_policy_declare_title)
        var policy = context.getString(R.string.privacy_policy_link)
        // In right-to-left layouts a left-to-right mark goes before the title and after the link
        // text, so their left-to-right parts keep their order.
        if (CommonUtils.isRtl()) {
            title = "\u200e$title"
            policy = "$policy\u200e"
        }
        link.text = policy
        val privacyText = content.findViewById<View>(R.id.privacy_policy_text) as TextView
        privacyText.text = buildPrivacyText(context, privacyText)
        // A transparent highlight keeps the pressed link from painting a coloured background.
        privacyText.highlightColor = context.resources.getColor(android.R.color.transparent)
        // Clicks on the link span are delivered only with this movement method.
        privacyText.movementMethod = LinkMovementMethod.getInstance()

        var isAgree = false
        val ab = AlertDialogBuilder(context)
        ab.setTitle(title)
        ab.setView(content)
        ab.setPositiveButton(R.string.privacy_policy_ok) { _, _ ->
            isAgree = true
        }
        ab.setNegativeButton(R.string.btn_runtime_dialog_cancel) { _, _ ->
            context.finish()
        }
        // With cancel disabled, neither back nor an outside touch closes the dialog by itself; the
        // key listener below handles back.
        ab.setCancelable(false)
        ab.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                // Back closes the dialog and then its activity, which reports a refusal because
                // isAgree is still false; returning false leaves the key event unconsumed.
                dialog.dismiss()
                context.finish()
            }
            false
        }
        ab.setOnDismissListener {
            // The inherited preference step runs only after agreement, before the listener is
            // told.
            if (isAgree) {
                processKdocAndTencentSwitchPreference()
            }
            listener.onAgreeResult(isAgree)
        }
        return ab.create()
    }

    /**
     * 构建隐私声明文本，并为隐私政策部分设置可点击链接
     */
    private fun buildPrivacyText(activity: Activity, view: TextView): CharSequence {
        val privacy = activity.getString(R.string.file_manager_permission_privacy)
        val content = activity.getString(
            R.string.permission_privacy_declare_content,
            activity.getString(R.string.color_runtime_internet),
            activity.getString(R.string.color_runtime_external_storage),
            privacy
        )
        // The right-to-left marks shift every index by one, which is why the span start is
        // searched for in the final text and not in content.
        val text = if (CommonUtils.isRtl()) "\u200e$content\u200e" else content
        // Example: text "Read our Privacy policy" with privacy "Privacy policy" gives start 9 and
        // end 23, covering exactly that phrase.
        val start = text.indexOf(privacy)
        val length = privacy.length
        val span = RunnableClickableSpan(activity)
        span.setOnClickAction {
            PermissionUtils.showPrivacyStatement(activity)
        }
        val builder = SpannableStringBuilder(text)
        // Exclusive bounds keep text inserted at either edge outside the clickable span.
        builder.setSpan(span, start, length + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }
}
