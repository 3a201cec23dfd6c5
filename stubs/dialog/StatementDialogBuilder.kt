// Stand-in for com.coui.appcompat.dialog.COUISecurityAlertDialogBuilder (the COUI widget kit, not served),
// under the name the project's files import: a dialog with a title, a message, an optional "don't remind
// again" check box, an optional statement line with a link, and two buttons that report which was
// tapped (DialogInterface.BUTTON_POSITIVE -1, BUTTON_NEGATIVE -2) with the check box state.
package dialog

import android.content.Context
import android.content.DialogInterface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.coui.appcompat.clickablespan.COUIClickableSpan

class StatementDialogBuilder(private val context: Context) {
    private var titleRes = 0
    private var message: CharSequence? = null
    private var showCheckBox = false
    private var checkBoxChecked = false
    private var positiveTextRes = 0
    private var negativeTextRes = 0
    private var buttonClickListener: ((Int, Boolean) -> Unit)? = null
    private var statementRes = 0
    private var statementLinkRes = 0
    private var showStatementLink = false
    private var linkClickListener: (() -> Unit)? = null

    fun setTitle(resId: Int) = apply { titleRes = resId }

    fun setMessage(text: CharSequence?) = apply { message = text }

    fun setShowCheckBox(show: Boolean) = apply { showCheckBox = show }

    fun setCheckBoxChecked(checked: Boolean) = apply { checkBoxChecked = checked }

    fun setPositiveButtonText(resId: Int) = apply { positiveTextRes = resId }

    fun setNegativeButtonText(resId: Int) = apply { negativeTextRes = resId }

    fun setOnButtonClickListener(listener: (which: Int, isChecked: Boolean) -> Unit) = apply {
        buttonClickListener = listener
    }

    /** The statement line (a format with one %s) and the link text put into it. */
    fun setStatement(statementRes: Int, linkRes: Int) = apply {
        this.statementRes = statementRes
        this.statementLinkRes = linkRes
    }

    fun setShowStatementLink(show: Boolean) = apply { showStatementLink = show }

    fun setOnLinkClickListener(listener: () -> Unit) = apply { linkClickListener = listener }

    fun create(): AlertDialog {
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val padding = (24 * context.resources.displayMetrics.density).toInt()
        content.setPadding(padding, padding / 2, padding, 0)
        message?.let { content.addView(TextView(context).apply { text = it }) }
        val checkBox = CheckBox(context).apply {
            isChecked = checkBoxChecked
            visibility = if (showCheckBox) View.VISIBLE else View.GONE
        }
        content.addView(checkBox)
        if (showStatementLink && statementRes != 0 && statementLinkRes != 0) {
            val link = context.getString(statementLinkRes)
            val statement = context.getString(statementRes, link)
            val text = SpannableStringBuilder(statement)
            val start = statement.indexOf(link)
            if (start >= 0) {
                text.setSpan(object : COUIClickableSpan(context) {
                    override fun onClick(widget: View) {
                        linkClickListener?.invoke()
                    }
                }, start, start + link.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            content.addView(TextView(context).apply {
                this.text = text
                movementMethod = LinkMovementMethod.getInstance()
            })
        }
        val onClick = DialogInterface.OnClickListener { _, which ->
            buttonClickListener?.invoke(which, checkBox.isChecked)
        }
        val builder = AlertDialog.Builder(context).setView(content)
        if (titleRes != 0) builder.setTitle(titleRes)
        if (positiveTextRes != 0) builder.setPositiveButton(positiveTextRes, onClick)
        if (negativeTextRes != 0) builder.setNegativeButton(negativeTextRes, onClick)
        return builder.create()
    }
}
