package finder

import category.MainCategoryItem

/**
 * Finds a provider's category item by its type id, or by its name when no item has that id.
 */
object CategoryItemFinder {
    @JvmStatic
    fun find(items: List<*>, categoryId: Int, categoryName: String?): MainCategoryItem? {
        val categoryItems = items.filterIsInstance<MainCategoryItem>()
        return categoryItems.firstOrNull { it.itemType == categoryId }
            ?: categoryItems.firstOrNull { !categoryName.isNullOrEmpty() && it.name == categoryName }
    }
}
