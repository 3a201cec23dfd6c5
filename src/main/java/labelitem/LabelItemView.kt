package labelitem

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.oplus.filemanager.filelabel.ui.LabelEntityWrapper

/**
 * One cell of the main label page: a label row (its name and file count) or one of its files, with
 * a check box shown while labels are being selected.
 */
class LabelItemView(context: Context) : LinearLayout(context) {

    /** Told when a cell is tapped or long-pressed, with the row it shows. */
    interface OnLabelClickListener {
        fun onItemClick(view: View, data: LabelEntityWrapper)

        fun onItemLongClick(view: View?, data: LabelEntityWrapper)
    }

    val titleView = TextView(context)
    val countView = TextView(context)
    val checkBox = CheckBox(context).apply {
        isClickable = false
        isFocusable = false
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // A row of the list is a touch target of its own height, its text off the edges.
        val density = resources.displayMetrics.density
        minimumHeight = (56 * density).toInt()
        setPadding((16 * density).toInt(), 0, (16 * density).toInt(), 0)
        titleView.textSize = 16f
        addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(countView)
        addView(checkBox)
    }

    /** Shows [data]; the check box only while [selectMode] is on, checked as the row is. */
    fun bind(data: LabelEntityWrapper, selectMode: Boolean) {
        if (data.itemType == 2) {
            val path = data.labelFile?.filePath.orEmpty()
            titleView.text = path.substringAfterLast('/')
            countView.text = ""
        } else {
            titleView.text = if (data.itemType == 3) "" else data.labelEntity.name.orEmpty()
            countView.text = if (data.itemType == 3) "" else data.fileCount.toString()
        }
        val checkable = selectMode && data.itemType != 2 && data.itemType != 3
        checkBox.visibility = if (checkable) View.VISIBLE else View.GONE
        checkBox.isChecked = checkable && data.isChecked
    }
}
