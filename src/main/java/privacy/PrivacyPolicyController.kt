/*
 * Shows the first-run privacy statement for an activity and keeps the user's answers as boolean
 * flags in one preference file, which the companion methods read and write. createPolicyDialog
 * picks a full-page dialog or a legacy flow from FeatureCompat.isLargeScreenOs(). In the legacy
 * flow the policy dialog, the basic-function dialog and the restricted dialog hand control to each
 * other through the controller's dialog fields. The policy dialog must be built first so the
 * others can return to it; the other two are built on first use and then reused. A flow ends
 * either in listener.onAgreeResult or in finishing the activity.
 */
package privacy

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import app.compat.FeatureCompat
import app.helper.DisplayUtils
import app.ui.theme.DarkModeUtils
import com.coui.appcompat.statement.COUIUserStatementDialog
import com.velvatra.common.ColorRes
import com.velvatra.common.DrawableResIds
import com.velvatra.common.StringRes
import com.velvatra.common.back.PredictiveBackUtils.registerDialogBack
import com.velvatra.common.controller.PrivacyPolicyController as BasePrivacyPolicyController
import com.velvatra.common.controller.PrivacyPolicyController.PrivacyPolicyListener
import com.velvatra.common.utils.Log
import com.velvatra.common.utils.PermissionUtils
import com.velvatra.common.utils.PreferenceUtils
import com.velvatra.common.utils.ResourceUtils
import com.coui.appcompat.clickablespan.COUIClickableSpan
import statement.ContentSpanUtils
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * The nested span and listener classes get a controller reference and read its private dialog
 * fields and private builders directly. Kotlin allows this because they are nested in this class,
 * so each instance owns its own set of legacy-flow dialogs.
 */
class PrivacyPolicyController : BasePrivacyPolicyController() {

    companion object {

        private const val TAG = "PrivacyPolicyControllerR"
        /**
         * Every key below lives in this single private preference file. Each companion accessor
         * passes this file name to PreferenceUtils.
         */
        private const val PRIVACY_PREFERENCE_NAME = "privacy_policy_alert"
        private const val KEY_SHOULD_SHOW_PRIVACY = "privacy_policy_alert_should_show"
        private const val KEY_REQUEST_ADDITIONAL_FUNCTIONS = "request_additional_functions"
        private const val KEY_AGREE_ADDITIONAL_FUNCTIONS = "agree_additional_functions"
        private const val KEY_AGREE_USE_NET = "agree_use_net"

        /**
         * Reads false until setAdditionalFunctionsAgreed() writes a value.
         */
        fun hasAgreedAdditionalFunctions(): Boolean {
            return PreferenceUtils.getBoolean(PRIVACY_PREFERENCE_NAME, KEY_AGREE_ADDITIONAL_FUNCTIONS, false)
        }

        /**
         * Returns true only when the should-show flag reads false and result is true. With
         * determine = false, result is true, so only the should-show flag decides. Before anything
         * is written, the defaults come from isLargeScreenOs(). When it returns true, shouldShow
         * defaults to false and the requested flag defaults to true, so this returns true. When it
         * returns false, shouldShow defaults to true, so this returns false until
         * setShouldShowPrivacyPolicyAlert() stores false.
         */
        fun hasAgreedPrivacy(context: Context, determine: Boolean = true): Boolean {
            val result = if (determine) {
                hasRequestedAdditionalFunctions()
            } else {
                true
            }
            Log.d(TAG, "hasAgreePrivacy -> determine = $determine ; result = $result")
            // This is the only read that goes through the context-taking variant. Its default is
            // the opposite of the default in hasRequestedAdditionalFunctions().
            val shouldShow = PreferenceUtils.getBooleanWithContext(
                context,
                PRIVACY_PREFERENCE_NAME,
                KEY_SHOULD_SHOW_PRIVACY,
                FeatureCompat.isLargeScreenOs().not()
            )
            return shouldShow.not() && result
        }

        /**
         * Reads false until setUseNetAgreed() writes a value.
         */
        fun hasAgreedUseNet(): Boolean {
            return PreferenceUtils.getBoolean(PRIVACY_PREFERENCE_NAME, KEY_AGREE_USE_NET, false)
        }

        /**
         * The default equals isLargeScreenOs(), so on that branch the flag reads true before any
         * call to setRequestedAdditionalFunctions().
         */
        fun hasRequestedAdditionalFunctions(): Boolean {
            Log.d(TAG, "hasRequestAdditionalFunctions")
            return PreferenceUtils.getBoolean(
                PRIVACY_PREFERENCE_NAME,
                KEY_REQUEST_ADDITIONAL_FUNCTIONS,
                FeatureCompat.isLargeScreenOs()
            )
        }

        /**
         * The returned preferences object is discarded. The call only makes the platform open, or
         * create, the named private file before the PreferenceUtils accessors use it.
         */
        fun initPreferences(context: Context) {
            context.getSharedPreferences(PRIVACY_PREFERENCE_NAME, Context.MODE_PRIVATE)
        }

        fun setAdditionalFunctionsAgreed(agreed: Boolean) {
            PreferenceUtils.putBoolean(PRIVACY_PREFERENCE_NAME, KEY_AGREE_ADDITIONAL_FUNCTIONS, agreed)
        }

        fun setUseNetAgreed(agreed: Boolean) {
            PreferenceUtils.putBoolean(PRIVACY_PREFERENCE_NAME, KEY_AGREE_USE_NET, agreed)
        }

        /**
         * With no argument it stores false, which is the value hasAgreedPrivacy() needs in order
         * to return true.
         */
        fun setShouldShowPrivacyPolicyAlert(shouldShow: Boolean = false) {
            PreferenceUtils.putBoolean(PRIVACY_PREFERENCE_NAME, KEY_SHOULD_SHOW_PRIVACY, shouldShow)
        }

        /**
         * With no argument it stores true, which is what hasAgreedPrivacy(determine = true)
         * checks.
         */
        fun setRequestedAdditionalFunctions(requestAdditionalFunctions: Boolean = true) {
            Log.d(TAG, "saveRequestAdditionalFunctions -> hadRequest = $requestAdditionalFunctions")
            PreferenceUtils.putBoolean(
                PRIVACY_PREFERENCE_NAME,
                KEY_REQUEST_ADDITIONAL_FUNCTIONS,
                requestAdditionalFunctions
            )
        }
    }

    /**
     * Set only by createPolicyDialogLegacy(). The basic-function and restricted dialogs reopen the
     * policy through this field, so on the full-page branch it stays null and those show() calls
     * do nothing.
     */
    private var mPolicyDialog: Dialog? = null

    /**
     * Built by BasicFunctionSpan on its first click and reused afterwards, so it stays bound to
     * the activity and listener of that first click.
     */
    private var mBasicFunctionDialog: COUIUserStatementDialog? = null

    /**
     * Built by PolicyDialogListener.onExitButtonClick() on its first use and reused afterwards,
     * with the activity and listener given at that time.
     */
    private var mRestrictedDialog: COUIUserStatementDialog? = null

    /**
     * On the full-page branch the outcome is reported once, from the dismiss listener, for every
     * kind of close. The legacy branch reports it from the button listeners of its three dialogs.
     */
    override fun createPolicyDialog(
        activity: Activity,
        listener: PrivacyPolicyListener
    ): Dialog {
        Log.d(TAG, "createPolicyDialog")
        return if (FeatureCompat.isLargeScreenOs().not()) {
            createPolicyDialogLegacy(activity, listener)
        } else {
            // Back presses on this dialog run the default dialog handling first and then finish
            // the host activity.
            val dialog = FullPageStatementDialog(activity)
            // Shared with FullPageStatementListener and read when the dialog is dismissed. It
            // stays false unless onBottomButtonClick() ran, so every other dismissal reports a close without
            // agreement.
            val shouldCallFinish = Ref.BooleanRef()

            dialog.setCanceledOnTouchOutside(false)
            dialog.hideDragView()
            dialog.window?.decorView?.setBackgroundColor(Color.WHITE)

            dialog.setLogoDrawable(
                ContextCompat.getDrawable(
                    activity,
                    DrawableResIds.ic_launcher_filemanager
                )
            )
            dialog.setTitleText(StringRes.full_page_statement_statement_title)
            addExpStatementContent(dialog, activity)
            dialog.setBottomButtonText(activity.getString(StringRes.color_runtime_dialog_ok_r))
            dialog.setExitButtonText(activity.getString(StringRes.btn_runtime_dialog_cancel))
            // Only onBottomButtonClick() sets the shared flag to true, and it dismisses the dialog
            // afterwards, so the dismiss listener below already reads true by then.
            dialog.setOnButtonClickListener(FullPageStatementListener(activity, dialog, shouldCallFinish))
            dialog.setOnDismissListener {
                Log.d(TAG, "OnDismissListener")
                listener.onAgreeResult(shouldCallFinish.element)
            }
            // The listener acts only on the release of back and returns true, so the dialog's own
            // key handling does not also act on it. The press and all other keys return false and
            // pass through.
            dialog.setOnKeyListener { _, keyCode, event ->
                Log.d(TAG, "onKey keyCode:$keyCode event:$event")
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    dialog.onBackPressed()
                    true
                } else {
                    false
                }
            }
            registerDialogBack(dialog)
            // false keeps the decor's existing layout flags and only adjusts the bar styling.
            applyStatusBarStyle(activity, dialog, false)
            return dialog
        }
    }

    private fun createPolicyDialogLegacy(
        activity: Activity,
        listener: PrivacyPolicyListener
    ): Dialog {
        Log.d(TAG, "createPolicyDialog2")
        // Written and read only inside PolicyDialogListener. The dismiss listener of this dialog
        // never looks at it.
        val shouldCallFinish = Ref.BooleanRef()

        val dialog = PolicyDialog(activity)
        dialog.setCanceledOnTouchOutside(false)
        dialog.hideDragView()
        dialog.setLogoDrawable(
            ContextCompat.getDrawable(
                activity,
                DrawableResIds.ic_launcher_filemanager
            )
        )
        dialog.setAppName(activity.getString(StringRes.app_name))
        dialog.setTitleText(StringRes.welcome)
        // The statement gets the clickable basic-function phrase. The protocol text set next gets
        // the policy link.
        addUserStatementContent(dialog, activity, listener)
        addPrivacyPolicyLinkSpan(dialog, activity)
        dialog.setBottomButtonText(activity.getString(StringRes.color_runtime_dialog_ok_r))
        dialog.setExitButtonText(activity.getString(StringRes.dont_agree))
        // The listener gets this controller so its exit button can build and show the restricted
        // dialog.
        dialog.setOnButtonClickListener(PolicyDialogListener(dialog, this, activity, listener, shouldCallFinish))
        // A cancel ends the flow by finishing the activity, without calling onAgreeResult.
        dialog.setOnCancelListener {
            activity.finish()
        }
        // Only logs. This dialog is also dismissed when BasicFunctionSpan or
        // PolicyDialogListener.onExitButtonClick() hand over to another dialog, so the close is reported from
        // PolicyDialogListener.onBottomButtonClick() instead.
        dialog.setOnDismissListener {
            Log.d(TAG, "createPolicyDialog2 OnDismissListener")
        }
        dialog.setOnKeyListener { _, keyCode, event ->
            Log.d(TAG, "onKey keyCode:$keyCode event:$event")
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                dialog.onBackPressed()
                true
            } else {
                false
            }
        }
        registerDialogBack(dialog)
        applyStatusBarStyle(activity, dialog, false)
        // Stored so the basic-function and restricted dialogs, and their listeners, can show this
        // dialog again after dismissing it.
        mPolicyDialog = dialog
        return dialog
    }

    /**
     * Reads the decor's system UI flags and rewrites them only when the ROM code passes the check
     * below. In dark mode, both the light-status and the light-navigation flags are cleared.
     * Otherwise only the light-status flag is set. Example in light mode: flags 0x0 become 0x2000
     * (SYSTEM_UI_FLAG_LIGHT_STATUS_BAR). In dark mode: flags 0x2010 become 0x0.
     */
    private fun applyStatusBarStyle(context: Context, dialog: Dialog, isFullScreen: Boolean) {
        val systemUiVis: Int?
        var newSystemUiVis: Int?
        val curSystemUiVis: Int?

        if (dialog.window == null) {
            // Without a window there is no decor to style, so nothing is changed.
            return
        }

        /**
         * Let the content be laid out behind the status bar
         */
        if (isFullScreen) {
            // Assigning replaces every existing flag rather than adding one. Both callers here
            // pass false, so this never runs from them.
            dialog.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        // Null only when the window or its decor view is missing. Each later step carries that
        // null through and skips the write.
        systemUiVis = dialog.window?.decorView?.systemUiVisibility

        /**
         * Let the window draw the system bar backgrounds
         */
        val romVersionCode = DisplayUtils.getRomVersionCode()
        // Codes from 1 to 5 leave the window untouched. Codes of 6 or more, or exactly 0, get the
        // background flag and the icon styling.
        if (romVersionCode >= 6 || romVersionCode == 0) {
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            if (DarkModeUtils.isDarkMode(dialog.context)) {
                newSystemUiVis = systemUiVis?.let {
                    it and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                }
                curSystemUiVis = newSystemUiVis?.and(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv())
            } else {
                newSystemUiVis = systemUiVis?.let {
                    it or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
                // In light mode the navigation-bar flag is kept as it was. Only the status-bar
                // flag is forced on.
                curSystemUiVis = newSystemUiVis
            }

            curSystemUiVis?.let {
                dialog.window?.decorView?.systemUiVisibility = it
            }
        }
    }

    /**
     * Formats the statement from the app name and the basic-function phrase, then finds the first
     * occurrence of that phrase. Example: if the phrase starts at index 20, characters 20 up to 20
     * plus its length become clickable, 0 to 19 turn grey, and the rest keeps the default colour.
     */
    private fun addUserStatementContent(
        dialog: COUIUserStatementDialog,
        activity: Activity,
        listener: PrivacyPolicyListener
    ) {
        val basicFunctionStr = activity.getString(StringRes.basic_function)
        val appNameStr = activity.getString(StringRes.app_name)
        val content =
            activity.getString(StringRes.user_statement_content_new, appNameStr, basicFunctionStr)
        val builder = SpannableStringBuilder(content)
        val indexBasicFunction = content.indexOf(basicFunctionStr)

        // A missing phrase (-1) or one at the very start (0) adds no span at all, so the statement
        // shows as plain text with no way to open the basic-function dialog.
        if (indexBasicFunction > 0) {
            builder.setSpan(
                BasicFunctionSpan(activity, this, listener),
                indexBasicFunction,
                indexBasicFunction + basicFunctionStr.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            builder.setSpan(
                ForegroundColorSpan(activity.getColor(ColorRes.text_color_black_alpha_60)),
                0,
                indexBasicFunction,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }

        dialog.setStatement(builder)
    }

    /**
     * Builds the protocol line under the statement. When isLargeScreenOs() is true it gets an
     * external-policy link with a grey prefix. Otherwise it gets a personal-information link and
     * no colour span. Its only caller runs after isLargeScreenOs() has returned false.
     */
    private fun addPrivacyPolicyLinkSpan(dialog: COUIUserStatementDialog, activity: Activity) {
        Log.d(TAG, "addPrivacyPolicyLinkSpan")
        val appendContent = if (FeatureCompat.isLargeScreenOs()) {
            val policyStr = activity.resources.getString(
                StringRes.privacy_policy_declare_submit_more
            )
            // The default locale is passed so the format placeholder follows the device's locale
            // rules.
            val content = String.format(
                Locale.getDefault(),
                activity.resources.getString(
                    StringRes.privacy_policy_declare_content_r_external
                ),
                policyStr
            )
            val ssContent = SpannableStringBuilder(content)
            val indexOfPolicy = content.indexOf(policyStr)
            // As in addUserStatementContent(), an index of 0 or -1 leaves the text without a link.
            if (indexOfPolicy > 0) {
                ssContent.setSpan(
                    ExternalPolicyLinkSpan(activity),
                    indexOfPolicy,
                    indexOfPolicy + policyStr.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                ssContent.setSpan(
                    ForegroundColorSpan(activity.getColor(ColorRes.text_color_black_alpha_60)),
                    0,
                    indexOfPolicy,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            ssContent
        } else {
            val policyStr = activity.resources.getString(
                StringRes.personal_information_protection_policy
            )
            val content = String.format(
                Locale.getDefault(),
                activity.resources.getString(
                    StringRes.check_for_details
                ),
                policyStr
            )
            val ssContent = SpannableStringBuilder(content)
            val indexOfPolicy = content.indexOf(policyStr)
            // Unlike the other branch, the text before the link keeps its default colour.
            if (indexOfPolicy > 0) {
                ssContent.setSpan(
                    PersonalInfoLinkSpan(activity, this),
                    indexOfPolicy,
                    indexOfPolicy + policyStr.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }

            ssContent
        }

        dialog.setProtocolText(appendContent)
    }

    /**
     * Used by the full-page dialog. It builds the same text as the external branch of
     * addPrivacyPolicyLinkSpan(), but with PolicyLinkSpan, and sets it as the statement instead of
     * the protocol line.
     */
    private fun addExpStatementContent(dialog: COUIUserStatementDialog, activity: Activity) {
        Log.d(TAG, "addExpStatementContent")
        val policyStr =
            activity.resources.getString(StringRes.privacy_policy_declare_submit_more)
        val content =
            String.format(
                Locale.getDefault(),
                activity.resources.getString(
                    StringRes.privacy_policy_declare_content_r_external
                ),
                policyStr
            )
        val ssContent = SpannableStringBuilder(content)
        val indexOfPolicy = content.indexOf(policyStr)
        // If the phrase is missing or starts the string, the statement has no link and no grey
        // prefix.
        if (indexOfPolicy > 0) {
            ssContent.setSpan(
                PolicyLinkSpan(activity),
                indexOfPolicy,
                indexOfPolicy + policyStr.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            ssContent.setSpan(
                ForegroundColorSpan(activity.getColor(ColorRes.text_color_black_alpha_60)),
                0,
                indexOfPolicy,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        dialog.setStatement(ssContent)
    }

    /**
     * Builds the dialog reached from the basic-function phrase. Its protocol line has one phrase
     * and one click action, listed in the same order, and the action opens the
     * personal-information screen. Cancel, back and the exit button all return to the policy
     * dialog.
     */
    private fun buildBasicFunctionDialog(activity: Activity, listener: PrivacyPolicyListener) {
        val appendContentSpans = arrayListOf(
            ResourceUtils.getString2(StringRes.personal_information_protection_policy)
        )
        val actions = arrayListOf<ContentSpanUtils.SpanClickAction>(
            object : ContentSpanUtils.SpanClickAction() {
                override fun onClick() {
                    openPersonalInformation(activity)
                }
            }
        )

        mBasicFunctionDialog = COUIUserStatementDialog(activity).apply {
            setIsShowInMaxHeight(false)
            setTitleText(
                ResourceUtils.getString2(StringRes.basic_function_title)
            )
            setBottomButtonText(
                ResourceUtils.getString2(StringRes.basic_function_ok)
            )
            setExitButtonText(
                ResourceUtils.getString2(StringRes.basic_function_cancel)
            )
            setStatement(
                ResourceUtils.getString2(StringRes.user_statement_basic_content)
            )
            setProtocolText(
                ContentSpanUtils.buildContentSpans(
                    activity,
                    ResourceUtils.getFormattedString(
                        StringRes.check_for_details,
                        ResourceUtils.getString2(StringRes.personal_information_protection_policy)
                    ),
                    appendContentSpans, actions
                )
            )
            // this@PrivacyPolicyController is needed because, inside apply, this refers to the new
            // dialog.
            setOnButtonClickListener(BasicFunctionListener(listener, this@PrivacyPolicyController))
            // A cancel returns to the policy dialog instead of ending the flow.
            setOnCancelListener {
                mPolicyDialog?.show()
            }
            setOnKeyListener { _, keyCode, event ->
                Log.d(TAG, "onKey keyCode:$keyCode event:$event")
                // A back release is consumed and passed to the exit click of the button listener. If it
                // is null, the release is still consumed and nothing else happens.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    getOnButtonClickListener()?.onExitButtonClick()
                    true
                } else {
                    false
                }
            }
            registerDialogBack(this)
        }
        // These calls run after apply has assigned the field, so the safe calls act on the dialog
        // just built.
        mBasicFunctionDialog?.hideDragView()
        mBasicFunctionDialog?.window?.decorView?.setBackgroundColor(Color.WHITE)
    }

    /**
     * Builds the dialog shown when the policy is declined. Its exit button finishes the activity,
     * its bottom button reports agreement, and a cancel returns to the policy dialog.
     */
    private fun buildRestrictedDialog(activity: Activity, listener: PrivacyPolicyListener) {
        Log.d(TAG, "initRestrictedDialog")
        val appendContentSpans = arrayListOf(
            ResourceUtils.getString2(StringRes.personal_information_protection_policy)
        )
        val actions = arrayListOf<ContentSpanUtils.SpanClickAction>(
            object : ContentSpanUtils.SpanClickAction() {
                override fun onClick() {
                    openPersonalInformation(activity)
                }
            }
        )

        mRestrictedDialog = COUIUserStatementDialog(activity).apply {
            setIsShowInMaxHeight(false)
            setTitleText(
                ResourceUtils.getString2(StringRes.basic_function_continue_title)
            )
            setBottomButtonText(
                ResourceUtils.getString2(StringRes.basic_function_ok)
            )
            setExitButtonText(
                ResourceUtils.getString2(StringRes.btn_runtime_dialog_cancel)
            )
            setStatement(
                ResourceUtils.getString2(StringRes.user_statement_limit_content)
            )
            setProtocolText(
                ContentSpanUtils.buildContentSpans(
                    activity,
                    ResourceUtils.getFormattedString(
                        StringRes.check_for_details,
                        ResourceUtils.getString2(StringRes.personal_information_protection_policy)
                    ),
                    appendContentSpans, actions
                )
            )
            setOnButtonClickListener(RestrictedDialogListener(listener, this@PrivacyPolicyController, activity))
            // This cancel reopens the policy dialog, while the back release below goes to the exit
            // click, which finishes the activity.
            setOnCancelListener {
                Log.w(TAG, "onCancel")
                mPolicyDialog?.show()
            }
            setOnKeyListener { _, keyCode, event ->
                Log.d(TAG, "onKey keyCode:$keyCode event:$event")
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    // Back here goes to RestrictedDialogListener.onExitButtonClick(), so a back
                    // release ends the flow by finishing the activity.
                    getOnButtonClickListener()?.onExitButtonClick()
                    true
                } else {
                    false
                }
            }

            registerDialogBack(this)
        }
        mRestrictedDialog?.hideDragView()
        mRestrictedDialog?.window?.decorView?.setBackgroundColor(Color.WHITE)
    }

    /**
     * The package is set to this app, so only this app's own component can handle the action. If
     * none is found, startActivity throws, and the error is only logged.
     */
    private fun openPersonalInformation(context: Context) {
        val intent = Intent("oplus.filemanager.action.personal.user.information")
        intent.setPackage(context.packageName)
        runCatching {
            context.startActivity(intent)
        }.onFailure {
            Log.e(TAG, "startPrivacyPolicy -> error cause ${it.message}")
        }
    }

    /**
     * super.onBackPressed() runs the dialog's default back handling, and the cancel listener set
     * in createPolicyDialogLegacy() also finishes the activity. The activity is then finished here
     * as well.
     */
    class PolicyDialog(
        private val activity: Activity
    ) : COUIUserStatementDialog(activity) {
        override fun onBackPressed() {
            super.onBackPressed()
            Log.d(TAG, "onBackPressed")
            activity.finish()
        }
    }

    /**
     * The default back handling closes the dialog, and the dismiss listener then reports false,
     * because only the bottom button sets the shared flag.
     */
    class FullPageStatementDialog(
        private val activity: Activity
    ) : COUIUserStatementDialog(activity) {
        override fun onBackPressed() {
            super.onBackPressed()
            Log.d(TAG, "onBackPressed")
            activity.finish()
        }
    }

    class PolicyLinkSpan(
        private val activity: Activity
    ) : COUIClickableSpan(activity) {

        /**
         * For protocol dialog
         */
        override fun onClick(widget: View) {
            // After the statement is opened, the widget's focus, pressed and selected states are
            // reset so the tapped text does not stay in a pressed look.
            PermissionUtils.showPrivacyStatement(activity)
            widget.clearFocus()
            widget.isPressed = false
            widget.isSelected = false
        }
    }

    /**
     * Behaves exactly like PolicyLinkSpan. It is attached by addPrivacyPolicyLinkSpan() when
     * isLargeScreenOs() is true.
     */
    class ExternalPolicyLinkSpan(
        private val activity: Activity
    ) : COUIClickableSpan(activity) {

        /**
         * For protocol dialog
         */
        override fun onClick(widget: View) {
            PermissionUtils.showPrivacyStatement(activity)
            widget.clearFocus()
            widget.isPressed = false
            widget.isSelected = false
        }
    }

    /**
     * Personal info span
     */
    class PersonalInfoLinkSpan(
        private val activity: Activity,
        private val controller: PrivacyPolicyController
    ) : COUIClickableSpan(activity) {
        override fun onClick(widget: View) {
            // Calls the controller's private openPersonalInformation(), which only logs a failure
            // to start the screen.
            controller.openPersonalInformation(activity)
            widget.clearFocus()
            widget.isPressed = false
            widget.isSelected = false
        }
    }

    /**
     * Basic span
     */
    class BasicFunctionSpan(
        private val activity: Activity,
        private val controller: PrivacyPolicyController,
        private val listener: PrivacyPolicyListener
    ) : COUIClickableSpan(activity) {
        /**
         * The basic-function dialog is built on the first click and reused after that. The policy
         * dialog is dismissed before it is shown; its dismiss listener only logs, so no result is
         * reported at this point.
         */
        override fun onClick(widget: View) {
            if (null == controller.mBasicFunctionDialog) {
                controller.buildBasicFunctionDialog(activity, listener)
            }
            controller.mPolicyDialog?.dismiss()
            controller.mBasicFunctionDialog?.show()

            widget.clearFocus()
            widget.isPressed = false
            widget.isSelected = false
        }
    }

    /**
     * Policy dialog button click
     */
    class PolicyDialogListener(
        private val dialog: PolicyDialog,
        private val controller: PrivacyPolicyController,
        private val activity: Activity,
        private val listener: PrivacyPolicyListener,
        private val shouldCallFinish: Ref.BooleanRef
    ) : COUIUserStatementDialog.OnButtonClickListener {
        /**
         * The policy dialog is dismissed first, then the restricted dialog is built if needed and
         * shown. Its buttons decide what happens next.
         */
        override fun onExitButtonClick() {
            Log.d(TAG, "onExitButtonClick")
            dialog.dismiss()
            if (null == controller.mRestrictedDialog) {
                controller.buildRestrictedDialog(activity, listener)
            }
            controller.mRestrictedDialog?.show()
        }

        /**
         * Unlike the full-page onBottomButtonClick(), this also marks the docs and feedback functions as shown.
         */
        override fun onBottomButtonClick() {
            Log.d(TAG, "createPolicyDialog2, onBottomButtonClick")
            // Set before the listener call, so onAgreeResult always receives true on this path.
            shouldCallFinish.element = true
            // The companion's preference flag and the base controller's flag are both set, so
            // later reads through either one see the agreement.
            setAdditionalFunctionsAgreed(true)
            BasePrivacyPolicyController.setAdditionalAgreed(true)
            BasePrivacyPolicyController.setDocsFunctionShown(true)
            BasePrivacyPolicyController.setFeedbackFunctionShown(true)
            dialog.dismiss()

            listener.onAgreeResult(shouldCallFinish.element)
        }
    }

    /**
     * Basic function dialog button click
     */
    class BasicFunctionListener(
        private val listener: PrivacyPolicyListener,
        private val controller: PrivacyPolicyController
    ) : COUIUserStatementDialog.OnButtonClickListener {
        /**
         * Returns to the policy dialog. The host activity stays open and no result is reported.
         */
        override fun onExitButtonClick() {
            Log.w(TAG, "basicFuncDialog -> onExitButtonClick")
            controller.mBasicFunctionDialog?.dismiss()
            controller.mPolicyDialog?.show()
        }

        /**
         * Reports the close with true but writes none of the agreement flags that
         * PolicyDialogListener.onBottomButtonClick() writes.
         */
        override fun onBottomButtonClick() {
            Log.w(TAG, "basicFuncDialog -> onBottomButtonClick")
            listener.onAgreeResult(true)
            controller.mBasicFunctionDialog?.dismiss()
        }
    }

    /**
     * Restricted dialog button click
     */
    class RestrictedDialogListener(
        private val listener: PrivacyPolicyListener,
        private val controller: PrivacyPolicyController,
        private val activity: Activity
    ) : COUIUserStatementDialog.OnButtonClickListener {
        /**
         * The activity's decor view is hidden first, then the dialog is dismissed, then the
         * activity is finished. onAgreeResult is never called on this path.
         */
        override fun onExitButtonClick() {
            Log.w(TAG, "restrictedDialog -> onExitButtonClick")
            activity.window.decorView.visibility = View.INVISIBLE
            controller.mRestrictedDialog?.dismiss()
            activity.finish()
        }

        /**
         * Reports agreement, like BasicFunctionListener.onBottomButtonClick(), without writing any
         * preference or base-class flag.
         */
        override fun onBottomButtonClick() {
            Log.w(TAG, "restrictedDialog -> onBottomButtonClick")
            listener.onAgreeResult(true)
            controller.mRestrictedDialog?.dismiss()
        }
    }

    /**
     * Full page statement dialog button click
     */
    class FullPageStatementListener(
        private val activity: Activity,
        private val dialog: FullPageStatementDialog,
        private val shouldCallFinish: Ref.BooleanRef
    ) : COUIUserStatementDialog.OnButtonClickListener {
        override fun onExitButtonClick() {
            Log.d(TAG, "onExitButtonClick")
            // Hidden before dismissing, as in RestrictedDialogListener.onExitButtonClick(). shouldCallFinish is
            // still false here, so the dismiss listener reports a close without agreement.
            activity.window.decorView.visibility = View.INVISIBLE
            dialog.dismiss()
            activity.finish()
        }

        /**
         * Does not call the listener itself. The dismiss listener set in createPolicyDialog()
         * reports the result, so the flag has to be set before dismiss() runs, or the close would
         * be reported as false.
         */
        override fun onBottomButtonClick() {
            Log.d(TAG, "onBottomButtonClick")
            shouldCallFinish.element = true
            // Writes the companion and base agreement flags, but not the docs or feedback flags
            // that the legacy bottom button also sets.
            setAdditionalFunctionsAgreed(true)
            BasePrivacyPolicyController.setAdditionalAgreed(true)
            dialog.dismiss()
        }
    }
}
