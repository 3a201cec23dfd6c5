/*
 * Base for file-name input dialogs: subclasses build and show the AlertDialog in showDialog, then
 * call setupDialog, which finds the input view and edit text, installs the character filter and
 * text watcher, sets the max count and wires the positive button. Typed text is checked in two
 * places: nameFilter drops illegal characters and emoji as they arrive, and onTextChanged trims
 * input past getMaxCount characters or getMaxBytes UTF-8 bytes. Both report through showNotice.
 * When context is a LifecycleOwner, the dialog observes it from construction until dismissDialog
 * and refocuses the edit text on each resume.
 */
package com.velvatra.fileoperate.base

import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import app.helper.DisplayUtils
import com.coui.appcompat.edittext.COUIEditText
import com.coui.appcompat.edittext.COUIInputView
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.utils.EmojiUtils
import com.velvatra.common.utils.InputErrorHelper
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.VersionUtils
import dialog.AlertDialogBuilder
import res.DialogIds
import java.nio.charset.StandardCharsets
import java.util.regex.Pattern

abstract class BaseFileNameDialog(val context: Context) : TextWatcher, LifecycleObserver {

    var dialog: AlertDialog? = null
    var inputView: COUIInputView? = null
    /**
     * Matches any name containing a backslash, slash, asterisk, colon, question mark, angle
     * bracket, pipe or double quote.
     */
    val invalidNamePattern: Pattern = Pattern.compile(".*[\\\\/*:?<>|\"]+?.*")
    /**
     * Runs on every insertion. Illegal file-name characters (notice type 1) are checked before
     * emoji (type 2), so text holding both reports type 1.
     */
    val nameFilter = InputFilter { source, start, end, dest, dstart, dend ->
        if (EmojiUtils.hasIllegalFileNameChar(source)) {
            showNotice(1)
            // Returning dest.subSequence(dstart, dend) replaces the incoming text with what it
            // would overwrite, so the edit is dropped. Returning source lets it through unchanged.
            dest?.let { return@InputFilter it.subSequence(dstart, dend) }
        } else if (EmojiUtils.hasEmoji(source)) {
            showNotice(2)
            dest?.let { return@InputFilter it.subSequence(dstart, dend) }
        }
        source
    }

    var editText: EditText? = null
    /**
     * Passed to checkAndNotifyLimit as the prior count that picks which limit applies.
     */
    var currentCharCount = 0
    /**
     * Text saved by saveAndDismiss so that restorePendingText can put it back into the rebuilt
     * dialog; null when nothing is waiting.
     */
    var pendingText: String? = null

    var dialogListener: AlertDialogBuilder? = null

    init {
        if (context is LifecycleOwner) {
            context.lifecycle.addObserver(this)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onActivityResume() {
        editText?.let { focusEditText(it) }
    }

    /**
     * Returns null when no dialog is set.
     */
    fun isDialogShowing(): Boolean? {
        return dialog?.isShowing
    }

    // the forms the dialogs' callers use: showDialog builds and shows the dialog
    open fun show() = showDialog()

    fun dismiss() = dismissDialog()

    fun isShowing(): Boolean = isDialogShowing() == true

    /**
     * Must run after dialog is built, since every view is looked up from it; with no dialog, each
     * step is skipped by the null checks.
     */
    fun setupDialog(clickPositive: () -> Unit) {
        inputView = dialog?.findViewById(ViewIdResIds.inputViewDialogFileName)
        editText = inputView?.editText

        editText?.let {
            focusEditText(it)
            addFilter(it, nameFilter)
            DisplayUtils.adaptEditText(it.context, it)

            it.addTextChangedListener(this)
        }

        applyMaxCount()

        inputView?.editText?.g(object : COUIEditText.j_2 {
            override fun a(z: Boolean) {
                inputView?.editText?.setSelection(inputView?.editText?.length()!!)
            }

            override fun b(z: Boolean) {
                LogUtils.d(TAG, "onErrorStateChanged errorState = $z")
            }
        })

        // Replacing the button's click listener means the name is checked first, and clickPositive
        // decides what happens next.
        dialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener { clickListener ->
            handlePositiveClick(clickPositive, clickListener)
        }

        // Posted so the height check runs after the window is laid out. adjustPanelsForHeight
        // returns early if the dialog is not yet showing.
        scheduleLayoutAdjust()
    }

    open fun applyMaxCount() {
        inputView?.maxCount = getMaxCount()
    }

    open fun getMaxCount(): Int = 50

    open fun getMaxBytes(): Int = 255

    open fun getInputName(): String = getTrimmedText()

    /**
     * isValidName is true for names to reject, so a match shows notice type 1 and clickPositive is
     * not called. For example, "a:b" matches the pattern and stays in the dialog, while "report"
     * reaches clickPositive.
     */
    private fun handlePositiveClick(clickPositive: () -> Unit, clickListener: View) {
        val inputName = getInputName()
        if (isValidName(inputName)) {
            showNotice(1)
        } else {
            clickPositive()
        }
    }

    fun isValidName(name: String): Boolean {
        // "." and ".." contain no forbidden character, so they are listed here to be rejected as
        // well.
        return if (name == "." || name == "..") {
            true
        } else {
            invalidNamePattern.matcher(name).matches()
        }
    }

    fun saveAndDismiss() {
        // Does nothing unless the dialog is showing and a dialogListener is set.
        if (dialog == null || !dialog!!.isShowing || dialogListener == null) {
            return
        }
        dialog?.window?.setWindowAnimations(0)
        pendingText = editText?.text?.toString()
        // Posted to the decor view, so the dismiss and rebuild run after the current event
        // finishes.
        dialog?.window?.decorView?.post { dismissAndFinish() }
    }

    open fun showDialog() {
        // Override to build and show the dialog
    }

    open fun dismissDialog() {
        // Errors from dismiss are logged, not rethrown, so the lifecycle observer is still removed
        // afterwards.
        try {
            dialog?.dismiss()
        } catch (e: Exception) {
            LogUtils.wTag(TAG, "Failed to dismiss dialog: ${e.message}")
        }
        if (context is LifecycleOwner) {
            context.lifecycle.removeObserver(this)
        }
    }

    fun restorePendingText(): Boolean {
        // Returns true only when saved text existed. The text is consumed, so a second call
        // returns false.
        val pending = pendingText ?: return false
        editText?.setText(pending)
        pendingText = null
        return true
    }

    fun getTrimmedText(): String {
        val raw = editText?.text?.toString() ?: return ""
        // trim removes only leading and trailing whitespace; line breaks inside the name are then
        // dropped too, e.g. " a\nb " becomes "ab".
        return raw.trim().replace("\n", "").replace("\r", "")
    }

    // TextWatcher
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(editable: Editable) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Stop input exceeding specified length and prompt user
        if (count > 0) {
            val charLen = s.toString().length
            // Measured in UTF-8, so each character outside ASCII counts 2 to 4 bytes toward
            // getMaxBytes.
            val bytesLen = s.toString().toByteArray(StandardCharsets.UTF_8).size
            LogUtils.d(TAG, "onTextChanged charLen = $charLen, bytesLen = $bytesLen")
            // The deletion removes the inserted characters beyond those they replaced. With
            // defaults, typing 5 characters at start 48 with before 0 makes 53 > 50, so 48..53 is
            // deleted and 48 characters remain.
            checkAndNotifyLimit(charLen, bytesLen, currentCharCount) {
                // The bounds check keeps the range inside the current text, and count >= before
                // keeps its start no later than its end.
                if (start + count <= (editText?.text?.length ?: 0) && count >= before) {
                    editText?.text?.delete(before + start, start + count)
                }
            }
        }
        // Sync confirm button enabled state with text emptiness
        setPositiveEnabled(s.isNotEmpty())
    }

    // Helpers
    fun checkAndNotifyLimit(
        charLen: Int,
        bytesLen: Int,
        currentCharCount: Int,
        onExceed: () -> Unit,
    ) {
        // The prior count picks the limit: at or below getMaxCount the character limit applies, at
        // or above it the byte limit does, and at exactly getMaxCount both apply. Notice type 8
        // follows the trim.
        if ((currentCharCount <= getMaxCount() && charLen > getMaxCount()) ||
            (currentCharCount >= getMaxCount() && bytesLen > getMaxBytes())
        ) {
            onExceed()
            showNotice(8)
        }
    }

    fun scheduleLayoutAdjust() {
        dialog?.window?.decorView?.post {
            adjustPanelsForHeight()
        }
    }

    fun addFilter(editText: EditText, filter: InputFilter) {
        val filters = editText.filters
        // Appends to the existing filters rather than replacing them, so filters already on the
        // view stay active.
        editText.filters = filters + filter
    }

    fun adjustPanelsForHeight() {
        if (dialog == null || !dialog!!.isShowing || dialog?.window == null) {
            return
        }
        // When the check holds, the window metrics bounds are read; otherwise the default display
        // height is used. Both fall back to 0.
        val height = if (VersionUtils.isSdkAtLeast30()) {
            dialog?.window?.windowManager?.currentWindowMetrics?.bounds?.height() ?: 0
        } else {
            dialog?.window?.windowManager?.defaultDisplay?.height ?: 0
        }
        // Compared in dp, so the 300 threshold does not depend on screen density.
        val dpHeight = DisplayUtils.pxToDp(context, height)

        val messageView = dialog?.findViewById<TextView>(android.R.id.message)
        val hasMessage = messageView != null && !TextUtils.isEmpty(messageView.text)

        // Low windows let the scroll and custom panels share the space and hide the message
        if (dpHeight < 300) {
            dialog?.findViewById<View>(DialogIds.scrollView)?.let { setLayoutWeight(it, 1.0f) }
            dialog?.findViewById<View>(DialogIds.customPanel)?.let { setLayoutWeight(it, 1.0f) }
            if (hasMessage) {
                dialog?.findViewById<View>(DialogIds.contentPanel)?.visibility = View.GONE
            }
        } else {
            // Weight 0 returns both panels to content size, undoing an earlier low-window pass.
            dialog?.findViewById<View>(DialogIds.scrollView)?.let { setLayoutWeight(it, 0.0f) }
            dialog?.findViewById<View>(DialogIds.customPanel)?.let { setLayoutWeight(it, 0.0f) }
            if (hasMessage) {
                dialog?.findViewById<View>(DialogIds.contentPanel)?.visibility = View.VISIBLE
            }
        }
    }

    fun setLayoutWeight(view: View, weight: Float) {
        val params = view.layoutParams
        // Only LinearLayout parameters carry a weight. Other parameter types are set back
        // unchanged.
        when (params) {
            is LinearLayout.LayoutParams -> params.weight = weight
            is LinearLayoutCompat.LayoutParams -> params.weight = weight
        }
        // Assigning the params back makes the view request a new layout, so the weight takes
        // effect.
        view.layoutParams = params
    }

    fun setPositiveEnabled(enabled: Boolean) {
        dialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = enabled
    }

    fun focusEditText(editText: EditText) {
        editText.isFocusable = true
        editText.isFocusableInTouchMode = true
        editText.requestFocus()
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    fun hideSoftInput(editText: EditText) {
        val imm =
            editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText.windowToken, 0)
    }

    private fun showNotice(inputErrorType: Int) {
        // The message is looked up by type through InputErrorHelper and posted to inputView, so it
        // is shown after the current filter or text callback returns.
        val resources = context.resources ?: return
        val message = InputErrorHelper.getInputErrorMessage(inputErrorType, resources)
        inputView?.post {
            showNoticeOnView(message)
        }
    }

    fun showNoticeOnView(message: String) {
        inputView?.J(message)
    }

    /**
     * showDialog always runs after dismiss has been requested, so the dialog is built and shown again.
     */
    protected fun dismissAndFinish() {
        // Calls dialog.dismiss directly rather than dismissDialog, so the lifecycle observer stays
        // registered for the rebuilt dialog.
        dialog?.dismiss()
        showDialog()
    }

    interface OnDialogButtonClickListener {
        fun onClick(dialog: AlertDialog, which: Int = DialogInterface.BUTTON_NEGATIVE, msg: String? = null)
    }

    companion object {
        private const val TAG = "BaseFileNameDialog"
    }
}
