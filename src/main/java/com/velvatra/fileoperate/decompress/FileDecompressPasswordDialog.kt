package com.velvatra.fileoperate.decompress

import android.content.Context
import android.content.DialogInterface
import android.text.InputFilter
import com.velvatra.common.StringRes
import com.velvatra.common.utils.ViewUtils
import com.velvatra.fileoperate.base.BaseFileNameDialog
import dialog.ThemedAlertDialogBuilder

/**
 * 解压密码输入对话框
 */
class FileDecompressPasswordDialog(
    private val hostContext: Context,
    val passwordBean: FileDecompressObserver.PasswordDialogBean
) : BaseFileNameDialog(hostContext) {

    /**
     * This builds and shows the dialog. Callers also use it to show the dialog again after it was
     * closed.
     */
    override fun onDismissed() {
        val builder = ThemedAlertDialogBuilder(hostContext, ViewUtils.getSingleEditDialogStyle()).apply {
            setTitle(StringRes.dialog_input_password_title)
            setContentMessage(StringRes.preview_need_password)
            // Cancel and back both report through callback.onClick(dialog) with no button, so the
            // caller learns the dialog closed.
            setNegativeButton(StringRes.dialog_cancel) { _, _ ->
                showPasswordInput()
            }
            setOnCancelListener { showPasswordInput() }
            setPositiveButton(StringRes.confirm, null)
            setWindowGravity(getDefaultGravity(context))
            setWindowAnimStyle(getDefaultAnimStyle(context))
            setEnableBlur(true)
        }
        setDialogListener(builder)
        setDialog(getDialogListener()!!.show())

        setupDialog {
            passwordBean.callback?.onClick(getDialog()!!, DialogInterface.BUTTON_POSITIVE, getTrimmedText())
        }

        getInputView()?.setEnablePassword(true)
        // Stays disabled until the field has text; onTextChanged toggles it.
        setPositiveEnabled(false)
        getEditText()?.let { editText ->
            // 方法中存储的原末尾添加过滤器需要移除掉
            editText.filters?.let { filters ->
                getEditText()?.filters = mutableListOf<InputFilter>().apply {
                    filters.forEach {
                        if (it != null && it != mNameFilter) {
                            add(it)
                        }
                    }
                }.toTypedArray()
            }
        }
        getEditText()?.setHint(StringRes.dialog_input_password_hint)
        restorePendingText()
    }

    private fun showPasswordInput() {
        // 触发密码对话框关闭监听
        getDialog()?.let {
            passwordBean.callback?.onClick(it)
            getEditText()?.let { editText -> hideSoftInput(editText) }
        }
    }

    fun setPasswordText(password: String?) {
        getInputView()?.getEditText()?.setText(password)
    }

    fun showPasswordIncorrect() {

        // The incorrect-password text goes to the input view. The dialog is not dismissed, so the
        // user can retry.
        getInputView()?.J(
            context.getString(StringRes.dialog_decompress_password_incorrect)
        )
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        setPositiveEnabled(s.isNotEmpty())
    }
}
