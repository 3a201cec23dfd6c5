/*
 * Holds an ad slot row: it binds no file details and only moves a supplied ad layout into
 * ad_container_top, skipping the move while that container already has a child.
 */
package albumset.holder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.utils.FileInfo

/**
 * 说明：广告位 ViewHolder
 */
class AdViewHolder(convertView: View) : AlbumSetViewHolder(convertView) {

    val adContainer: LinearLayout? =
        itemView.findViewById(ViewIdResIds.ad_container_top)

    override fun fillDetail(context: Context, file: FileInfo, threadManager: ThreadManager) {
        // 广告位无需填充详情
    }

    /**
     * 将广告View挂到容器中
     */
    fun setAdLayout(layout: RelativeLayout?) {
        // 已挂载则不重复添加
        if (adContainer != null && adContainer.childCount > 0) return
        if (layout != null) {
            // Clears all children of the layout's current parent so that addView below does not
            // fail on a view that already has a parent.
            layout.parent?.let { (it as ViewGroup).removeAllViews() }
            adContainer?.let {
                it.removeAllViews()
                it.addView(layout)
            }
        }
    }
}
