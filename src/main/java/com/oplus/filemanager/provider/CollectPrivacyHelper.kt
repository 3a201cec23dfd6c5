/*
 * Stores privacy-collection records in the collect-privacy table, one DAO shared through a lazy
 * property and reached via getDao. Reads filter rows by category and by a time window that
 * TimeRangeUtils derives from a filter code. Writes enter through insertItem, which picks one of
 * three behaviours by category: keep one row in the default window whose content counts calls,
 * keep one row whose content is overwritten, or append a new row on every call. Each DAO access is
 * wrapped in runCatching, so a database failure is logged and turns into a null result or a
 * skipped write instead of an exception.
 */
package com.oplus.filemanager.provider

import com.velvatra.common.MyApplication
import com.velvatra.common.utils.LogUtils
import com.oplus.filemanager.room.CollectPrivacyDatabase
import com.oplus.filemanager.room.model.CollectPrivacyEntity
import collect.privacy.store.CollectPrivacyDao
import app.time.TimeRangeUtils

object CollectPrivacyHelper {

    /**
     * The database is opened on the first getDao call, not when the object loads, so
     * MyApplication.appContext must be ready by then.
     */
    private val daoLazy: Lazy<CollectPrivacyDao> = lazy {
        CollectPrivacyDatabase.getDatabase(MyApplication.appContext).getCollectPrivacyDao()
    }

    /**
     * Returns null when the query throws or the DAO itself returns null; a non-null empty list
     * means no rows matched.
     */
    fun getAllCollectPrivacy(category: String, timeFilter: Int): List<CollectPrivacyEntity>? {
        var queryResult: List<CollectPrivacyEntity>? = null
        // The filter code becomes a lower and upper bound that are passed to the DAO unchanged.
        val timeRange = TimeRangeUtils.getRangeForType(timeFilter)
        runCatching {
            queryResult = getDao().queryByCategoryAndTime(category, timeRange.lower, timeRange.upper)
        }.onFailure {
            LogUtils.debugWithTag("CollectPrivacyDBHelper", "queryAll exception ${it.message}")
        }
        LogUtils.debugWithTag("CollectPrivacyDBHelper",
            "getAllCollectPrivacy category:$category timeFilter:$timeFilter range:$timeRange result:${queryResult?.size}")
        return queryResult
    }

    fun getDao() = daoLazy.value

    /**
     * Updates the first row for the category inside the default time window, or inserts one if
     * none exists. With isIncrease true, stored content "4" becomes "5". With isIncrease false,
     * the content argument replaces it.
     */
    fun innerInsertItem(category: String?, content: String?, isIncrease: Boolean) {
        val timeRange = TimeRangeUtils.getDefaultRange()
        LogUtils.debugWithTag("CollectPrivacyDBHelper",
        "innerInsertItem category:$category isIncrease:$isIncrease range:$timeRange")
        runCatching {
            val result = getDao().queryByCategoryAndTime(category, timeRange.lower, timeRange.upper)
            // Only the first returned row is changed; any other rows in the window are left as
            // they are.
            val entity = result?.firstOrNull()
            if (entity != null) {
                // Null or non-numeric content gives null here, so an increase restarts the count
                // at "1" rather than failing.
                val oldContent = entity.content?.toIntOrNull()
                if (oldContent != null) {
                    entity.content = if (isIncrease) {
                        (oldContent + 1).toString()
                    } else {
                        content
                    }
                    // The time is refreshed on each update, so the row stays the newest one for
                    // its category.
                    entity.time = System.currentTimeMillis()
                    getDao().update(entity)
                } else {
                    entity.content = if (isIncrease) {
                        "1"
                    } else {
                        content
                    }
                    entity.time = System.currentTimeMillis()
                    getDao().update(entity)
                }
            } else {
                // No row in the window yet: a counted category starts at "1", and any other takes
                // the given content.
                val insertData = CollectPrivacyEntity()
                insertData.category = category
                if (isIncrease) {
                    insertData.content = "1"
                } else {
                    insertData.content = content
                }
                insertData.time = System.currentTimeMillis()
                getDao().insert(insertData)
            }
        }.onFailure {
            LogUtils.debugWithTag("CollectPrivacyDBHelper", "innerInsertItem exception ${it.message}")
        }
    }

    /**
     * Categories in neither list below are never merged, so repeated calls with the same category
     * and content add duplicate rows.
     */
    fun insertItem(category: String, content: String?) {
        if (isSingleRecordCategory(category)) {
            innerInsertItem(category, content, true)
        } else if (isCountedCategory(category)) {
            innerInsertItem(category, content, false)
        } else {
            val insertData = CollectPrivacyEntity()
            insertData.category = category
            insertData.content = content
            insertData.time = System.currentTimeMillis()
            runCatching {
                getDao().insert(insertData)
            }.onFailure {
                LogUtils.debugWithTag("CollectPrivacyDBHelper", "insertItem exception ${it.message}")
            }
        }
    }

    /**
     * Categories routed to counting mode, where the content argument is ignored and the stored
     * number goes up by one per call.
     */
    fun isSingleRecordCategory(category: String): Boolean {
        return category == "category_installed_app_list"
                || category == "category_error_log_report"
                || category == "category_buried_point_info"
                || category == "category_feedback_content_attachment"
    }

    /**
     * Categories routed to replace mode, where the single row in the window holds the most recent
     * content passed in.
     */
    fun isCountedCategory(category: String): Boolean {
        return category == "category_image_data"
                || category == "category_audio_data"
                || category == "category_video_data"
                || category == "category_document_data"
                || category == "category_compress_data"
                || category == "category_apk_data"
    }
}
