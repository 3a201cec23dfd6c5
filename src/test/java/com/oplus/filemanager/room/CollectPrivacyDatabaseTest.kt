/*
 * Checks the collect-privacy Room database two ways. One test queries the DAO directly by category
 * and time range. The other has CollectPrivacyHelper.insertItem record one category twice within
 * today's range and compares the stored counts. DAO work runs on a single-thread executor, and
 * get() waits for it and rethrows any failure from the worker.
 */
package com.oplus.filemanager.room

import android.app.Application
import app.time.TimeRangeUtils
import com.oplus.filemanager.provider.CollectPrivacyHelper
import com.oplus.filemanager.room.model.CollectPrivacyEntity
import com.velvatra.common.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CollectPrivacyDatabaseTest {

    private fun entity(category: String, content: String, time: Long) = CollectPrivacyEntity().also {
        it.category = category
        it.content = content
        it.time = time
    }

    @Test
    fun recordsAreFoundByCategoryWithinTheTimeRange() {
        val dao = CollectPrivacyDatabase.getDatabase(RuntimeEnvironment.getApplication()).getCollectPrivacyDao()
        // Room refuses database work on the main thread, so the DAO runs on a worker.
        val found = Executors.newSingleThreadExecutor().submit<List<String?>> {
            dao.insert(entity("category_installed_app_list", "com.example.reader", 1_000L))
            dao.insert(entity("category_installed_app_list", "com.example.music", 9_000L))
            dao.insert(entity("category_image_data", "3", 1_500L))
            // Range 0 to 2000 for the installed-app category: the 9000 record falls outside it and
            // the 1500 record has another category, which leaves only the reader.
            dao.queryByCategoryAndTime("category_installed_app_list", 0L, 2_000L).map { it.content }
        }.get()
        assertEquals(listOf("com.example.reader"), found)
    }

    @Test
    fun aSecondRecordTodayCountsUpInTheSameRow() {
        MyApplication.instance = RuntimeEnvironment.getApplication()
        // Today's default range bounds the query, so it finds the row insertItem wrote today.
        val today = TimeRangeUtils.getDefaultRange()
        val counts = Executors.newSingleThreadExecutor().submit<List<String?>> {
            (1..2).map {
                CollectPrivacyHelper.insertItem("category_error_log_report", null)
                CollectPrivacyHelper.getDao()
                    .queryByCategoryAndTime("category_error_log_report", today.lower, today.upper).firstOrNull()?.content
            }
        }.get()
        // Compares the two readings rather than fixed values: the second insert must raise the
        // stored count by exactly one, e.g. 3 then 4, whatever the row held before.
        assertEquals(counts[0]!!.toInt() + 1, counts[1]?.toInt())
    }
}
