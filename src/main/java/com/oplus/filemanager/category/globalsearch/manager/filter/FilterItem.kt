package com.oplus.filemanager.category.globalsearch.manager.filter

/**
 * One choice of the search filter panel (a chip), or a group of choices when it has no parent.
 * A chip's id is one bit inside its group, so the group id and the chip id together name it.
 *
 * @param categories the search tabs the item is offered in; null offers it in every tab
 * @param packageName a source chip's app package (or, for a chosen folder, its path)
 */
class FilterItem(
    val id: Int,
    val desc: String?,
    val parent: FilterItem? = null,
    private val categories: Set<Int>? = null,
    val packageName: String? = null
) {
    fun checkVisibleInCategory(category: Int): Boolean {
        return (categories == null || categories.contains(category)) &&
            (parent?.checkVisibleInCategory(category) ?: true)
    }

    override fun toString(): String = "FilterItem(${parent?.id}:$id $desc)"
}
