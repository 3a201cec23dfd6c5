/*
 * Holds one sidebar category entry, which can contain nested child entries. equals compares
 * categoryType, layoutType, name, count, packageName, selectable and expanded. hashCode uses the
 * same fields except selectable, so equal beans always have equal hashes. Fields such as icon,
 * children, position, badge and the timestamps don't affect equality or hashing.
 */
package app.sidebar2

import android.graphics.drawable.Drawable
import entity.FileLabel

data class SideCategoryBean(
    val categoryType: Int,  // 分类类型标识
    var layoutType: Int,  // 分类布局类型
    var name: String = "",  // 分类名称
    var count: Int = 0,
    var packageName: String = "",
    var expanded: Boolean = false,  // 是否展开
    var children: ArrayList<SideCategoryBean> = arrayListOf(),
    var position: Int = -1,
    var icon: Drawable? = null,  // 分类图标
    var selectable: Boolean = false,
    var packageName2: String = "",
    var timestamp: Long = -1L,
    var visibleCount: Int = -1,
    var rowCount: Int = -1,
    var badge: FileLabel? = null,
    var lastUpdateTime:Long = 0,
    var summary:String = "",
    var description:String = "",
    var sortOrder: Int = 0,
    var childCount: Int = 0
) {
    companion object {

    }

    /**
     * Two beans that differ only in children, icon or summary compare equal, so collections treat
     * them as the same entry.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SideCategoryBean) return false

        return categoryType == other.categoryType &&
               layoutType == other.layoutType &&
               name == other.name &&
               count == other.count &&
               packageName == other.packageName &&
               selectable == other.selectable &&
               expanded == other.expanded
    }

    /**
     * Each step multiplies the running result by 31 before adding the next field's hash, so the
     * order of fields changes the result.
     */
    override fun hashCode(): Int {
        var result = categoryType.hashCode()
        result = 31 * result + layoutType.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + count.hashCode()
        result = 31 * result + packageName.hashCode()
        result = 31 * result + expanded.hashCode()
        return result
    }

    override fun toString(): String {
        // Only five fields are printed, which leaves out count, icon, children and the rest.
        return "SideCategoryBean(categoryType=$categoryType, layoutType=$layoutType, name='$name', expanded=$expanded, packageName=$packageName)"
    }
}
