package com.oplus.filemanager.category.globalsearch.controller

import android.app.Activity
import android.util.ArrayMap
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.coui.appcompat.chip.COUIChip
import com.oplus.filemanager.category.globalsearch.manager.filter.FilterItem
import com.oplus.filemanager.category.globalsearch.manager.filter.FilterManager

/**
 * The filter bar above a search result list: a header with the result count and the selected
 * filters, and a panel with every filter group of the page's category. A tapped chip and a
 * removed selection go to the listener; the selection itself is kept by the view model and
 * handed back through [updateSelectedFilter].
 */
class GlobalSearchFilterController(lifecycle: Lifecycle) : DefaultLifecycleObserver {
    private var listener: FilterPanelListener? = null
    private var root: LinearLayout? = null
    private var header: LinearLayout? = null
    private var countView: TextView? = null
    private var panel: LinearLayout? = null
    private var recyclerView: RecyclerView? = null
    private var category = Int.MIN_VALUE
    private var enabled = true
    private var selected: List<FilterItem> = emptyList()

    val isFilterPanelShowing: Boolean
        get() = panel?.visibility == View.VISIBLE

    init {
        lifecycle.addObserver(this)
    }

    /** Adds the filter bar at the top of rootView and returns it (null without a root). */
    fun initFilterView(activity: Activity, rootView: ViewGroup?, category: Int): View? {
        rootView ?: return null
        this.category = category
        root?.let { (it.parent as? ViewGroup)?.removeView(it) }
        val bar = LinearLayout(activity).apply {
            id = View.generateViewId()
            orientation = LinearLayout.VERTICAL
        }
        header = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        countView = TextView(activity).apply { setOnClickListener { onHeaderClick() } }
        header?.addView(countView)
        panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        bar.addView(header)
        bar.addView(panel)
        rootView.addView(bar, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root = bar
        refresh()
        return bar
    }

    fun inflateFilterView(activity: Activity, rootView: ViewGroup?, category: Int): View? =
        initFilterView(activity, rootView, category)

    /** A scroll of the result list closes the open panel. */
    fun bindRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && isFilterPanelShowing) {
                    hidePanel()
                }
            }
        })
    }

    fun setListener(listener: FilterPanelListener?) {
        this.listener = listener
    }

    fun setFilterPanelListener(listener: FilterPanelListener?) = setListener(listener)

    fun setCategory(category: Int) {
        if (this.category != category) {
            this.category = category
            refresh()
        }
    }

    fun isPanelShown(): Boolean = isFilterPanelShowing

    fun switchPanel() {
        if (isFilterPanelShowing) hidePanel() else showPanel()
    }

    private fun showPanel() {
        if (enabled) {
            panel?.visibility = View.VISIBLE
        }
    }

    fun hidePanel(anim: Boolean = true) {
        panel?.visibility = View.GONE
    }

    fun hideFilterView(anim: Boolean = true) = hidePanel(anim)

    fun dismissFilterPanel() = hidePanel()

    /** While the list is in select mode the filters can't be changed. */
    fun setFilterEnabled(enabled: Boolean) {
        this.enabled = enabled
        header?.isEnabled = enabled
        countView?.isEnabled = enabled
        if (!enabled) {
            hidePanel(false)
        }
    }

    fun updatePanelLayout() {
        panel?.requestLayout()
    }

    fun onConfigurationChanged() = updatePanelLayout()

    fun updateResultCount(size: Int) {
        countView?.text = size.toString()
    }

    /** The selected filter of each group; the chips show them checked. */
    fun updateSelectedFilter(select: ArrayMap<Int, FilterItem>) {
        selected = select.values.toList()
        refresh()
    }

    /** Takes every selected filter off. */
    fun clearFilter() {
        if (selected.isNotEmpty()) {
            listener?.onFilterItemRemoved(selected)
        }
    }

    /** Builds the groups and chips of the current category again. */
    fun refresh() {
        val panel = panel ?: return
        panel.removeAllViews()
        val builder = FilterChipBuilder(panel)
        FilterManager.getSupportFilters(category)?.forEach { group ->
            builder.addTitle(group.desc.orEmpty())
            builder.addFilterItems(FilterManager.getFilterItems(group)) { chip, item ->
                bindChip(chip, item)
            }
        }
    }

    private fun bindChip(chip: COUIChip, item: FilterItem) {
        chip.isCheckable = true
        chip.isChecked = selected.any { it.id == item.id && it.parent?.id == item.parent?.id }
        chip.setOnClickListener {
            if (enabled) {
                listener?.onFilterClick(item)
            }
        }
    }

    private fun onHeaderClick() {
        if (enabled) {
            // The page decides (it opens the panel only in browse mode) and calls switchPanel.
            listener?.onChangeFilterPanel()
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        owner.lifecycle.removeObserver(this)
        listener = null
        recyclerView = null
        root = null
        panel = null
        header = null
        countView = null
    }
}
