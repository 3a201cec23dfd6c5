// Stand-in for the COUI widget kit's statement dialog builder (not served), under the name the project's files
// import: an AppCompat alert dialog with a message, a statement whose link can be clicked, and a checkbox.
package dialog

import android.app.Dialog
import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

class StatementDialogBuilder(private val context: Context) {
    private var title: CharSequence? = null
    private var message: CharSequence? = null
    private var showCheckBox = false
    private var checkBoxChecked = false
    private var positiveText: CharSequence? = null
    private var negativeText: CharSequence? = null
    private var statementRes = 0
    private var linkRes = 0
    private var showStatementLink = true
    private var buttonListener: ((which: Int, isChecked: Boolean) -> Unit)? = null
    private var linkListener: (() -> Unit)? = null

    fun setTitle(resId: Int) = apply { title = context.getString(resId) }
    fun setMessage(text: CharSequence?) = apply { message = text }
    fun setShowCheckBox(show: Boolean) = apply { showCheckBox = show }
    fun setCheckBoxChecked(checked: Boolean) = apply { checkBoxChecked = checked }
    fun setPositiveButtonText(resId: Int) = apply { positiveText = context.getString(resId) }
    fun setNegativeButtonText(resId: Int) = apply { negativeText = context.getString(resId) }

    /** [listener] gets the button (-1 positive, -2 negative) and the checkbox state. */
    fun setOnButtonClickListener(listener: (which: Int, isChecked: Boolean) -> Unit) = apply { buttonListener = listener }

    /** The statement text (a format with one argument) and the link text put into it. */
    fun setStatement(statementResId: Int, linkResId: Int) = apply {
        statementRes = statementResId
        linkRes = linkResId
    }

    fun setShowStatementLink(show: Boolean) = apply { showStatementLink = show }
    fun setOnLinkClickListener(listener: () -> Unit) = apply { linkListener = listener }

    fun create(): Dialog {
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        message?.let { content.addView(TextView(context).apply { text = it }) }
        if (statementRes != 0 && showStatementLink) {
            val link = if (linkRes != 0) context.getString(linkRes) else ""
            val statement = SpannableString(context.getString(statementRes, link))
            val start = statement.indexOf(link)
            if (link.isNotEmpty() && start >= 0) {
                statement.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        linkListener?.invoke()
                    }
                }, start, start + link.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            content.addView(TextView(context).apply {
                text = statement
                movementMethod = LinkMovementMethod.getInstance()
            })
        }
        val checkBox = CheckBox(context).apply { isChecked = checkBoxChecked }
        if (showCheckBox) content.addView(checkBox)
        return AlertDialog.Builder(context)
            .setTitle(title)
            .setView(content)
            .setPositiveButton(positiveText) { _, which -> buttonListener?.invoke(which, checkBox.isChecked) }
            .setNegativeButton(negativeText) { _, which -> buttonListener?.invoke(which, checkBox.isChecked) }
            .create()
    }
}
