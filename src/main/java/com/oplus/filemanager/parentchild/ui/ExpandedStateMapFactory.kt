/*
 * Builds a thread-safe map in which every category from CategoryAdapter.getItemCountCategories
 * maps to false, so no category starts out expanded.
 */
package com.oplus.filemanager.parentchild.ui

import com.oplus.filemanager.parentchild.adapter.CategoryAdapter
import java.util.concurrent.ConcurrentHashMap

// com.oplus.filemanager.parentchild.ui

internal object ExpandedStateMapFactory : Function0<ConcurrentHashMap<Int, Boolean>> {
    override fun invoke(): ConcurrentHashMap<Int, Boolean> {
        return ConcurrentHashMap<Int, Boolean>().apply {
            val types = CategoryAdapter.getItemCountCategories()
            val iterator = types.iterator()
            while (iterator.hasNext()) {
                // If a category appears twice, it ends up as one key with the value false.
                this.put(iterator.next(), false)
            }
        }
    }
}
