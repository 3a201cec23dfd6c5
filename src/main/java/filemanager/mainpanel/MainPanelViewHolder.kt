/*
 * A minimal holder that logs, then passes its item view to a callback supplied by the caller,
 * which does all of the view setup.
 */
package filemanager.mainpanel

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velvatra.common.utils.LogUtils

class MainPanelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    companion object {
        private const val TAG = "MainPanelViewHolder"
    }

    fun initItemView(onItemInitViewCallback: (View) -> Unit) {
        LogUtils.d(
            TAG,
            "bindData"
        )
        onItemInitViewCallback(itemView)
    }

}
