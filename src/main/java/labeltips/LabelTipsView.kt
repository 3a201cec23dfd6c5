package labeltips

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout

/**
 * The label page's hint line, laid over the activity's content below the search entry. It moves
 * with the app bar and hides once the list is dragged.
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

    private val offsetListener = AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
        textView?.translationY = verticalOffset.toFloat()
    }

    fun attach(recyclerView: RecyclerView?, appBarLayout: AppBarLayout?) {
        this.recyclerView = recyclerView
        this.appBarLayout = appBarLayout
        recyclerView?.addOnScrollListener(scrollListener)
        appBarLayout?.addOnOffsetChangedListener(offsetListener)
    }

    /** Shows [text] in a line [height] px high whose top is at [top] px in the window. */
    fun show(text: CharSequence, top: Int, height: Int) {
        val content = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
        val view = textView ?: TextView(activity).also {
            it.gravity = Gravity.CENTER
            content.addView(it)
            textView = it
        }
        view.text = text
        view.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height).apply {
            topMargin = top
        }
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
        appBarLayout?.removeOnOffsetChangedListener(offsetListener)
        recyclerView = null
        appBarLayout = null
        textView?.let { (it.parent as? FrameLayout)?.removeView(it) }
        textView = null
        shown = false
        LabelTipsHelper.remove(activity)
    }
}
