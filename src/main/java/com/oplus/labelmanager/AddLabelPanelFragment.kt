/*
 * Ties the add-label sheet to AddLabelViewModel. The caller hands in the files with setMFileList.
 * initView then inflates the layout, observes the view model and asks it for label data for those
 * files. Each selection state redraws the check boxes. checkedNames, seeded from the view model's
 * labelNames and then kept in step with the boxes, is the only record of what is checked, and
 * saving sends it to the view model together with any typed name.
 */
package com.oplus.labelmanager

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import app.filelist.FileItem
import com.coui.appcompat.panel.COUIPanelFragment

/**
 * The add-label panel of AddLabelDialogFragment: lists the labels (those every chosen file already
 * carries come checked, then the recommended and the other labels), takes a new label name, and on
 * save maps the files to the checked labels through AddLabelViewModel. The sheet closes once the
 * view model reports the mapping done (state 2).
 */
class AddLabelPanelFragment : COUIPanelFragment() {
    private var fileList: List<FileItem> = ArrayList()
    private var labelList: LinearLayout? = null
    private var nameInput: EditText? = null
    private val checkedNames = LinkedHashSet<String>()

    private val viewModel: AddLabelViewModel by lazy {
        ViewModelProvider(this)[AddLabelViewModel::class.java]
    }

    /**
     * Must run before initView, which passes this list to initLabelData; called later, the view
     * model gets the empty list.
     */
    fun setMFileList(fileList: List<FileItem>) {
        this.fileList = fileList
    }

    override fun initView(view: View?) {
        val context = context ?: return
        val content = LayoutInflater.from(context).inflate(R.layout.add_label_panel_fragment, null, false)
        (contentView as? ViewGroup)?.addView(content)
        labelList = content.findViewById(R.id.add_label_list)
        nameInput = content.findViewById(R.id.label_name)
        content.findViewById<Button>(R.id.save).setOnClickListener { saveLabels() }
        // Values that are not a LabelSelectionState are ignored.
        viewModel.selectionState.observe(viewLifecycleOwner) { state ->
            (state as? AddLabelViewModel.LabelSelectionState)?.let { showLabels(it) }
        }
        // If the parent is not a DialogFragment, state 2 leaves the sheet open.
        viewModel.stateLiveData.observe(viewLifecycleOwner) { state ->
            if (state == 2) {
                (parentFragment as? DialogFragment)?.dismiss()
            }
        }
        viewModel.initLabelData(fileList)
    }

    private fun showLabels(state: AddLabelViewModel.LabelSelectionState) {
        val list = labelList ?: return
        list.removeAllViews()
        checkedNames.clear()
        // Each new state resets the checked set to the view model's labelNames, so boxes the user
        // changed before it arrived are lost.
        checkedNames.addAll(viewModel.labelNames)
        // A name found in more than one group is shown once, at its first position, and labels
        // with a null name are left out.
        val names = LinkedHashSet<String>()
        (state.inputLabels + state.recommendedLabels + state.otherLabels).forEach { holder ->
            holder.label.name?.let { names.add(it) }
        }
        names.forEach { name ->
            list.addView(CheckBox(list.context).apply {
                text = name
                isChecked = checkedNames.contains(name)
                setOnCheckedChangeListener { _, checked ->
                    if (checked) checkedNames.add(name) else checkedNames.remove(name)
                }
            })
        }
    }

    private fun saveLabels() {
        val names = ArrayList(checkedNames)
        // Example: with Work checked, typing " Trip " saves [Work, Trip], while typing " Work " or
        // only spaces saves [Work].
        nameInput?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() && !names.contains(it) }?.let { names.add(it) }
        viewModel.mapFilesToLabels(names, fileList)
    }
}
