/*
 * Builds and runs the search-history panel of the global search screen: a title, a clear button, a
 * two-line flow of keyword chips, and a permission card placed below them. show inflates the panel
 * lazily through initController, attaches it to the given parent and asks the view model to load
 * history. The observed history LiveData then drives updateView, which either hides the section or
 * rebuilds the chips. After each rebuild, a one-shot pre-draw listener pads the card down by the
 * chips' shown height. addHistory raises a flag so that, if chips overflow right after a submit,
 * the entries that did not fit are removed from history once.
 */
package com.oplus.filemanager.category.globalsearch.controller

import android.graphics.drawable.RippleDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.OneShotPreDrawListener
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.velvatra.common.ColorRes
import com.coui.appcompat.button.COUIButton
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.controller.BaseLifeController
import com.velvatra.common.utils.CardColorUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.PreferenceUtils
import com.velvatra.common.utils.StatisticsUtils
import com.oplus.filemanager.category.globalsearch.ui.CommonUtil
import com.oplus.filemanager.category.globalsearch.ui.GlobalSearchActivity
import com.oplus.filemanager.category.globalsearch.ui.GlobalSearchViewModel
import com.oplus.filemanager.category.globalsearch.ui.GlobalSearchViewModel.SearchHistoryModel
import com.oplus.filemanager.category.globalsearch.view.FlowLayout
import drawable.RoundCornerDrawable
import globalsearch.IdRes
import globalsearch.LayoutRes
import app.helper.DisplayUtils
import text.TextLinkHelper
import color.ColorUtils
import app.toolbar.ToolbarLayoutListener

class GlobalSearchHistoryController(lifecycle: Lifecycle) : BaseLifeController {
    /**
     * Null until initController runs; other classes can read it but only this controller assigns
     * it.
     */
    var viewModel: GlobalSearchViewModel? = null
        private set
    private var rootView: ViewGroup? = null
    private var historyTitle: TextView? = null
    private var clearButton: ImageView? = null
    private var historyList: FlowLayout? = null
    private var cardLayout: LinearLayout? = null
    private var permissionRootLayout: ConstraintLayout? = null
    private var ignoreButton: TextView? = null
    private var grantButton: COUIButton? = null
    private var callback: SearchCallbacks? = null

    /**
     * Set by show to the latest parent and used only by removeFromParent.
     */
    private var parentView: ViewGroup? = null
    /**
     * Set by addHistory, then cleared by consumeHistoryAdded when it prunes or by the next
     * pre-draw pass.
     */
    private var historyAdded: Boolean = false

    /**
     * Registering here lets the lifecycle call onDestroy without any extra wiring by the caller.
     */
    init {
        lifecycle.addObserver(this)
    }

    /**
     * show calls this only when rootView is still null, so it runs once per controller;
     * contentRoot is also searched for the app bar.
     */
    fun initController(activity: GlobalSearchActivity, contentRoot: ViewGroup) {
        viewModel = ViewModelProvider(activity).get(GlobalSearchViewModel::class.java)
        // Observing with the activity as owner stops updates once the activity is destroyed.
        viewModel?.searchHistoryData?.observe(activity) {
            updateView(it)
        }

        // Not attached here; show adds the view to its parent afterwards.
        rootView = LayoutInflater.from(activity).inflate(LayoutRes.search_histroy, contentRoot, false) as ViewGroup
        // top 为 menu 的高度
        val appBarLayout = contentRoot.findViewById<View>(IdRes.appbar_layout)
        // Uses the app bar's current height when the bar is found in contentRoot, otherwise the
        // fixed toolbar dimension.
        val topPadding = if (appBarLayout != null) appBarLayout.getHeight() else rootView!!.getResources().getDimensionPixelOffset(DimenRes.toolbar_height)
        rootView!!.setPadding(rootView!!.getPaddingStart(), topPadding, rootView!!.getPaddingRight(), rootView!!.getPaddingBottom())
        FileManagerLog.info(
            TAG,
            "initController set paddingTop $topPadding, get PaddingTop ${rootView!!.getPaddingTop()}",
        )
        historyTitle = rootView?.findViewById(IdRes.search_history_title)
        DisplayUtils.setTextSizeWithScale(activity, historyTitle, 4)
        clearButton = rootView?.findViewById(IdRes.search_history_clear)
        clearButton?.setOnClickListener {
            viewModel?.clearSearchHistory()
            StatisticsUtils.statisticsCommonEvent(MyApplication.context, "history_record_clearup")
        }

        historyList = rootView?.findViewById(IdRes.search_history_list)
        historyList?.apply {
            // Chips that do not fit in two lines are not placed and are reported to the listener
            // set below.
            setMaxLine(2)
            setMGravity(-1)
            // Overflowed chips are pruned only when consumeHistoryAdded allows it. For example, if
            // a submit leaves three chips that do not fit, those three entries are removed from
            // history once; later layouts that drop chips remove nothing.
            setOnNotAddViewListener { notAddViewList ->
                if (consumeHistoryAdded(notAddViewList)) {
                    val removeList: MutableList<SearchHistoryModel> = ArrayList<SearchHistoryModel>()
                    for (view in notAddViewList) {
                        // The tag is set in bindHistoryChips, and views without a model tag are
                        // skipped.
                        val item = view?.getTag(IdRes.search_history_keyword)
                        if (item is SearchHistoryModel) {
                            removeList.add(item)
                        }
                    }
                    viewModel?.removeHistory(removeList)
                }
            }
        }

        initCardView(activity)
    }

    fun initCardView(activity: GlobalSearchActivity) {
        cardLayout = rootView?.findViewById(IdRes.card_parent_layout)
        // Visibility is decided from CommonUtil.checkNeedInit before the card's inner views are
        // looked up.
        updatePermissionVisibility()

        permissionRootLayout = rootView?.findViewById(IdRes.permission_root_layout)
        val cardColor: Int = CardColorUtils.getCardBackgroundColor(activity)
        val cornerRadius: Int = ColorUtils.getAttrDimension(activity, ColorRes.couiRoundCornerM)
        permissionRootLayout?.background = RoundCornerDrawable(cornerRadius, cardColor)
        // The cast needs permission_root_layout to exist in the inflated layout; if it is null,
        // this line throws.
        val params = permissionRootLayout?.layoutParams as MarginLayoutParams
        params.marginStart = 0
        params.marginEnd = 0
        ignoreButton = rootView?.findViewById(IdRes.button_ignore)
        TextLinkHelper.setup(ignoreButton)
        grantButton = rootView?.findViewById(IdRes.button_grant)

        // Ignore hides the card, stores a preference flag and reports click type 0; grant reports
        // type 1.
        ignoreButton?.setOnClickListener {
            cardLayout?.visibility = View.GONE
            PreferenceUtils.putValue(key = "third_app_card_ignore", value = true)
            StatisticsUtils.statisticsThirdFileCardClick(
                ignoreButton?.context,
                0,
            )
        }
        grantButton?.setOnClickListener {
            // When the injector returns null, the grant click only records the statistic.
            val toolbar = Injector.injectFactory<ToolbarLayoutListener>()
            toolbar?.onActivityAttached(activity)
            StatisticsUtils.statisticsThirdFileCardClick(
                grantButton?.context,
                1,
            )
        }
    }

    /**
     * With no view model the result is false, so no pruning can follow.
     */
    fun addHistory(txt: String) {
        val result = viewModel?.onQueryTextSubmit(txt) ?: false
        historyAdded = result
        FileManagerLog.debugWithTag(TAG, "addHistory result:$result")
    }

    /**
     * Only detaches the view; rootView is kept, so a later show re-attaches it without inflating
     * again.
     */
    fun removeFromParent() {
        rootView?.let {
            parentView?.removeView(rootView)
        }
    }

    /**
     * historyList itself is not nulled, so calling show again after this would not re-initialize.
     */
    override fun onDestroy() {
        parentView = null
        callback = null
        historyList?.release()
    }

    fun setSearchCallback(callback: SearchCallbacks?) {
        this.callback = callback
    }

    /**
     * Returns null and changes nothing when parent is null. Repeated calls do not add the view
     * twice, but each call reloads history.
     */
    fun show(act: GlobalSearchActivity, parent: ViewGroup?): ViewGroup? {
        if (parent == null) {
            FileManagerLog.warnWithTag(TAG, "show failed: parent is null")
            return null
        }
        if (rootView == null) {
            initController(act, parent)
        }
        if (parent.indexOfChild(rootView) == -1) {
            parent.addView(rootView)
        }
        viewModel?.loadSearchHistory()
        parentView = parent
        return rootView
    }

    fun updatePermissionVisibility() {
        if (CommonUtil.checkNeedInit()) {
            cardLayout?.visibility = View.VISIBLE
        } else {
            cardLayout?.visibility = View.GONE
        }
    }

    /**
     * Every call removes all chips and builds them again; a null key shows as an empty chip.
     */
    fun bindHistoryChips(list: List<SearchHistoryModel>) {
        historyList?.apply {
            removeAllViews()
            val item = FilterChipBuilder(this, chipLayoutRes = LayoutRes.search_history_keyword_item)
            list.forEach { chip ->
                item.addChip(chip.key ?: "") {
                    it.setOnClickListener { view ->
                        val datu = view.background as? RippleDrawable
                        datu?.jumpToCurrentState()
                        callback?.onHistoryClick(chip.key)
                        StatisticsUtils.statisticsCommonEvent(MyApplication.context, "history_record_click")
                    }
                    // This tag is how the overflow listener maps an unplaced view back to its
                    // history entry.
                    it.setTag(IdRes.search_history_keyword, chip)
                }
            }
        }
        // Each bind registers a fresh listener, so the card offset tracks the newest chip layout.
        observeLayoutHeight()
    }

    fun observeLayoutHeight() {
        // Runs once, just before the next draw, when the chips' shown height is known. The card is
        // padded by that height so it sits below the chips. The chips are measured by then, so a
        // submit's chance to prune ends here.
        historyList?.let { OneShotPreDrawListener.add(it) {
                historyAdded = false
                val showHeight = historyList?.getShowedHight()
                FileManagerLog.info(TAG, "onPreDraw showHeight $showHeight")
                // -1 counts as no measurement. For example, a shown height of 120 gives the card
                // 120 px of top padding.
                if ((showHeight != null) && (showHeight != -1)) {
                    cardLayout?.setPadding(0, showHeight, 0, 0)
                }
            }
        }
    }

    // True only once after a history entry was just added and some chips did not fit
    fun consumeHistoryAdded(notAddViewList: List<*>): Boolean {
        // An empty overflow list leaves the flag set; the pre-draw after the chips are bound
        // clears it, so a later layout that drops chips prunes nothing.
        val result = historyAdded && !notAddViewList.isEmpty()
        // Clearing here means later overflow reports from the same layout do not prune again.
        if (result) {
            historyAdded = false
        }
        return result
    }

    /**
     * The card's visibility is not changed here; only its top offset is reset when history is
     * empty, so it moves up to the top.
     */
    private fun updateView(list: MutableList<SearchHistoryModel>?) {
        if (list.isNullOrEmpty()) {
            FileManagerLog.debugWithTag(TAG, "updateView: history is empty")
            historyTitle?.visibility = View.GONE
            clearButton?.visibility = View.GONE
            historyList?.visibility = View.GONE
            cardLayout?.setPadding(0, 0, 0, 0)
            return
        }

        historyTitle?.visibility = View.VISIBLE
        clearButton?.visibility = View.VISIBLE
        historyList?.apply {
            visibility = View.VISIBLE
            bindHistoryChips(list)
        }
    }

    companion object {
        private const val TAG = "GlobalSearchHistoryController"
    }
}
