package app.callback

import android.view.View
import category.MainCategoryItem

/**
 * 列表项点击事件监听器接口
 * 定义列表项的点击和长按事件处理方法
 */
interface ItemClickListener {

    /**
     * 列表项点击事件回调
     * @param view 被点击的View
     * @param position 点击的列表项位置
     */
    fun onItemClick(view: View, position: Int)

    /**
     * 列表项长按事件回调
     * @param view 被长按的View
     * @param position 长按的列表项位置
     */
    fun onItemLongClick(view: View, position: Int)

    /**
     * Super App项点击事件回调，默认不做处理
     * @param data 被点击的超级应用项数据
     */
    fun onSuperAppItemClick(data: MainCategoryItem) {}

    /**
     * Super App切换事件回调，默认不做处理
     * @param dataList 切换相关的数据列表
     */
    fun onSuperAppItemSwitchClick(dataList: List<*>) {}
}
