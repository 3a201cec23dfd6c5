package cache

import android.content.Context

/**
 * What the main page's cached category entries are built from, per cached type (0 to 5): the
 * category type, its count and icon, the keys its count and size are recorded under, and its sizes
 * computed now (recorded first, total second).
 */
interface CacheInfoProvider {
    fun getType(type: Int): Int

    fun getCount(type: Int): Int

    fun getIconRes(type: Int): Int

    fun getCacheKey(type: Int): String?

    fun getCacheSizes(type: Int, context: Context): LongArray?

    fun getSizeKey(type: Int): String?

    fun getPositionOf(type: Int): Int
}
