/*
 * Drives a COUISearchBar taken from a toolbar menu item's action view and forwards what the user
 * does to a SearchCallbacks listener. showAnimateSearchView sets up the bar once, then shows it
 * through setSearchHeaderVisible and reports onSearchShown. The shared textWatcher sends each text
 * change to onSearchTextChanged and the search or send keyboard action to onSearchSubmit.
 * markDelayedFocus must be called before a show for the bar to be briefly disabled. The controller
 * observes the lifecycle passed to it, and onDestroy drops the bar, the listener and any pending
 * re-enable.
 */
package com.oplus.filemanager.category.globalsearch.controller

import android.app.Activity
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.coui.appcompat.searchview.COUISearchBar
import com.coui.appcompat.toolbar.COUIToolbar
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.controller.BaseLifeController
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import cloud.CloudDriveNotifier
import dmpsearch.DmpSearchService
import app.compat.FeatureCompat

class SearchController(lifecycle: Lifecycle) : BaseLifeController {

    /**
     * Null until showAnimateSearchView finds a COUISearchBar, and again after onDestroy; every
     * method reaches it through a safe call, so they do nothing in those states.
     */
    private var searchBar: COUISearchBar? = null
    private var searchListener: SearchCallbacks? = null

    /**
     * Read and reset by the next visible setSearchHeaderVisible, so it affects only one show.
     */
    private var needsDelayedFocus = false
    /**
     * Set by showSearchHeader and cleared on hide, so repeated show calls do not run showInToolBar
     * again.
     */
    private var inToolbar = false

    /**
     * Kept so onDestroy can remove the re-enable that may still be pending.
     */
    private var focusRunnable: Runnable? = null

    init {
        lifecycle.addObserver(this)
    }

    fun clearSearchBarFocus() {
        searchBar?.clearFocus()
    }

    /**
     * Enabling also clears focus; disabling leaves focus where it is.
     */
    fun setSearchBarEnabled(enabled: Boolean) {
        if (enabled) clearSearchBarFocus()
        searchBar?.isEnabled = enabled
    }

    fun getSearchText(): CharSequence? {
        return searchBar?.searchEditText?.text
    }

    fun getSearchEditText2(): EditText? {
        return searchBar?.searchEditText
    }

    fun closeSoftInput() {
        searchBar?.openSoftInput(false)
    }

    /**
     * Appends a length filter and keeps the existing ones: with 2 filters already set, the new
     * array has 3 entries and the length filter at index 2. Away from large screens the limit
     * stays 500 and the service lookup result is passed to CloudDriveNotifier instead.
     */
    fun setInputTextLengthFilter(text: EditText) {
        // Input is limited to 50 characters when the search service asks for it, otherwise to 500
        var maxLength = 500
        if (FeatureCompat.isLargeScreenOs()) {
            val dmpSearch = Injector.injectFactory<DmpSearchService>()
            if (dmpSearch != null && dmpSearch.isSearchLimited()) {
                maxLength = 50
            }
        } else {
            CloudDriveNotifier.notifyResult(Injector.injectFactory<DmpSearchService>())
        }
        val filter = InputFilter.LengthFilter(maxLength)

        val oldFilters = text.filters
        // Null filters count as zero, so the new array holds only the length filter.
        val length = oldFilters?.size ?: 0
        val newFilters = arrayOfNulls<InputFilter>(length + 1)

        System.arraycopy(oldFilters, 0, newFilters, 0, length)
        newFilters[length] = filter

        text.filters = newFilters
    }

    fun setupNavigation(activity: Activity, bar: COUISearchBar) {
        FileManagerLog.debugWithTag("SearchController", "setSearchAnimateType $searchBar")
        bar.setSearchAnimateType(1)
        bar.setNavigationViewDrawable(ContextCompat.getDrawable(activity, couiappcompat.R.drawable.coui_back_arrow))
        // The back arrow finishes the whole activity rather than only closing the search bar.
        bar.navigationView?.setOnClickListener {
            onBackClick(activity, it)
        }
    }

    fun markDelayedFocus() {
        needsDelayedFocus = true
    }

    /**
     * A failure in removing the callback is logged and does not stop the references from being
     * cleared.
     */
    override fun onDestroy() {
        try {
            searchBar?.removeCallbacks(focusRunnable)
        } catch (e: Exception) {
            FileManagerLog.errorWithTag("SearchController", e.message)
        }
        searchBar = null
        searchListener = null
    }

    /**
     * setText also fires the text watcher, so the listener sees onSearchTextChanged even when
     * submit is false. A submit is sent only when asked for and the query is not empty.
     */
    fun setQueryText(query: CharSequence, submit: Boolean) {
        getSearchEditText2()?.apply {
            setText(query)
            setSelection(query.length)
        }

        if (submit && query.isNotEmpty()) {
            searchListener?.onSearchSubmit(query.toString())
        }
    }

    fun setSearchHeaderVisible(isVisible: Boolean) {
        FileManagerLog.debugWithTag("SearchController", "setSearchHeaderVisible isVisible = $isVisible")
        searchBar?.let {
            if (isVisible) {
                if (!inToolbar) showSearchHeader(this)

                // The bar is disabled now and re-enabled by the runnable 100 ms later;
                // setSearchBarEnabled(true) also clears focus.
                if (needsDelayedFocus) {
                    setSearchBarEnabled(false)
                    focusRunnable = Runnable { enableSearchBarDelayed(this) }
                    it.postDelayed(focusRunnable, 100)
                }
                FileManagerLog.debugWithTag("SearchController", "setSearchHeaderVisible layoutParams=${it.layoutParams}")
                // The bar's height is set to MATCH_PARENT whether or not it already has layout
                // params.
                if (it.layoutParams == null) {
                    it.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                } else {
                    it.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                }

                needsDelayedFocus = false
            } else {
                // Hiding resets inToolbar so that the next show puts the bar back in the toolbar.
                it.hideInToolBar()
                inToolbar = false
            }
        }
    }

    fun showAnimateSearchView(activity: Activity, toolbar: COUIToolbar, menuId: Int, searchListener: SearchCallbacks, showTitle: Boolean = false, softInputEnable: Boolean = true) {
        FileManagerLog.debugWithTag("SearchController", "showAnimateSearchView")
        this.searchListener = searchListener
        // Setup happens only on the first call; later calls just swap the listener and show the
        // bar again. If the action view is not a COUISearchBar, searchBar stays null and nothing
        // is shown or reported.
        if (searchBar == null) {
            toolbar.menu?.findItem(menuId)?.let {
                val actionView = it.actionView
                searchBar = (actionView as? COUISearchBar)?.apply {
                    if (showTitle) {
                        setupNavigation(activity, this)
                    }
                    setInputMethodAnimationEnabled(softInputEnable)
                    showInToolBar()
                    setAtBehindToolBar(toolbar, Gravity.TOP, it)
                    searchEditText.setHint(StringRes.search_hide_text)
                    // The functional button reports onSearchCancel and does not clear the text
                    // itself.
                    functionalButton.setOnClickListener { iv ->
                        onFunctionalButtonClick(this@SearchController, iv)
                    }
                    val spaceStart = context.resources.getDimensionPixelOffset(couiappcompat.R.dimen.coui_search_view_padding_start_in_toolbar)
                    val spaceEnd = context.resources.getDimensionPixelOffset(couiappcompat.R.dimen.coui_search_view_padding_end_in_toolbar)
                    setPaddingRelative(spaceStart, 0, spaceEnd, 0)
                    searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(DimenRes.font_size_14).toFloat())
                    // The same object handles both text changes and editor actions.
                    searchEditText?.addTextChangedListener(textWatcher)
                    searchEditText?.setOnEditorActionListener(textWatcher)
                    setInputTextLengthFilter(searchEditText)
                    // The animated search icon is made non-clickable and disabled.
                    val titleIcon: ImageView? = this.findViewById(couiappcompat.R.id.animated_search_icon)
                    titleIcon?.apply {
                        isClickable = false
                        isEnabled = false
                    }
                }
            }
        }

        searchBar?.let {
            FileManagerLog.debugWithTag("SearchController", "showAnimateSearchView: toolHeight=${toolbar.height}")
            setSearchHeaderVisible(true)
            this.searchListener?.onSearchShown()
        }
    }

    fun showSoftInput() {
        searchBar?.openSoftInput(true)
    }

    companion object {
        private fun onBackClick(activity: Activity, iv: View) {
            activity.finish()
        }

        private fun enableSearchBarDelayed(controller: SearchController) {
            controller.setSearchBarEnabled(true)
        }

        /**
         * Input method animation is turned off around showInToolBar and then turned on again.
         */
        private fun showSearchHeader(controller: SearchController) {
            controller.inToolbar = true
            controller.searchBar?.apply {
                this.setInputMethodAnimationEnabled(false)
                this.showInToolBar()
                this.setInputMethodAnimationEnabled(true)
            }
        }

        private fun onFunctionalButtonClick(controller: SearchController, view: View) {
            controller.searchListener?.onSearchCancel()
        }
    }

    private val textWatcher = object : TextWatcher, TextView.OnEditorActionListener {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        // Runs for typed and programmatic changes alike, each one forwarding the full current
        // text.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            s?.let {
                searchListener?.onSearchTextChanged(it.toString())
            }
        }
        // Sets the quick delete button's accessibility label again after every edit.
        override fun afterTextChanged(s: Editable?) {
            searchBar?.quickDeleteButton?.apply {
                contentDescription =
                    MyApplication.getAppContext()
                        .resources.getString(StringRes.search_history_clear)
            }
        }

        // Returning true for send or search consumes the action; any other action returns false
        // and keeps the default handling.
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchListener?.onSearchSubmit(v?.text.toString())
                return true
            }
            return false
        }
    }

}
