/*
 * Setters store each choice in a field and return the builder, so calls can be chained. show()
 * then reads every field at once to build the content view, the buttons and the dialog. A resource
 * field left at 0 counts as unset: no title, no button, or no check box text. Both buttons share
 * one click listener, which reports the button and the check box state at the moment of the press.
 */
package uidialog

import android.app.Activity
import android.content.DialogInterface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.coui.appcompat.clickablespan.COUIClickableSpan

/**
 * A dialog with a title, a message (optionally with an action link put into it), a check box and two
 * buttons; the check box listener hears which button was pressed (DialogInterface.BUTTON_POSITIVE /
 * BUTTON_NEGATIVE) with the check box state.
 */
class CustomDialogBuilder(private val activity: Activity) {
    private var titleRes = 0
    private var message: CharSequence? = null
    /**
     * When both messageRes and actionRes are set, show() uses them and ignores message.
     */
    private var messageRes = 0
    private var actionRes = 0
    private var centerMessage = false
    private var messageActionListener: (() -> Unit)? = null
    private var checkBoxVisible = true
    private var checkBoxChecked = false
    private var checkBoxTextRes = 0
    private var positiveTextRes = 0
    private var negativeTextRes = 0
    private var checkBoxListener: ((Int, Boolean) -> Unit)? = null
    private var cancelable = true
    /**
     * This only takes effect when cancelable is also true (see show).
     */
    private var canceledOnTouchOutside = true

    fun setTitle(resId: Int) = apply { titleRes = resId }

    fun setMessage(text: CharSequence?) = apply { message = text }

    fun setCenterMessage(center: Boolean) = apply { centerMessage = center }

    /** The message (a format with one %s) and the action text put into it as a link. */
    fun setMessageWithAction(messageRes: Int, actionRes: Int) = apply {
        this.messageRes = messageRes
        this.actionRes = actionRes
    }

    fun setMessageActionListener(listener: () -> Unit) = apply { messageActionListener = listener }

    fun setCheckBoxVisible(visible: Boolean) = apply { checkBoxVisible = visible }

    fun setCheckBoxChecked(checked: Boolean) = apply { checkBoxChecked = checked }

    fun setCheckBoxText(resId: Int) = apply { checkBoxTextRes = resId }

    fun setPositiveButtonText(resId: Int) = apply { positiveTextRes = resId }

    fun setNegativeButtonText(resId: Int) = apply { negativeTextRes = resId }

    fun setCheckBoxListener(listener: (which: Int, isChecked: Boolean) -> Unit) = apply {
        checkBoxListener = listener
    }

    fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

    fun setCanceledOnTouchOutside(cancel: Boolean) = apply { canceledOnTouchOutside = cancel }

    fun show(): AlertDialog {
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // The padding is 24dp on the sides and half that on top. At density 3 that is 72 px on the
        // sides, 36 px on top and 0 px at the bottom.
        val padding = (24 * activity.resources.displayMetrics.density).toInt()
        content.setPadding(padding, padding / 2, padding, 0)
        val messageView = TextView(activity)
        if (centerMessage) messageView.gravity = Gravity.CENTER_HORIZONTAL
        if (messageRes != 0 && actionRes != 0) {
            val action = activity.getString(actionRes)
            // The action text is formatted into the message's %s. For example, "Open %s now" with
            // "Settings" gives "Open Settings now", so the link covers indexes 5 to 13.
            val text = activity.getString(messageRes, action)
            val span = SpannableStringBuilder(text)
            // indexOf finds the first match. If the action text is missing, the message is still
            // shown, only without a link.
            val start = text.indexOf(action)
            if (start >= 0) {
                span.setSpan(object : COUIClickableSpan(activity) {
                    override fun onClick(widget: View) {
                        messageActionListener?.invoke()
                    }
                }, start, start + action.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            messageView.text = span
            // Without LinkMovementMethod, taps on the clickable span would not reach onClick.
            messageView.movementMethod = LinkMovementMethod.getInstance()
            content.addView(messageView)
        } else if (message != null) {
            messageView.text = message
            content.addView(messageView)
        }
        val checkBox = CheckBox(activity).apply {
            isChecked = checkBoxChecked
            if (checkBoxTextRes != 0) setText(checkBoxTextRes)
            visibility = if (checkBoxVisible) View.VISIBLE else View.GONE
        }
        // The check box is always added. When it is not meant to show, it is only set to GONE.
        content.addView(checkBox)
        // Cancelling the dialog with back or an outside touch calls no button, so the check box
        // listener is not told.
        val onClick = DialogInterface.OnClickListener { _, which ->
            checkBoxListener?.invoke(which, checkBox.isChecked)
        }
        val builder = AlertDialog.Builder(activity).setView(content).setCancelable(cancelable)
        if (titleRes != 0) builder.setTitle(titleRes)
        // A button whose text resource is 0 is left out, so its press is never reported.
        if (positiveTextRes != 0) builder.setPositiveButton(positiveTextRes, onClick)
        if (negativeTextRes != 0) builder.setNegativeButton(negativeTextRes, onClick)
        val dialog = builder.show()
        // This runs after show(). An outside touch closes the dialog only when both flags are
        // true.
        dialog.setCanceledOnTouchOutside(cancelable && canceledOnTouchOutside)
        return dialog
    }
}
