// Stand-in for com.coui.appcompat.dialog.COUIRotatingDialogBuilder (the COUI widget kit, not served), under
// the name the project's files import: a dialog builder whose dialog shows the title over a spinning
// progress indicator.
package dialog

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog

open class ProgressDialogCompat @JvmOverloads constructor(context: Context, title: CharSequence? = null) :
    AlertDialog.Builder(context) {

    init {
        if (title != null) {
            setTitle(title)
        }
    }

    override fun create(): AlertDialog {
        val progress = ProgressBar(context).apply { isIndeterminate = true }
        val frame = FrameLayout(context)
        val padding = (24 * context.resources.displayMetrics.density).toInt()
        frame.setPadding(padding, padding, padding, padding)
        frame.addView(
            progress,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER
            )
        )
        setView(frame)
        return super.create()
    }
}
