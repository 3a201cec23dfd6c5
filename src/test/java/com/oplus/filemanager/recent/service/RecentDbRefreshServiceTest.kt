/*
 * Checks that RecentDbRefreshService applies only the changes cached under the timestamp in its
 * intent. The test seeds the recent table with /sd/old.txt. It caches a delete of that row and an
 * add of new.txt under key 42, and an add of other.txt under 43. It then starts the service with
 * timestamp 42 and polls the table for up to ten seconds instead of reading once. offMain runs
 * each DAO call on a separate thread and brings its result or failure back to the test thread.
 */
package com.oplus.filemanager.recent.service

import android.app.Application
import android.content.Intent
import app.filelist.FileItem2
import com.oplus.filemanager.recent.utils.RecentDataManager
import com.velvatra.common.MyApplication
import entity.RecentFile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import recent.db.RecentDbHelper
import kotlin.concurrent.thread

/**
 * The recent-files refresh: the service takes the changes cached under the intent's timestamp and
 * writes them to the recent files table (status 0 deletes a row, 2 adds one).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecentDbRefreshServiceTest {

    /**
     * Builds one cached change: dbId and path name the row, status picks the action, and
     * lastModified is 1000 plus the id, e.g. 1009 for id 9.
     */
    private fun entry(id: Long, path: String, status: Int) = FileItem2().apply {
        dbId = id
        this.path = path
        displayName = path.substringAfterLast('/')
        lastModified = 1_000L + id
        this.status = status
    }

    /** Room refuses the main thread, which is the test's thread. */
    private fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        // runCatching keeps either the value or the exception; join waits for it, and getOrThrow
        // rethrows on the test thread so a DAO failure fails the test.
        thread { result = runCatching(block) }.join()
        return result!!.getOrThrow()
    }

    @Test
    fun writesTheChangesCachedUnderTheTimestamp() {
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
        val dao = RecentDbHelper.getDatabase().getRecentFilesDao()!!
        // The seeded row has id 8, the same id as the status-0 entry cached under 42.
        offMain { dao.insertAll(listOf(RecentFile(8L, "/sd/old.txt", lastModified = 1_008L))) }
        RecentDataManager.getInstance().putListByKey(42L, listOf(entry(8L, "/sd/old.txt", 0), entry(9L, "/sd/new.txt", 2)))
        // Cached under another timestamp; if other.txt appeared, the service would have taken
        // entries beyond its key.
        RecentDataManager.getInstance().putListByKey(43L, listOf(entry(10L, "/sd/other.txt", 2)))

        Robolectric.buildService(RecentDbRefreshService::class.java, Intent().putExtra("timestamp", 42L))
            .create().startCommand(0, 1)

        val deadline = System.currentTimeMillis() + 10_000
        var paths = emptyList<String?>()
        while (System.currentTimeMillis() < deadline) {
            // Only /sd/ paths are compared, so other rows in the table don't matter; 0 to
            // Long.MAX_VALUE spans every time.
            paths = offMain { dao.queryRecent(0L, Long.MAX_VALUE).map { it.absolutePath }.filter { it!!.startsWith("/sd/") } }
            if (paths == listOf("/sd/new.txt")) break
            Thread.sleep(20)
        }
        assertEquals(listOf("/sd/new.txt"), paths)
    }
}
