/*
 * Stores label-card widget data as JSON in the preference group "filemanager_label_card", with one
 * entry per widget code, and keeps an in-memory list of the decoded cards. Each save, switch or
 * delete writes preferences first and then rebuilds the list through refreshCacheList. Single
 * lookups bypass the list and read preferences directly. Every decoded card gets its widgetCode
 * set from the preference key. One shared instance is created lazily.
 */
package app.labelcard

import android.content.Context
import app.labelcard.data.LabelCardData
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.PreferenceUtils
import com.velvatra.common.utils.StatisticsUtils
import com.google.gson.Gson

class LabelCardWidgetCodeUtils {

    companion object {
        /**
         * The constructor stays public, so another instance would keep its own separate cache.
         */
        val instance: LabelCardWidgetCodeUtils by lazy {
            LabelCardWidgetCodeUtils()
        }
    }

    /**
     * Holds decoded cards from every non-empty preference entry and is rebuilt wholesale by
     * refreshCacheList.
     */
    private val cacheList: ArrayList<LabelCardData> = arrayListOf()

    fun getCardList(): List<LabelCardData> {
        // An empty cache triggers a reload from preferences, so when nothing is stored, every call
        // rereads them.
        if (cacheList.isNotEmpty()) {
            return cacheList
        }
        refreshCacheList()
        return cacheList
    }

    fun saveCard(widgetCode: String, data: LabelCardData) {
        LogUtils.debugWithTag(
            "LabelCardWidgetCodeUtils", "saveCard widgetCode：${widgetCode}" + "  data:${data}"
        )
        StatisticsUtils.statisticsCommonEvent(
            MyApplication.getContext(), "add_labelcard_to_launcher_success"
        )
        PreferenceUtils.putValue(
            "filemanager_label_card", widgetCode, Gson().toJson(data)
        )
        refreshCacheList()
    }

    fun deleteCard(widgetCode: String) {
        LogUtils.debugWithTag(
            "LabelCardWidgetCodeUtils", "deleteCard widgetCode：${widgetCode}" + " "
        )
        PreferenceUtils.getPreferencesByName("filemanager_label_card")?.edit()?.remove(widgetCode)?.apply()
        refreshCacheList()
    }

    fun clearAll() {
        // The cache is cleared directly rather than reloaded, because the preference group is
        // being emptied as well.
        cacheList.clear()
        PreferenceUtils.getPreferencesByName("filemanager_label_card")?.edit()?.clear()?.apply()
        LogUtils.debugWithTag(
            "LabelCardWidgetCodeUtils", "clearAll "
        )
    }

    fun getCacheByWidgetCode(widgetCode: String): LabelCardData? {
        val json = PreferenceUtils.getString("filemanager_label_card", widgetCode)
        LogUtils.debugWithTag(
            "LabelCardWidgetCodeUtils", "getCacheByWidgetCode json：${json}"
        )
        // An absent or empty value yields null rather than a card.
        if (json.isNullOrEmpty()) {
            return null
        }
        val data = Gson().fromJson(json, LabelCardData::class.java)
        // The widget code comes from the preference key and overwrites whatever the JSON held.
        data.widgetCode = widgetCode
        return data
    }

    fun getCacheWithContext(context: Context, widgetCode: String): LabelCardData? {
        // Same lookup as getCacheByWidgetCode, but it reads preferences through the given context.
        val json = PreferenceUtils.getPreferenceWithContext(context, "filemanager_label_card", widgetCode) as String?
        LogUtils.debugWithTag(
            "LabelCardWidgetCodeUtils", "getCacheByWidgetCode json：${json}"
        )
        if (json.isNullOrEmpty()) {
            return null
        }
        val data = Gson().fromJson(json, LabelCardData::class.java)
        data.widgetCode = widgetCode
        return data
    }

    fun switchLabel(widgetCode: String, labelId: Long) {
        LogUtils.debugWithTag(
            "LabelCardWidgetCodeUtils", "switchLabel widgetCode:${widgetCode}" + "  labelId:${labelId} "
        )
        // Replaces the whole stored entry with a new card for this label, with the third argument
        // fixed at 1. No other field of the old entry is kept.
        val data = LabelCardData(widgetCode, labelId, 1)
        PreferenceUtils.putValue(
            "filemanager_label_card", widgetCode, Gson().toJson(data)
        )
        refreshCacheList()
    }


    /**
     * 删除卡片标签，实现方式为把value置空，对外部而言相当于对应的value等于空
     */
    fun deleteCardLabel(widgetCode: String, labelId: Long) {
        LogUtils.debugWithTag(
            "LabelCardWidgetCodeUtils", "deleteCardLabel widgetCode:${widgetCode}" + "  labelId:${labelId}"
        )
        PreferenceUtils.putValue(
            "filemanager_label_card", widgetCode, null
        )
        refreshCacheList()
    }

    fun refreshCacheList() {
        cacheList.clear()
        val pre = PreferenceUtils.getPreferencesByName("filemanager_label_card")
        val all = pre?.all
        // A missing preference group leaves the cache empty.
        if (all == null) {
            return
        }
        all.forEach { (t, _) ->
            val content = pre.getString(t, null)
            LogUtils.debugWithTag(
                "LabelCardWidgetCodeUtils", "refreshCacheList all:${all.size} " + t + " => " + content
            )
            if (content.isNullOrEmpty()) {
                return@forEach
            }
            val data = Gson().fromJson(content, LabelCardData::class.java)
            // The key becomes the card's widget code, as in the single lookups.
            data?.widgetCode = t
            cacheList.add(data)
        }
    }

    fun getCardId(widgetCode: String): Int {
        return com.oplus.cardwidget.util.getCardId(widgetCode)
    }

    fun getHostId(widgetCode: String): Int {
        return com.oplus.cardwidget.util.getHostId(widgetCode)
    }
}
