package com.oplus.filemanager.category.globalsearch.manager.filter

/**
 * The handler of a filter group: the format groups (3..7) filter by extension, the source
 * group (2) by where the files come from; a group without a handler leaves the list as it is.
 */
object FilterHandlerFactory {
    private val extensionHelper by lazy { FilterExtensionDataHelper() }
    private val fromHelper by lazy { FilterFromDataHelper() }

    fun getHandler(id: Int): AppUtils? {
        return when (id) {
            2 -> fromHelper
            3, 4, 5, 6, 7 -> extensionHelper
            else -> null
        }
    }
}
