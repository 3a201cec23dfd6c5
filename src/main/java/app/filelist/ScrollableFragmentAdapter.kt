/*
 * Base adapter for paged fragments that lets callers jump straight to a page. It keeps the
 * RecyclerView it is attached to, and scrollToPage checks the position against itemCount before
 * scrolling that view. Calls made before attachment do nothing.
 */
package app.filelist

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.coui.appcompat.viewpager.adapter.COUIFragmentStateAdapter

/**
 * 添加滚动功能的Fragment适配器
 * 
 * 扩展COUIFragmentStateAdapter，添加页面滚动功能
 * 通过RecyclerView直接滚动到指定页面
 * 
 * 主要功能：
 * - 页面位置管理：维护RecyclerView引用用于滚动控制
 * - 页面切换：通过RecyclerView.scrollToPosition()实现页面切换
 * - 生命周期管理：在视图附加时自动保存RecyclerView引用
 * - 边界检查：确保滚动位置在有效范围内
 * 
 * @param fragmentActivity 承载Fragment的宿主Activity
 */
abstract class ScrollableFragmentAdapter(
    fragmentActivity: FragmentActivity
) : COUIFragmentStateAdapter(fragmentActivity) {
    
    /** RecyclerView引用，用于滚动控制，附加到RecyclerView后才有值 */
    private var recyclerView: RecyclerView? = null
    
    /**
     * 滚动到指定页面位置
     * 
     * 包含边界检查，确保滚动位置在有效范围内
     * 
     * @param position 目标页面位置，从0开始
     */
    fun scrollToPage(position: Int) {
        // 边界检查：确保位置在有效范围内
        if (position >= 0 && position < itemCount) {
            // 通过RecyclerView执行滚动，如果RecyclerView为空则不执行操作
            recyclerView?.scrollToPosition(position)
        }
    }
    
    /**
     * 当适配器附加到RecyclerView时回调
     * 
     * 调用父类实现后保存RecyclerView引用，用于后续的滚动控制
     * 
     * @param recyclerView 附加的RecyclerView实例
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Attaching to another RecyclerView replaces the stored reference, so scrollToPage acts on
        // the most recent one.
        this.recyclerView = recyclerView
    }
}
