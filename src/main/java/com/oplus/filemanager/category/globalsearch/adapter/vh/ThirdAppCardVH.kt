/*
 * Shows a card in the search results that offers a grant or an ignore choice for third-party app
 * file search. The grant listener is attached once in init, while the ignore listener is set again
 * on each bind so that it captures the current SearchCardItem. Both click handlers are private
 * companion functions that receive the holder explicitly and log a statistics event: 1 for grant
 * and 0 for ignore. Ignoring stores a preference flag and posts the bean on the app event bus.
 */
package com.oplus.filemanager.category.globalsearch.adapter.vh

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.filelist.BaseSelectionViewHolder
import app.toolbar.ToolbarLayoutListener
import com.coui.appcompat.button.COUIButton
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseSelectionRecycleAdapter
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.PreferenceUtils
import com.velvatra.common.utils.StatisticsUtils
import com.oplus.filemanager.category.globalsearch.bean.SearchCardItem
import com.oplus.filemanager.category.globalsearch.ui.GlobalSearchActivity
import bus.AppEventBus
import globalsearch.IdRes
import globalsearch.LayoutRes
import text.TextLinkHelper

class ThirdAppCardVH(convertView: View) : BaseSelectionViewHolder(convertView, false) {

    private var descriptionTv: TextView? = null
    private var ignoreButton: TextView? = null
    private var grantButton: COUIButton? = null


    init {
        descriptionTv = convertView.findViewById(IdRes.card_discription)
        ignoreButton = convertView.findViewById(IdRes.button_ignore)
        // The text link setup is applied to the ignore button once, when the view is inflated.
        TextLinkHelper.setup(ignoreButton)
        grantButton = convertView.findViewById(IdRes.button_grant)
        grantButton?.setOnClickListener {
            onGrantClick(this, it)
        }
    }

    override fun getItemPadding(): Int {
        return MyApplication.getContext().resources.getDimensionPixelSize(DimenRes.dimen_16dp)
    }

    override fun isNotLastItem(): Boolean {
        return false
    }

    override fun isInDragHotspot(event: MotionEvent): Boolean {
        // Returning true means the whole card counts as a drag hotspot for any touch.
        return true
    }

    fun bindIgnoreClick(
        bean: SearchCardItem,
        itemRecycleAdapter: BaseSelectionRecycleAdapter,
        position: Int,
    ) {
        // Each bind replaces the previous listener, so a recycled holder never posts a bean it
        // showed earlier.
        ignoreButton?.setOnClickListener { onIgnoreClick(bean, this, it) }
    }

    companion object {
        private const val TAG = "ThirdAppCardVH"
        val layoutId: Int get() = LayoutRes.third_app_permission_card_item
        private fun onGrantClick(holder: ThirdAppCardVH, view: View) {
            FileManagerLog.info(TAG, "grantBotton onClick jumpToSettingFunctionActivity")
            val permissionUtil = Injector.injectFactory<ToolbarLayoutListener>()
            // The button's context is cast to GlobalSearchActivity and passed to the injected
            // listener, which is skipped if injection returned null.
            permissionUtil?.onActivityAttached(holder.grantButton?.context as GlobalSearchActivity)
            StatisticsUtils.statisticsThirdFileCardClick(holder.grantButton?.context, 1)
        }

        private fun onIgnoreClick(bean: SearchCardItem, holder: ThirdAppCardVH, view: View) {
            FileManagerLog.info(TAG, "ignoreBotton onClick ")
            // The ignore flag is stored as true before the event is posted, so any subscriber to
            // the event that reads the preference sees it already set.
            PreferenceUtils.putValue(key = "third_app_card_ignore", value = true)
            AppEventBus.getInstance().post("third_app_search_ignore", bean)
            StatisticsUtils.statisticsThirdFileCardClick(holder.ignoreButton?.context, 0)
        }
    }
}
