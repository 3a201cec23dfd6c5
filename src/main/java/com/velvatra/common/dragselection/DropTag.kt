/*
 * Describes a drop target by category and target kind, with mutable flags for whether it responds
 * and forbids drops, and an optional label.
 */
package com.velvatra.common.dragselection

class DropTag(val categoryType: Int, val type: Type) {
    var isResponsive = true//是否可响应
    var isProhibited = false//是否禁止放下
    var label: String? = null

    enum class Type {
        ITEM_VIEW,//放下到item上
        ITEM_VIEW_NOTRESPONSE, //放下到item上，不响应
        ITEM_VIEW_PROHIBIT, //放下到item上，禁止放下
        ITEM_VIEW_FOLDER, //放下到文件夹的item上
        FRAGMENT_VIEW,//放下到fragment上
        TOOLBAR_MENU, //放下到菜单上
        TOOLBAR_MENU_BACK, //放下到返回菜单上
        RECENT_TAB,//放下到最近页面的tab上
        MAIN_TAB, //放下到一级页面切换的tab上
        MAC_FRAGMENT_VIEW //放下到mac页面上
    }

    /**
     * Equality and hashing use only categoryType and type, so isResponsive, isProhibited and label
     * never affect them. Two tags that differ only in label match as map keys.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DropTag) return false

        if (categoryType != other.categoryType) return false
        if (type != other.type) return false

        return true
    }

    override fun hashCode(): Int {
        var result = categoryType
        result = 31 * result + type.hashCode()
        return result
    }

    override fun toString(): String {
        return "DropTag(categoryType=$categoryType, type=$type)"
    }

}
