/*
 * Turns an edit text into an inline rename field for either a file or a label, chosen by which
 * CategoryHelper range fileType falls in. Outside edit mode the view is disabled, shows the
 * committed name as an ellipsized hint and lets touches pass through. applyEditState(true) puts
 * the name into the text, installs the input filter and layout listener once, and hooks focus loss
 * to a rename. Leaving edit mode or losing focus ends in renameFile or renameLabel, which act only
 * while isEdit is still true and the text differs from name. Rejected input, name clashes and
 * rename failures are reported through one red tooltip, and successful renames go to the activity
 * when it implements FileChangeListener.
 */
package com.oplus.filemanager.main.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.coroutineScope
import com.velvatra.common.StringRes
import com.velvatra.common.utils.EmojiUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.InputErrorHelper
import com.oplus.filemanager.provider.FileLabelDbHelper
import app.callback.FileChangeListener
import app.filelist.FileItem
import app.helper.CategoryHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import tooltip.TooltipPopup
import colors.LabelColorTokens
import file.transfer.FileTransferHandler
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.Arrays

@SuppressLint("ViewConstructor")
class SideEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle,
) : AppCompatEditText(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "SideEditText"
    }

    /**
     * Created lazily by showTip and reused for every message, so at most one tip shows at a time.
     */
    private var tooltip: TooltipPopup? = null
    /**
     * Last known screen position, filled in on the first global layout and compared on each later
     * one.
     */
    private var lastScreenY: Int? = null
    private var lastScreenX: Int? = null
    /**
     * Keeps the theme background from init, since the view itself is drawn without one.
     */
    private var originalBackground: Drawable? = null
    /**
     * Trimmed file name of the current attempt; notifyChanged builds the new full path from it.
     */
    private var newFileName = ""
    /**
     * Trimmed label name of the current attempt, passed to the listener by notifyChanged.
     */
    private var newName = ""
    /**
     * Starts true so the filter and layout listener are added only on the first switch into edit
     * mode; doing it on every switch would stack duplicates.
     */
    private var filterPending = true
    /**
     * Gives the coroutine scope for label renames and receives change callbacks when it implements
     * FileChangeListener.
     */
    var activity: ComponentActivity? = null
    /**
     * Selects the file path or the label path; if it is in neither CategoryHelper range,
     * applyEditState and the renames do nothing.
     */
    var fileType = -1
    var fileServiceAction: FileTransferHandler? = null
    /**
     * Committed name, shown as the hint and compared with the typed text to decide whether a
     * rename is needed.
     */
    var name: String = ""
    var filePath: String = ""
    /**
     * Assigned at the end of applyEditState, so renames started there still see the previous mode.
     */
    var isEdit = false
    /**
     * Rebuilt on each file rename attempt with the old path, then handed to the listener by
     * notifyChanged.
     */
    private var fileItem: FileItem? = null
    private val inputFilter = InputFilter { source, start, end, dest, dstart, dend ->
        dismissTip()
        // A rejected input keeps the replaced part of dest unchanged
        when {
            // Illegal characters and emoji are rejected before the length check, so they show
            // their own message (codes 1 and 2) instead of code 8.
            EmojiUtils.hasIllegalFileNameChar(source) -> {
                showInputError(1)
                dest?.subSequence(dstart, dend) ?: source
            }
            EmojiUtils.hasEmoji(source) -> {
                showInputError(2)
                dest?.subSequence(dstart, dend) ?: source
            }
            // Only a non-empty insertion is measured; deletions pass through unchecked.
            start < end -> {
                // The filter's source is the inserted text and dest the current text, matching
                // exceedsLimit's origin and source parameters.
                if (exceedsLimit(source!!, dest!!, dend, dstart)) {
                    showInputError(8)
                    dest.subSequence(dstart, dend)
                } else source
            }
            else -> source
        }
    }
    /**
     * Holds the outcome of the latest exceedsLimit call.
     */
    var exceededUpperLimit = false

    /**
     * Starts disabled and without a background, so the field looks like a plain label until
     * editing begins.
     */
    init {
        isEnabled = false
        originalBackground = background
        background = null
        setSelectAllOnFocus(true)
        applyEditState(isEdit)
    }

    /**
     * Appends to the existing filters instead of replacing them, so filters already on the view
     * stay in effect.
     */
    private fun addFilter(editText: EditText, newFilter: InputFilter) {
        val currentFilters = editText.filters
        val newFilters = Arrays.copyOf(currentFilters, currentFilters.size + 1)
        newFilters[newFilters.size - 1] = newFilter
        editText.filters = newFilters
    }

    /**
     * Dismisses the tip when a layout pass moves the view, e.g. during scrolling or a keyboard
     * resize.
     */
    fun addLayoutListener() {
        viewTreeObserver.addOnGlobalLayoutListener {
            val location = IntArray(2)
            getLocationOnScreen(location)
            // On the first pass the position is only recorded, so the comparison below matches and
            // nothing is dismissed.
            if (lastScreenY == null || lastScreenX == null) {
                lastScreenY = location[1]
                lastScreenX = location[0]
            }

            val currentScreenY = location[1]
            if (lastScreenY != null && currentScreenY == lastScreenY && lastScreenX == location[0]) {
                return@addOnGlobalLayoutListener
            }

            // The view moved on screen, so the tip no longer points at it
            lastScreenY = location[1]
            lastScreenX = location[0]

            dismissTip()
        }
    }

    /**
     * Replaces any earlier focus listener instead of adding another one.
     */
    fun addFocusListener() {
        onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    // Posted so the rename runs after the focus change has finished, not in the
                    // middle of it.
                    post {
                        dismissTip()
                        when {
                            CategoryHelper.isTypeInRangeFourMillion(fileType) -> {
                                renameFile()
                            }
                            CategoryHelper.isTypeAboveFiveMillion(fileType) -> {
                                renameLabel()
                            }
                        }
                    }
                }
            }
    }

    private fun setEditTextState(enabled: Boolean) {
        isEnabled = enabled
        isClickable = enabled
        isFocusableInTouchMode = enabled
        isFocusable = enabled
    }

    /**
     * Codes 9, 101, 105, 102 and 300 each map to a message; any other code, such as -1 from
     * renameFile, shows nothing.
     */
    fun showRenameError(errorCode: Int) {
        val string: String = when (errorCode) {
            9 -> context.resources.getString(StringRes.toast_folder_exist)
            // 300 also puts the committed name back into the field.
            300 -> {
                setText(name)
                context.resources.getString(StringRes.toast_rename_folder_error)
            }
            101 -> context.resources.getString(StringRes.toast_file_not_exist)
            105 -> context.resources.getString(StringRes.toast_file_not_exist)
            102 -> context.resources.getString(StringRes.name_invalid_empty)
            else -> ""
        }
        if (string.isNotEmpty()) {
            showTip(string)
        }
    }

    /**
     * With no anchor the tip is shown on this view; a given anchor is used instead.
     */
    fun showTip(string: String, anchorView: View? = null) {
        if (tooltip == null) tooltip = TooltipPopup(context, 1)
        // Hides a tip that is still showing before the new message is set.
        dismissTip()
        tooltip?.apply {
            isFocusable = false
            setMessage(string)
            setArrowEnabled(false)
            setBackgroundColor(resources.getColor(LabelColorTokens.Red50))
            if (anchorView == null) showAnchoredTo(this@SideEditText) else showAnchoredTo(anchorView)
        }
    }

    /**
     * Entering edit mode fills the text with name; leaving it first commits any rename, then shows
     * name as an ellipsized hint over empty text.
     */
    fun applyEditState(editMode: Boolean) {
        if (CategoryHelper.isTypeInRangeFourMillion(fileType) || CategoryHelper.isTypeAboveFiveMillion(fileType)) {
            setInputType(InputType.TYPE_CLASS_TEXT)
            if (editMode) {
                setEditTextState(editMode)
                clearBackground()
                // Guarded by filterPending so repeated calls do not add the filter and listener
                // again.
                if (filterPending) {
                    addFilter(this, inputFilter)
                    addLayoutListener()
                    filterPending = false
                }
                setText(name)
                hint = null
                ellipsize = null
                addFocusListener()
            } else {
                setEditTextState(editMode)
                // Focus is cleared before the listener is removed; the posted rename it may
                // trigger does nothing once isEdit is false.
                clearFocus()
                // Runs while isEdit still holds true, so the renames do not skip their work.
                renameByType()
                hint = name
                // Empty text lets the hint with the committed name show.
                setText(null)
                ellipsize = TextUtils.TruncateAt.END
                onFocusChangeListener = null

                dismissTip()
                background = null
            }
            // Assigned last so the calls above see the previous mode.
            this.isEdit = editMode
        }
    }

    /**
     * Measures the name that results from putting the inserted text in place of the replaced range
     * of the existing text. For example, typing "é" over "ab" in "abcd" gives 3 characters and
     * 2 + 1 + 1 = 4 UTF-8 bytes.
     */
    fun exceedsLimit(origin: CharSequence, source: CharSequence, end: Int, start: Int): Boolean {
        // The range of the current text that the insertion replaces.
        val substringToBeReplaced = source.substring(start, end)
        // Example: inserting "xy" over "b" in "abc" gives 3 - 1 + 2 = 4 characters.
        val resultLength = source.length - substringToBeReplaced.length + origin.length

        val originSize = origin.toString().toByteArray(StandardCharsets.UTF_8).size
        val resultSize = source.toString().toByteArray(StandardCharsets.UTF_8).size -
            substringToBeReplaced.toString().toByteArray(StandardCharsets.UTF_8).size + originSize

        // Limits on both the character count and the UTF-8 byte count
        if (CategoryHelper.isTypeInRangeFourMillion(fileType)) {
            // Files allow at most 50 characters and 255 UTF-8 bytes; adding "x" to a 50-character
            // name gives 51 and is rejected.
            exceededUpperLimit = resultLength > 50
                || resultSize > 255
        } else if (CategoryHelper.isTypeAboveFiveMillion(fileType)) {
            // Labels allow at most 32 characters and 164 UTF-8 bytes.
            exceededUpperLimit = resultLength > 32
                || resultSize > 164
        }
        return exceededUpperLimit
    }

    fun dismissTip() {
        if (tooltip?.isShowing == true) {
            tooltip?.dismiss()
        }
    }

    /**
     * While disabled, touches are not consumed (false is returned), so they reach the parent.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return if (isEnabled) {
            super.onTouchEvent(event)
        } else {
            isEnabled
        }
    }

    /**
     * id is used only for labels; file renames leave it at -1.
     */
    fun notifyChanged(id: Long = -1) {
        if (CategoryHelper.isTypeInRangeFourMillion(fileType)) {
            fileItem?.let {
                // Nothing is reported when the activity does not implement FileChangeListener.
                val listener = (activity as? FileChangeListener) ?: return
                // New path is the old path's parent joined with the trimmed new file name.
                val fullPath = File(File(filePath).parent, newFileName).absolutePath
                listener.onItemUpdated(fullPath, it)
            }
        } else if (CategoryHelper.isTypeAboveFiveMillion(fileType)) {
            (activity as? FileChangeListener)?.onFileModified(newName, id)
        }
    }

    fun performRename(): Boolean = renameByType()

    /**
     * Returns false only when fileType is in neither range; both rename methods always return
     * true.
     */
    fun renameByType(): Boolean {
        var result = false
        if (CategoryHelper.isTypeInRangeFourMillion(fileType)) result = renameFile()
        else if (CategoryHelper.isTypeAboveFiveMillion(fileType)) result = renameLabel()
        return result
    }

    /**
     * Empty text restores the old name without renaming. Otherwise the clash check, database
     * rename and UI update run as one coroutine on the activity's lifecycle scope.
     */
    fun renameLabel(): Boolean {
        if (isEdit && name != text.toString()) {
            dismissTip()
            if (text?.isEmpty() == true) {
                setText(name)
                clearFocus()
                return true
            }
            newName = text.toString().trim()

            // Does nothing when activity is null; lifecycle scope cancels the work when the
            // activity is destroyed.
            activity?.lifecycle?.coroutineScope?.launch(Dispatchers.IO) {
                // Any existing label with the new name blocks the rename; the tip shows only if
                // the field is still in edit mode.
                if (FileLabelDbHelper.getLabelByName(newName) != null) {
                    withContext(Dispatchers.Main) {
                        if (isEdit) {
                            val toastStr = resources.getString(StringRes.toast_label_exist)
                            showTip(toastStr)
                        }
                    }
                    return@launch
                }

                // Looked up by the old name; if none is found, no rename, name update or
                // notification happens, but the hint still shows newName.
                val label = FileLabelDbHelper.getLabelByName(name)
                label?.also {
                    FileLabelDbHelper.renameLabel(it, newName)
                    name = newName
                }

                withContext(Dispatchers.Main) {
                    hint = newName
                    label?.also {
                        val id = it.id
                        notifyChanged(id)
                    }
                    clearFocus()
                }
            }
        }
        return true
    }

    /**
     * Runs the move on the IO dispatcher but waits for it, so resultCode and name are set before
     * the result is checked. Example: renaming to a name taken by another file yields 9 and the
     * folder-exists tip.
     */
    fun renameFile(): Boolean {
        if (isEdit && name != text.toString()) {
            dismissTip()
            // A new item with the old path and operation type 2 is built for every attempt.
            fileItem = FileItem()
            fileItem?.path = filePath
            fileItem?.operationType = 2
            var resultCode = -1
            if (CategoryHelper.isTypeInRangeFourMillion(fileType)) {
                if (!text?.toString().isNullOrEmpty()) {
                    newFileName = text.toString().trim()
                    // runBlocking holds the calling thread until the IO job finishes.
                    runBlocking {
                        launch(Dispatchers.IO) {
                            val sourceFile = File(fileItem?.path)
                            val targetFile = File(sourceFile.parent, newFileName)
                            // Only a free target name is handed to fileServiceAction; a missing
                            // handler leaves -1.
                            if (!targetFile.exists()) {
                                resultCode = fileServiceAction?.transferFile(
                                    context, sourceFile, targetFile
                                ) ?: -1
                            } else if (targetFile.absolutePath != sourceFile.absolutePath) {
                                // Target exists and is a different file, so the name is taken; a
                                // target equal to the source keeps -1.
                                resultCode = 9
                            }

                            // 200 marks a successful rename
                            if (resultCode == 200) {
                                name = newFileName
                                filePath = targetFile.absolutePath
                            }
                        }
                    }
                } else {
                    // Empty text restores the old name; resultCode stays -1, so the error below
                    // shows nothing.
                    setText(name)
                    clearFocus()
                }

                if (resultCode != 200) {
                    showRenameError(resultCode)
                    // On failure focus is not cleared, so the user can correct the name.
                    return true
                }
                // Reached only after a successful rename, which updated name and filePath.
                notifyChanged()
            } else FileManagerLog.debugWithTag(TAG, "cannot rename file")

            clearFocus()
        }
        return true
    }

    fun clearBackground() {
        background = null
    }

    /**
     * Codes 1, 2 and 8 come from the input filter; InputErrorHelper supplies the message.
     */
    fun showInputError(errorCode: Int) {
        val resources = context.resources ?: return
        showTip(InputErrorHelper.getInputErrorMessage(errorCode, resources))
    }

}
