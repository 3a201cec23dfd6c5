/*
 * Builds the panel's list in code, adds it to the panel's content view, fills it from the
 * activity-scoped CardSettingViewModel's sources and keeps the radio mark in step with
 * selectedType. Save looks up the source whose type equals the adapter's checked id, passes it to
 * the view model's save, then dismisses the parent sheet. Cancel only dismisses. The dismiss
 * listener on the parent sheet then removes the activity's task.
 */
package com.oplus.filemanager.cardwidget.recent.setting

import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.COUIRecyclerView
import androidx.recyclerview.widget.LinearLayoutManager
import app.label.adapter.LabelListAdapter
import cardsetting.CardSettingViewModel
import cardwidget.R
import com.coui.appcompat.panel.COUIBottomSheetDialogFragment
import com.coui.appcompat.panel.COUIPanelFragment
import labeldata.LabelItem

/**
 * The recent files card's setting panel: the sources the card can show, one checked; save stores
 * the checked one for the card, and closing the panel in any way ends the setting screen.
 */
class RecentCardSettingPanelFragment : COUIPanelFragment() {

    private var viewModel: CardSettingViewModel? = null
    private var sourceAdapter: LabelListAdapter? = null

    override fun initView(view: View) {
        super.initView(view)
        val activityNow = activity ?: return
        // The view model is scoped to the activity, so the panel reads the same sources and
        // selected type as the activity and anything else scoped to it.
        val settingVM = ViewModelProvider(activityNow)[CardSettingViewModel::class.java]
        viewModel = settingVM
        // The rows are the label pick list's (name and radio button), a source's type as the row id.
        val adapter = LabelListAdapter(activityNow, settingVM.selectedType.value?.toLong() ?: 0L, ArrayList())
        sourceAdapter = adapter
        val list = COUIRecyclerView(activityNow)
        list.layoutManager = LinearLayoutManager(activityNow)
        list.adapter = adapter
        (contentView as? ViewGroup)?.addView(list, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        settingVM.sources.observe(viewLifecycleOwner) { sources ->
            adapter.setLabels(sources.mapTo(ArrayList()) { LabelItem(it.type.toLong(), it.name) })
        }
        // Each change moves the mark: the new id is stored, findSelectedIndex recomputes the row
        // that holds it, and the whole list is redrawn.
        settingVM.selectedType.observe(viewLifecycleOwner) { type ->
            adapter.selectedLabelId = type.toLong()
            adapter.findSelectedIndex()
            adapter.notifyDataSetChanged()
        }
        initToolbar()
        (parentFragment as? COUIBottomSheetDialogFragment)?.setOnDismissListener {
            activity?.finishAndRemoveTask()
        }
    }

    private fun initToolbar() {
        // The drag handle is hidden and the toolbar, with its cancel and save items, is shown in
        // its place.
        dragView.visibility = View.INVISIBLE
        toolbar.visibility = View.VISIBLE
        toolbar.title = toolbar.context.getString(R.string.label_add_recent_file_title)
        toolbar.setIsTitleCenterStyle(true)
        toolbar.inflateMenu(R.menu.menu_lable_setting)
        toolbar.menu.findItem(R.id.cancel).setOnMenuItemClickListener {
            dismissPanel()
            true
        }
        toolbar.menu.findItem(R.id.save).setOnMenuItemClickListener {
            // The checked id is the type of the last tapped row, as a Long. If no source has that
            // type, or the sources have no value yet, nothing is saved, but the panel still
            // closes.
            val checkedType = sourceAdapter?.selectedLabelId
            viewModel?.sources?.value?.firstOrNull { it.type.toLong() == checkedType }?.let { viewModel?.save(it) }
            dismissPanel()
            true
        }
    }

    private fun dismissPanel() {
        (parentFragment as? COUIBottomSheetDialogFragment)?.dismiss()
    }
}
