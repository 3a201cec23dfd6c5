package labeltips

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout

/**
 * The label page's hint line, at the foot of the page's app bar below the search entry (so the list
 * starts below it, and it goes with the page when another tab shows). It hides once the list is dragged.
 */
class LabelTipsView(private val activity: Activity) {
    private var textView: TextView? = null
    private var appBarLayout: AppBarLayout? = null
    private var recyclerView: RecyclerView? = null
    private var tipsVisible = true
    private var shown = false

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                hide()
            }
        }
    }

    fun attach(recyclerView: RecyclerView?, appBarLayout: AppBarLayout?) {
        this.recyclerView = recyclerView
        this.appBarLayout = appBarLayout
        recyclerView?.addOnScrollListener(scrollListener)
    }

    /** Shows [text] in a line [height] px high below the app bar's views ([top], the anchor's foot in the window, is where it lands). */
    fun show(text: CharSequence, top: Int, height: Int) {
        val bar = appBarLayout ?: return
        val view = textView ?: TextView(activity).also {
            it.gravity = Gravity.CENTER
            bar.addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
            textView = it
        }
        view.text = text
        view.layoutParams = view.layoutParams.also { it.height = height }
        shown = true
        view.visibility = if (tipsVisible) View.VISIBLE else View.GONE
    }

    fun hide() {
        shown = false
        textView?.visibility = View.GONE
    }

    /** Lets a shown tip appear (true) or keeps it out of sight (false) without ending it. */
    fun setTipsVisible(show: Boolean) {
        tipsVisible = show
        textView?.visibility = if (show && shown) View.VISIBLE else View.GONE
    }

    /** Removes the hint and its listeners. */
    fun release() {
        recyclerView?.removeOnScrollListener(scrollListener)
        recyclerView = null
        appBarLayout = null
        textView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        textView = null
        shown = false
        LabelTipsHelper.remove(activity)
    }
}
