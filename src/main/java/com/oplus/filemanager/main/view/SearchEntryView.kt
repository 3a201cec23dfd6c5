/*
 * A search bar that acts as a launch button: its text field never takes input, and a tap on it
 * starts global search through an injected controller. A second image, styled from XML attributes,
 * can be shown beside it. Offset listeners on an AppBarLayout shrink the bar as the app bar
 * collapses, and can also hide it once fully collapsed. If both listeners are bound, they share
 * lastScrollRatio and the animing flag.
 */
package com.oplus.filemanager.main.view

import android.app.Activity
import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.coui.appcompat.searchview.COUISearchBar
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.Log
import com.velvatra.common.utils.StatisticsUtils
import com.google.android.material.appbar.AppBarLayout
import search.GlobalSearchController
import styles.MainStyleables
import views.ViewIds
import kotlin.math.abs

class SearchEntryView : COUISearchBar {

    var hintText: TextView? = null
    var recordImg: ImageView? = null
    private var lastScrollRatio: Float = 0f
    /**
     * Set through setAniming and cleared by either offset listener when the app bar is fully
     * collapsed.
     */
    private var animing = false

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // The image view must exist before the styled attributes give it a drawable and
        // visibility.
        initSearchViews()
        applyStyledAttributes(context, attrs)
        initClickListeners()
    }

    private fun initSearchViews() {
        recordImg = ImageView(context).also { addView(it) }
        val searchEditText: EditText? = getSearchEditText()
        // With no focus and no input type, a tap never opens a keyboard and reaches the bar's own
        // click listener.
        searchEditText?.apply {
            focusable = View.NOT_FOCUSABLE
            inputType = InputType.TYPE_NULL
        }
        // Not clickable, so the icon does not consume taps meant for the bar.
        findViewById<ImageView>(ViewIds.animated_search_icon)?.apply {
            isClickable = false
            isEnabled = false
        }
    }

    fun applyStyledAttributes(context: Context, attrs: AttributeSet?) {
        context.obtainStyledAttributes(attrs, MainStyleables.SearchEntryView).apply {
            if (hasValue(MainStyleables.SearchEntryView_recordIcon)) {
                recordImg?.setImageDrawable(
                    getDrawable(MainStyleables.SearchEntryView_recordIcon)
                )
            }
            // The showRecord attribute defaults to false, so the image stays GONE unless the
            // layout asks for it.
            setRecordVisible(getBoolean(MainStyleables.SearchEntryView_showRecord, false))
            // Recycled only after every attribute has been read.
            recycle()
        }
    }

    private fun setRecordVisible(visible: Boolean) {
        recordImg?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun initClickListeners() {
        isClickable = true
        setOnClickListener { startToSearchActivity() }
        recordImg?.setOnClickListener { openBreenoActivity() }
    }

    fun setAniming(animing: Boolean) {
        this.animing = animing
    }

    /**
     * Keeps the record image's enabled state in step with the bar.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        recordImg?.isEnabled = enabled
    }

    private fun openBreenoActivity() {
        Log.d(TAG, "start to breeno activity")
    }

    private fun startToSearchActivity() {
        Log.d(TAG, "start to global search activity")
        StatisticsUtils.statisticsCommonEvent(MyApplication.getAppContext(), "action_search")
        val searchApi: GlobalSearchController? = Injector.injectFactory<GlobalSearchController>()
        // The cast requires the view to be hosted by an Activity context.
        searchApi?.startGlobalSearch(context as Activity, Int.MIN_VALUE, null, null)
    }

    fun bindShrinkListener(appBarLayout: AppBarLayout?) {
        appBarLayout?.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { layout, verticalOffset ->
            if (layout == null || appBarLayout.totalScrollRange == 0) {
                return@OnOffsetChangedListener
            }
            // For example, a totalScrollRange of 200 and a verticalOffset of -50 give a ratio of
            // 0.25, so the bar is drawn at 0.75 of its height.
            val scrollRatio = abs(verticalOffset).toFloat() / appBarLayout.totalScrollRange
            // Skips repeated callbacks with the same ratio, so the height is not recomputed.
            if (lastScrollRatio == scrollRatio) {
                return@OnOffsetChangedListener
            }
            lastScrollRatio = scrollRatio
            setSearchViewAnimateHeightPercent(1 - scrollRatio)
            if (scrollRatio == 1.0f) {
                animing = false
            }
        })
    }

    fun bindVisibilityListener(appBarLayout: AppBarLayout?) {
        appBarLayout?.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { layout, verticalOffset ->
            val scrollRatio = abs(verticalOffset).toFloat() / appBarLayout.totalScrollRange
            // Shows the bar again as soon as the app bar starts to expand. This check runs before
            // the null and zero-range checks.
            if (visibility == View.GONE && scrollRatio < 1.0f) {
                visibility = View.VISIBLE
            }
            if (layout == null || appBarLayout.totalScrollRange == 0) {
                return@OnOffsetChangedListener
            }
            if (lastScrollRatio == scrollRatio) {
                return@OnOffsetChangedListener
            }
            lastScrollRatio = scrollRatio
            setSearchViewAnimateHeightPercent(1 - scrollRatio)
            if (scrollRatio == 1.0f) {
                animing = false
                // Hidden only at a ratio of exactly 1.0, which means the app bar is fully
                // collapsed.
                visibility = View.GONE
            }
        })
    }

    companion object {
        private const val TAG = "SearchEntryView"
    }

}
