package com.velvatra.fileoperate.compress

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.coui.appcompat.panel.COUIBottomSheetDialog
import com.velvatra.common.StringRes

/**
 * The bottom sheet that asks for the archive's name and where it goes before a compress (or, with
 * [CompressConfirmType.DECOMPRESS], where an archive is unpacked): the save path row opens the
 * folder picker through [setPathClickListener]; confirm hands (name, path) to [setConfirmListener].
 */
class CompressConfirmDialog(
    context: Context,
    theme: Int,
    private val type: CompressConfirmType = CompressConfirmType.COMPRESS
) : COUIBottomSheetDialog(context, theme) {

    private val nameView = EditText(context).apply { setHint(StringRes.enter_file_name) }
    private val pathView = TextView(context)
    private var savePath: String = ""
    private var confirmListener: ((String, String) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(if (type == CompressConfirmType.DECOMPRESS) StringRes.menu_file_list_decompress else StringRes.compress_file)
        val confirm = Button(context).apply {
            setText(StringRes.confirm)
            setOnClickListener {
                val name = nameView.text?.toString()?.trim().orEmpty()
                if (name.isNotEmpty()) confirmListener?.invoke(name, savePath)
            }
        }
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(nameView)
            addView(pathView)
            addView(confirm)
        })
    }

    /** The folder the result goes to, shown in the path row. */
    fun setSavePath(path: String) {
        savePath = path
        pathView.text = path
    }

    fun setPathClickListener(listener: () -> Unit) {
        pathView.setOnClickListener { listener() }
    }

    /** The name the sheet starts with (the selected file's name without its extension). */
    fun setFileName(name: String) {
        nameView.setText(name)
        nameView.setSelection(name.length)
    }

    fun setConfirmListener(listener: (name: String, path: String) -> Unit) {
        confirmListener = listener
    }
}
