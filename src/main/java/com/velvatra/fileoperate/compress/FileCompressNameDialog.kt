/*
 * Dialog that asks for the name of a compressed file. showDialog builds an alert with one input
 * field, routes the cancel button and back-cancel to cancelDialog, and passes a confirm block to
 * setupDialog. It then checks the starting text. Names reach the base class with .zip appended,
 * and input errors are shown as hints on the input view, chosen by error code.
 */
package com.velvatra.fileoperate.compress

import android.content.Context
import android.text.TextUtils
import com.velvatra.common.StringRes
import com.velvatra.common.utils.ViewUtils
import com.velvatra.fileoperate.base.BaseFileNameDialog
import dialog.AlertDialogBuilder

class FileCompressNameDialog protected constructor(context: Context) : BaseFileNameDialog(context) {

    /**
     * Must be assigned before showDialog or showErrorHint runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context2: Context

    init {
        // Assigned in init straight from the constructor argument, so it is ready before any
        // method can run.
        context2 = context
    }

    companion object {}

    override fun showDialog() {
        val alertDialogBuilder = AlertDialogBuilder(context2, ViewUtils.getSingleEditDialogStyle())
        alertDialogBuilder.setTitle(StringRes.compress_file)
        alertDialogBuilder.setMessage(StringRes.compress_prompt)
        alertDialogBuilder.setNegativeButton(StringRes.dialog_cancel) { _, _ -> cancelDialog() }
        alertDialogBuilder.setOnCancelListener { cancelDialog() }
        alertDialogBuilder.setPositiveButton(StringRes.confirm, null)
        alertDialogBuilder.setWindowGravity(alertDialogBuilder.getWindowGravity(alertDialogBuilder.context))
        alertDialogBuilder.setWindowAnimStyle(alertDialogBuilder.getWindowAnimStyle(alertDialogBuilder.context))
        alertDialogBuilder.setInputMode(true)
        // dialogListener keeps the builder, and dialog keeps the object that its show() returned.
        dialogListener = alertDialogBuilder
        dialog = dialogListener!!.show()


        setupDialog {
            // no observer receives the name, so a non-empty name ends in a NullPointerException
            if (!TextUtils.isEmpty(getTrimmedText())) {
                throw NullPointerException()
            }
            // Error code 3 maps to the empty-name message in showErrorHint.
            showErrorHint(3)
        }
        val editText = editText
        editText?.setHint(StringRes.enter_file_name)
        checkInputNotEmpty()
    }

    /**
     * The trimmed text with .zip appended; empty or blank input gives "" rather than ".zip", and
     * "a " gives "a.zip".
     */
    override fun getInputName(): String {
        val s = editText?.text?.toString()?.trim()
        return FileActionCompress.toZipName(s) ?: ""
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // The base class sees the .zip form: typing "doc" passes "doc.zip", while blank text
        // passes "".
        super.onTextChanged(FileActionCompress.toZipName(s.toString()) ?: "", start, before, count)
    }

    fun checkInputNotEmpty() {
        // no observer is attached, so this path ends in a NullPointerException
        if (getTrimmedText().isEmpty()) throw NullPointerException()
    }

    private fun cancelDialog() {
        // no observer is attached, so this path ends in a NullPointerException
        if (dialog != null) throw NullPointerException()
    }

    /**
     * Codes 4, 8, 9 and 3 map to the name-exists, over-limit, leading-dot and empty-name messages.
     * Any other code gives the unsupported-character message, and nothing is shown when resources
     * is null.
     */
    private fun showErrorHint(errorCode: Int) {
        val resources = context2.resources
        val errorInfo: String
        if (resources == null) return
        errorInfo = when (errorCode) {
            4 -> resources.getString(StringRes.toast_file_exist)
            8 -> resources.getString(StringRes.input_over_upper_limit)
            9 -> resources.getString(StringRes.error_has_dot_at_first)
            3 -> resources.getString(StringRes.file_name_null)
            else -> resources.getString(StringRes.unsupported_input_the_char)
        }
        inputView?.J(errorInfo)
    }
}
