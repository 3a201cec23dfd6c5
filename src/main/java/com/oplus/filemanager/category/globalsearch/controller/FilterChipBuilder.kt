/*
 * Builds filter UI inside a given root ViewGroup by inflating titles, chips and chip groups from
 * layout resources and appending them to root in call order. addFilterItems puts one chip per
 * FilterItem into a new ChipGroup and records those chips in chips. addChip puts a single chip
 * straight into root and does not record it.
 */
package com.oplus.filemanager.category.globalsearch.controller

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.coui.appcompat.chip.COUIChip
import com.velvatra.common.DimenRes
import com.google.android.material.chip.ChipGroup
import com.oplus.filemanager.category.globalsearch.manager.filter.FilterItem
import com.velvatra.common.utils.TextViewUtils
import globalsearch.LayoutRes

class FilterChipBuilder(
    val root: ViewGroup,
    val titleLayoutRes: Int = LayoutRes.search_filter_title,
    val groupLayoutRes: Int = LayoutRes.search_filter_group,
    val chipLayoutRes: Int = LayoutRes.search_filter_item,
) {
    val chips = arrayListOf<COUIChip>()

    /**
     * A null or empty list still adds an empty group to root. The callback runs before the chip
     * joins the group, so it can set listeners or checked state first.
     */
    fun addFilterItems(list: List<FilterItem>?, onItemBound: ((COUIChip, FilterItem) -> Unit)?) {
        val inflater = LayoutInflater.from(root.context)
        val group = inflater.inflate(groupLayoutRes, root, false) as? ChipGroup
        list?.forEach { item ->
            val chip = inflater.inflate(chipLayoutRes, root, false) as? COUIChip
            chip?.apply {
                this.text = item.desc
                TextViewUtils.setMaxLines(this, 4)
                onItemBound?.invoke(this, item)
                group?.addView(this)
                chips.add(this)
            }
        }
        root.addView(group)
    }

    fun addChip(msg: String, callback: ((COUIChip) -> Unit)?) {
        val inflater = LayoutInflater.from(root.context)
        val chip = inflater.inflate(chipLayoutRes, root, false) as COUIChip
        chip.text = msg
        callback?.invoke(chip)
        root.addView(chip)
    }

    /**
     * marginStart is a dimension resource id that is turned into pixels, not a pixel value;
     * passing null keeps whatever margin the title layout sets.
     */
    fun addTitle(title: String, marginStart: Int? = DimenRes.dimen_16dp) {
        val inflater = LayoutInflater.from(root.context)
        val titleView = inflater.inflate(titleLayoutRes, root, false) as TextView
        titleView.text = title
        marginStart?.let {
            (titleView.layoutParams as? ViewGroup.MarginLayoutParams)?.marginStart =
                root.context.resources.getDimensionPixelSize(it)
        }
        root.addView(titleView)
    }
}
