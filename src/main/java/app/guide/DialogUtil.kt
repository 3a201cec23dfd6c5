/*
 * Gates a caller's action behind the additional-functions agreement held by
 * PrivacyPolicyController: showAgreementDialog either runs the block at once or builds a dialog
 * whose buttons route to onDisagreeClick or onAgreeClick. Once onAgreeClick records agreement,
 * later calls skip the dialog.
 */
package app.guide

import android.content.DialogInterface
import androidx.fragment.app.FragmentActivity
import com.velvatra.common.controller.PrivacyPolicyController
import com.velvatra.common.utils.FileManagerLog
import dialog.AlertDialogBuilder

object DialogUtil {
    private const val TAG = "DialogUtil"


    /**
     * Does nothing when activity is null. When hasAgreedAdditionalFunctions() returns true, block runs at
     * once. Otherwise a non-cancelable dialog asks first, and block runs only on agree.
     */
    @JvmStatic
    fun showAgreementDialog(
        activity: FragmentActivity?,
        subTitleId: Int,
        block: () -> Unit,
    ) {
        activity?.let {
            if (PrivacyPolicyController.hasAgreedAdditionalFunctions()) {
                FileManagerLog.debugWithTag(TAG, "hasAgreeAdditionalFunctions")
                block.invoke()
            } else {
                FileManagerLog.debugWithTag(TAG, "showPermissionDialog")
                val builder = AlertDialogBuilder(it)
                builder.setTitle(com.velvatra.common.StringRes.use_net_tips_title)
                builder.setSubTitle(subTitleId)
                // With cancel turned off, the answer can come only through one of the two buttons.
                builder.setCancelable(false)
                builder.setNegativeButton(com.velvatra.common.StringRes.disagree) { dialog, which ->
                    onDisagreeClick(dialog, which)
                }

                builder.setPositiveButton(com.velvatra.common.StringRes.agree) { dialog, which ->
                    onAgreeClick(block, dialog, which)
                }
                // show() returns before the user answers, so the block runs later from the button
                // callback, not from this call.
                builder.create().show()
            }
        }
    }


    /**
     * Disagreeing records nothing, so the next call shows the dialog again.
     */
    private fun onDisagreeClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun onAgreeClick(block: () -> Unit, dialog: DialogInterface, which: Int) {
        // The block runs before agreement is saved; if it throws, setAgreedState is not reached
        // and the next call asks again.
        block.invoke()
        PrivacyPolicyController.setAgreedState(true)
    }


}
