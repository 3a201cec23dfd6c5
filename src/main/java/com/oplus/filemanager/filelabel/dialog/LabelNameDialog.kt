/*
 * Shows a dialog for entering a label name, either a new one or a rename, and reports the accepted
 * name through the bean's result listener. showDialog builds and shows the alert, then
 * initInputView passes checkLabelName to the base setupDialog and fills the field through
 * loadLabelName. checkLabelName queries the label database on the IO dispatcher and switches to
 * Main to show an error or report the positive click. dismissDialog clears the bean's listener
 * before the base dismissal.
 */
package com.oplus.filemanager.filelabel.dialog

import android.content.Context
import android.content.DialogInterface
import com.velvatra.common.R.string as CR
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.ViewUtils
import com.velvatra.fileoperate.base.BaseFileNameDialog
import dialog.AlertDialogBuilder
import com.oplus.filemanager.provider.FileLabelDbHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import label.LabelDialogBean
import label.LabelUtils

class LabelNameDialog(
    context: Context,
    private val scope: CoroutineScope,
    val labelBean: LabelDialogBean
) :
    BaseFileNameDialog(context) {

    companion object {
        private const val TAG = "LabelNameDialog"
    }

    override fun showDialog() {
        dialogListener = createAlertBuilder()
            .apply {
                setTitle(titleRes)

                setNegativeButton(CR.dialog_cancel) { d, _ ->
                    dismissInput()
                }

                setOnCancelListener { d ->
                    dismissInput()
                }

                // No listener is attached here; the name check runs through the callback handed to
                // setupDialog in initInputView.
                setPositiveButton(CR.confirm, null)
                setWindowGravity(getWindowGravity(context))
                setWindowAnimStyle(getWindowAnimStyle(context))
                setInputMode(true)
            }
        // The dialog is stored before initInputView, because dismissInput and checkLabelName act
        // through dialog?.let and do nothing while it is null.
        dialog = dialogListener?.show()

        initInputView()
    }


    /**
     * Both cancel and cancel-button paths use the one-argument onClick with only the dialog,
     * unlike confirm, which also passes BUTTON_POSITIVE and the text.
     */
    private fun dismissInput() {
        dialog?.let { x ->
            labelBean.resultListener?.onClick(x)
            editText?.also(::hideSoftInput)
        }
    }

    private fun checkLabelName() {
        val trimmedText = getTrimmedText()
        this.scope.launch(Dispatchers.IO) {
            val isExists = FileLabelDbHelper.getLabelByName(trimmedText) != null

            withContext(Dispatchers.Main) {
                // The existence check comes first, so a blank name that matches a stored label
                // shows code 1 rather than 0; only a name that is neither stored nor blank reaches
                // the listener.
                when {
                    isExists -> this@LabelNameDialog.showError(1)
                    trimmedText.isBlank() -> this@LabelNameDialog.showError(0)
                    else -> dialog?.let { alertDialog ->
                        labelBean.resultListener?.onClick(
                            alertDialog,
                            DialogInterface.BUTTON_POSITIVE,
                            trimmedText
                        )
                    }
                }
            }
        }
    }

    override fun dismissDialog() {
        FileManagerLog.debugWithTag(TAG, "dismiss and labelBean.release")
        // Once cleared, later resultListener?.onClick calls become no-ops.
        this.labelBean.clearResultListener()
        super.dismissDialog()
    }

    override fun getMaxBytes(): Int = 164

    override fun getMaxCount(): Int = 32

    private fun createAlertBuilder(): AlertDialogBuilder {
        return AlertDialogBuilder(this.context, ViewUtils.getSingleEditDialogStyle())
    }

    private fun initInputView() {
        setupDialog({ this.checkLabelName() })
        editText?.setHint(CR.enter_label_name)
        // Uses the same limit getMaxCount reports, 32.
        inputView?.setMaxCount(getMaxCount())
        this.loadLabelName()
    }

    fun loadLabelName() {
        // When restorePendingText returns true, the field keeps the restored text and no name is
        // generated or copied.
        if (this.restorePendingText()) {
            return
        }

        // Any type other than 1 or 2 leaves the field unfilled.
        when (this.labelBean.type) {
            1 -> {
                // The prefix is read before launching; generation runs on IO and the field is set
                // on Main, with currentCharCount updated before setText.
                val prefix = this.context.resources.getString(CR.create_label)

                this.scope.launch(Dispatchers.IO) {
                    val generatedName = LabelUtils().generateLabelName(prefix)
                    withContext(Dispatchers.Main) {
                        this@LabelNameDialog.currentCharCount = generatedName.length
                        editText?.setText(generatedName)
                        editText?.selectAll()
                    }
                }
            }

            2 -> {
                val oldName = this.labelBean.oldName

                this.scope.launch(Dispatchers.IO) {
                    withContext(Dispatchers.Main) {
                        // A null old name counts as 0 characters.
                        this@LabelNameDialog.currentCharCount = oldName?.length ?: 0
                        editText?.setText(oldName)
                        editText?.selectAll()
                    }
                }
            }
        }
    }

    // 1: the label name already exists; any other code: the input is not supported
    private fun showError(errorCode: Int) {
        // Without resources no notice is shown.
        val textResources = context.resources?: return
        val errorMessage = when (errorCode) {
            1 -> textResources.getString(CR.toast_label_exist)
            else -> textResources.getString(CR.unsupported_input_the_char)
        }
        showNoticeOnView(errorMessage)
    }

    val titleRes: Int
        get() = when(labelBean.type) {
            1 -> CR.create_label
            2 -> CR.dialog_rename_label
            else -> CR.create_label
        }

}
