/*
 * Stores RecentCard records as JSON strings in one named preference file, keyed by card id, and
 * keeps a copy of them in an in-memory list. Each write method (saveCard, switchCategory,
 * deleteCardById) changes the preference entry first and then calls refreshCacheList, so the list
 * is rebuilt from the file after every change. Lookups by id read preferences directly, not the
 * list, and set cardId from the key that was looked up. getCacheLists returns the list and loads
 * it only when it is empty. One shared instance is created lazily through getInstance.
 */
package app.cardwidget.recent

import android.content.Context
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.PreferenceUtils
import com.google.gson.Gson
import com.oplus.filemanager.cardwidget.recent.data.RecentCard

/**
 * 文管常用文件格子的缓存工具
 */
class RecentCardUtils {
    companion object {
        private const val TAG = "RecentCardUtils"
        private const val FILE_RECENT_CACHE_NAME = "filemanager_recent_card"
        /**
         * Kotlin's default lazy mode is synchronized, so concurrent first calls to getInstance
         * receive the same object.
         */
        private val instanceLazy = lazy { RecentCardUtils() }

        fun getInstance(): RecentCardUtils {
            return instanceLazy.value
        }
    }

    //缓存最近使用的记录列表
    private val cacheRecentLists = ArrayList<RecentCard>()

    /**
     * 根据cardId删除card缓存
     */
    fun deleteCardById(id: String) {
        LogUtils.d(TAG, "deleteCardById -> id = $id")
        val sharePreference = PreferenceUtils.getPreferencesByName(FILE_RECENT_CACHE_NAME)
        sharePreference?.edit()?.remove(id)?.apply()

        //删除后执行下刷新
        refreshCacheList()
    }

    /**
     * 获取缓存的统一入口
     */
    fun getCacheCardDataByCardId(context: Context, cardId: String): RecentCard? {
        val recentData = PreferenceUtils.getStringWithContext(
            context, FILE_RECENT_CACHE_NAME, cardId
        )
        LogUtils.d(TAG, "getCacheCardDataByCardId -> cardId = $cardId; json = $recentData")
        if (!recentData.isNullOrEmpty()) {
            // cardId is overwritten with the lookup key, so the returned record always carries the
            // id it was stored under.
            return Gson().fromJson(recentData, RecentCard::class.java)?.apply {
                this.cardId = cardId
            }
        }
        return null
    }

    /**
     * 获取缓存的统一入口
     */
    fun getCardDataByCardId(cardId: String): RecentCard? = getCacheCardDataByCardId(MyApplication.appContext, cardId)

    /**
     * 获取当前记录的缓存列表
     */
    fun getCacheLists(): List<RecentCard> {
        //是否更新缓存列表
        if (cacheRecentLists.isNotEmpty()) {
            LogUtils.d(TAG, "getCacheLists -> cacheRecentLists = $cacheRecentLists")
            // The internal list object itself is returned, so a caller holding it sees it cleared
            // and refilled by later refreshes.
            return cacheRecentLists
        }
        refreshCacheList()
        return cacheRecentLists
    }

    /**
     * 刷新当前记录的缓存列表
     */
    fun refreshCacheList() {
        // Clearing first means a missing or empty preference file leaves an empty list rather than
        // stale records.
        cacheRecentLists.clear()
        val sharePreference = PreferenceUtils.getPreferencesByName(FILE_RECENT_CACHE_NAME)
        val all = sharePreference?.all
        if (all.isNullOrEmpty()) return

        for (key in all) {
            // Each preference key is a card id and its value is the JSON of one RecentCard; empty
            // values are skipped.
            val string = sharePreference?.getString(key.key, null)
            LogUtils.d(TAG, "refreshCacheList -> all = ${all.size} ; key = ${key.key}; dataJson = $string")
            if (!string.isNullOrEmpty()) {
                Gson().fromJson(string, RecentCard::class.java)?.apply {
                    this.cardId = key.key
                }?.let {
                    cacheRecentLists.add(it)
                }
            }
        }
    }

    /**
     * 保存当前记录的缓存列表
     */
    fun saveCard(data: RecentCard) {
        LogUtils.d(TAG, "saveCard -> data = $data")
        // The key is data.cardId, so saving again with the same id replaces the earlier record.
        PreferenceUtils.putValue(FILE_RECENT_CACHE_NAME, data.cardId, Gson().toJson(data))
        refreshCacheList()
    }

    /**
     * 切换格子上的记录信息
     */
    fun switchCategory(cardId: String, type: Int, name: String) {
        // Reads through the application context; if the id has no stored record, the method
        // returns without writing or refreshing.
        val recentData = getCardDataByCardId(cardId)
        LogUtils.d(TAG, "switchCategory -> cardId = $cardId ; type = $type ; recentData = $recentData")
        if (recentData == null) return
        recentData?.type = type
        recentData?.name = name

        PreferenceUtils.putValue(FILE_RECENT_CACHE_NAME, cardId, Gson().toJson(recentData))
        refreshCacheList()

    }
}
