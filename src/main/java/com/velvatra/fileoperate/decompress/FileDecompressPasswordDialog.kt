/*
 * Builds and shows a password-entry dialog whose actions report through the bean's callback.
 * Confirm passes the trimmed text with BUTTON_POSITIVE, while the cancel button and cancelling the
 * dialog call the single-argument onClick. Each showDialog() call builds a new dialog, and confirm
 * stays disabled until the input is non-empty.
 */
package com.velvatra.fileoperate.decompress

import android.content.Context
import android.content.DialogInterface
import android.text.InputFilter
import com.velvatra.common.StringRes
import com.velvatra.common.utils.ViewUtils
import com.velvatra.fileoperate.base.BaseFileNameDialog
import dialog.AlertDialogBuilder

/**
 * 解压密码输入对话框
 */
class FileDecompressPasswordDialog(
    private val hostContext: Context,
    val passwordBean: FileDecompressObserver.PasswordDialogBean
) : BaseFileNameDialog(hostContext) {

    override fun showDialog() {
        val builder = AlertDialogBuilder(hostContext, ViewUtils.getSingleEditDialogStyle()).apply {
            setTitle(StringRes.dialog_input_password_title)
            setMessage(StringRes.preview_need_password)
            setNegativeButton(StringRes.dialog_cancel) { _, _ ->
                showPasswordInput()
            }
            setOnCancelListener { showPasswordInput() }
            setPositiveButton(StringRes.confirm, null)
            setWindowGravity(getWindowGravity(context))
            setWindowAnimStyle(getWindowAnimStyle(context))
            setEnableBlur(true)
        }
        dialogListener = builder
        // dialog is assigned before setupDialog, so the confirm lambda's dialog!! has a value.
        dialog = dialogListener!!.show()

        setupDialog {
            passwordBean.callback?.onClick(dialog!!, DialogInterface.BUTTON_POSITIVE, getTrimmedText())
        }

        inputView?.setEnablePassword(true)
        setPositiveEnabled(false)
        // Rebuilds the filter array without nameFilter or null entries and keeps every other
        // filter.
        editText?.let { editText ->
            // 方法中存储的原末尾添加过滤器需要移除掉
            editText.filters?.let { filters ->
                this.editText?.filters = mutableListOf<InputFilter>().apply {
                    filters.forEach {
                        if (it != null && it != nameFilter) {
                            add(it)
                        }
                    }
                }.toTypedArray()
            }
        }
        editText?.setHint(StringRes.dialog_input_password_hint)
        restorePendingText()
    }

    /**
     * Runs only while a dialog exists. With no callback it still hides the soft keyboard.
     */
    private fun showPasswordInput() {
        // 触发密码对话框关闭监听
        dialog?.let {
            passwordBean.callback?.onClick(it)
            editText?.let { editText -> hideSoftInput(editText) }
        }
    }

    fun setPasswordText(password: String?) {
        inputView?.getEditText()?.setText(password)
    }

    fun showPasswordIncorrect() {

        inputView?.J(
            context.getString(StringRes.dialog_decompress_password_incorrect)
        )
    }

    /**
     * Example: typing "a" enables confirm, and deleting it disables confirm again.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        setPositiveEnabled(s.isNotEmpty())
    }
}
