package com.velvatra.fileoperate.compress

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.coui.appcompat.panel.COUIBottomSheetDialog
import com.velvatra.common.R
import com.velvatra.fileoperate.LayoutIds

/**
 * The bottom sheet that confirms a compress or decompress: the name of what is made and the folder
 * it goes to. Tapping the folder asks for another one (setPathClickListener); confirming hands the
 * name and folder on. The sheet stays up until its owner dismisses it.
 */
class CompressConfirmDialog(
    context: Context,
    theme: Int,
    type: CompressConfirmType = CompressConfirmType.COMPRESS
) : COUIBottomSheetDialog(context, theme) {

    /** The confirm as the decompress callers take it: no password is asked here, the target is a folder path. */
    interface DecompressCallback {
        fun onConfirm(context: Context, decompressPwd: String?, path: String?, isFolder: Boolean)

        fun onCancel(context: Context?)
    }

    private val nameEdit = EditText(context)
    private val pathText = TextView(context)
    private var savePath = ""
    private var confirmListener: ((String, String) -> Unit)? = null
    private var callback: DecompressCallback? = null

    init {
        val root = LayoutInflater.from(context).inflate(LayoutIds.compress_confirm_layout, null) as ViewGroup
        val padding = context.resources.getDimensionPixelSize(R.dimen.dimen_16dp)
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        column.addView(TextView(context).apply {
            setText(if (type == CompressConfirmType.COMPRESS) R.string.menu_file_list_compress else R.string.menu_file_list_decompress)
        })
        nameEdit.setHint(R.string.enter_file_name)
        nameEdit.setSingleLine()
        column.addView(nameEdit)
        column.addView(pathText)
        val buttons = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        buttons.addView(Button(context).apply {
            setText(R.string.dialog_cancel)
            setOnClickListener {
                callback?.onCancel(context)
                dismiss()
            }
        })
        buttons.addView(Button(context).apply {
            setText(R.string.confirm)
            setOnClickListener { confirm() }
        })
        column.addView(buttons)
        root.addView(column)
        setContentView(root)
    }

    fun setSavePath(path: String) {
        savePath = path
        pathText.text = path
    }

    fun setFileName(name: String) {
        nameEdit.setText(name)
    }

    fun setPathClickListener(listener: () -> Unit) {
        pathText.setOnClickListener { listener() }
    }

    fun setConfirmListener(listener: (name: String, path: String) -> Unit) {
        confirmListener = listener
    }

    fun setCallback(decompressCallback: DecompressCallback) {
        callback = decompressCallback
    }

    /** An empty name is refused on the field; otherwise the name and folder go to the listeners. */
    private fun confirm() {
        val name = nameEdit.text.toString().trim()
        if (name.isEmpty()) {
            nameEdit.error = context.getString(R.string.file_name_null)
            return
        }
        confirmListener?.invoke(name, savePath)
        callback?.onConfirm(context, null, savePath, false)
    }
}
