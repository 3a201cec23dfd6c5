/*
 * Builds the list of category entries for the main screen on a background dispatcher. invoke reads
 * the "record" preferences as a map and, for each type 0 to 5, createItemInfo asks the lazily
 * injected CacheInfoProvider for its type, count, icon and two sizes. Sizes stored in that map win
 * over sizes the provider computes. A recommended-apps entry is appended when the AppStoreApi
 * reports the home entry open. If no provider is injected, fields fall back to -1 or 0.
 */
package com.oplus.filemanager.main.ui.usecase

import android.content.Context
import cache.CacheCategoryItem
import cache.CacheInfoProvider
import api.AppStoreApi as EntranceConfig
import com.velvatra.common.R
import com.velvatra.common.StringRes as CommonStrings
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.LogUtils as Logger
import com.velvatra.common.utils.PreferenceUtils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import recommend.RecommendService
import storage.StorageService

class GetCacheCategoryItemInfoUseCase(
    private val context: Context,
    private val cacheEnabled: Boolean,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
) {

    companion object {
        private const val RECORD_MAP_TAG = "record"
    }

    /**
     * Resolved on first access and may be null, so every use below goes through a safe call.
     */
    private val superApp: CacheInfoProvider? by lazy { InjectorUtils.injectFactory<CacheInfoProvider>() }

    private fun createItemInfo(type: Int, titles: Array<String>, statisticData: Map<String, Any>?): CacheCategoryItem {
        val itemType = superApp?.getType(type) ?: -1
        // Requires the title array to hold an entry at every index from 0 to 5, or this throws.
        val title = titles[type]
        val valueCount = superApp?.getCount(type) ?: -1
        val iconRes = superApp?.getIconRes(type) ?: -1
        var size = 0L
        if (cacheEnabled) {
            val statisticDatas = superApp?.getCacheKey(type)?.let { statisticData?.get(it) }
            // A stored value counts only if it is a Long; otherwise element 0 of the computed
            // sizes is used, then 0.
            size = statisticDatas as? Long ?: superApp?.getCacheSizes(type, context)?.get(0) ?: 0L
        }
        val valueSize = getCacheSize(statisticData, type)
        return CacheCategoryItem(
            itemType,
            title,
            valueCount,
            iconRes,
            size,
            valueSize,
            null,
            if (!cacheEnabled) -1 else type
        )
    }

    private fun getCacheSize(statisticData: Map<String, Any>?, type: Int): Long {
        val sizeFromCache = statisticData?.get(superApp?.getSizeKey(type)) as? Long
        // Same fallback as above, but uses the size key and element 1.
        return sizeFromCache ?: superApp?.getCacheSizes(type, context)?.get(1) ?: 0L
    }

    suspend operator fun invoke() = withContext(defaultDispatcher) {
        val data = mutableListOf<CacheCategoryItem>()
        val titles = context.resources.getStringArray(R.array.category_activity_title_new)
        @Suppress("UNCHECKED_CAST")
        val statisticData = PreferenceUtils.getPreferencesByName(RECORD_MAP_TAG)?.all as Map<String, Any>?
        InjectorUtils.injectFactory<StorageService>()
        // The six entries are added in type order 0 to 5.
        for (value in 0..5) {
            val info = createItemInfo(value, titles, statisticData)
            superApp?.getType(value)
            data.add(info)
        }
        InjectorUtils.injectFactory<RecommendService>()
        val entranceConfig = InjectorUtils.injectFactory<EntranceConfig>()
        if (entranceConfig != null && entranceConfig.isHomeEntryOpen()) {
            Logger.d("GetCategoryItemInfo", "getCategoryItemInfo -> support home entrance.")
            val info = CacheCategoryItem(
                905,
                context.applicationContext.getString(CommonStrings.recommended_apps),
                superApp?.getPositionOf(5) ?: -1,
                -1,
                -1,
                null,
                13
            )
            // Added last, so it always follows the six type entries.
            data.add(info)
        }
        data
    }

}
