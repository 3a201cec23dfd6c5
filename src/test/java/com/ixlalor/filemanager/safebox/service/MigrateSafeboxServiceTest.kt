/*
 * Checks that the safe-box migration job, started as the scheduler would start it, moves a file
 * from the first storage location's migrate folder into the current location's safe-files folder
 * and then reports itself finished.
 */
package com.ixlalor.filemanager.safebox.service

import android.os.Looper
import com.ixlalor.filemanager.safebox.storage.StorageLocation
import com.ixlalor.filemanager.safebox.storage.StorageLocations
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MigrateSafeboxServiceTest {

    @Test
    fun theJobMovesFilesLeftInTheOldSafeBoxIntoTheCurrentOne() {
        val service = Robolectric.buildService(MigrateSafeboxService::class.java).create().get()
        // The test only means something while the current location differs from the one the file
        // is planted in.
        assertEquals(StorageLocation.V2, StorageLocations.getCurrent())
        val old = File(StorageLocation.V1.getMigrateDirectory(service), "old.jpg")
        old.parentFile!!.mkdirs()
        old.writeText("old photo")

        // The scheduler hands the job in; it runs on its own thread and ends with jobFinished.
        assertTrue(service.onStartJob(null))
        val moved = File(StorageLocations.getCurrent().getSafeFilesDirectory(service), "old.jpg")
        // Polls up to 100 rounds of 50 ms, about five seconds; each round runs main-looper work so
        // that posts from the worker thread, such as the finish call, get through.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (shadowOf(service).isJobFinished) break
            Thread.sleep(50)
        }
        assertTrue(shadowOf(service).isJobFinished)
        assertFalse(old.exists())
        assertEquals("old photo", moved.readText())
    }
}
