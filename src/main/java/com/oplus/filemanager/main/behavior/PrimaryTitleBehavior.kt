package com.oplus.filemanager.main.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.coui.appcompat.toolbar.COUIToolbar
import com.oplus.filemanager.R

/**
 * The title bar of the side list page (MainParentFragment): it shows the page title on the tool
 * bar and, once [initBehavior] names the list, shows the divider under the bar only while the list
 * is scrolled away from its top.
 */
class PrimaryTitleBehavior(context: Context, attributeSet: AttributeSet? = null) :
    CoordinatorLayout.Behavior<View>(context, attributeSet) {

    private var toolbar: COUIToolbar? = null
    private var dividerLine: View? = null

    fun initBehavior(rootView: ViewGroup?, listId: Int) {
        val root = rootView ?: return
        toolbar = root.findViewById(R.id.toolbar) as? COUIToolbar
        dividerLine = root.findViewById(R.id.divider_line)
        val list = root.findViewById<View>(listId) as? RecyclerView ?: return
        dividerLine?.alpha = 0f
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                dividerLine?.alpha = if (recyclerView.canScrollVertically(-1)) 1f else 0f
            }
        })
    }

    /** [show] false leaves the tool bar without a title. */
    fun updateTitle(title: String, show: Boolean) {
        toolbar?.title = if (show) title else ""
    }
}
