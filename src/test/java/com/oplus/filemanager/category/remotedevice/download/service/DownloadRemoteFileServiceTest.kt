/*
 * createStartIntent is expected to start the service itself, and the test reads that start back
 * from the shadow application. It feeds the recorded intent to a service built by hand, then
 * drains the main looper until the listener records a result. After that it checks the
 * dispatcher's current task and the stop request the service sends. It also checks that the
 * destination folder stays empty. The dispatcher holds its callbacks outside the test instance, so
 * tearDown removes the listener again and stops Koin.
 */
package com.oplus.filemanager.category.remotedevice.download.service

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import remotedevice.DownloadCallback

/**
 * A download request sent to the service while no device is linked: the start fails, its
 * listeners get the failure and the service, left with nothing to do, asks to be stopped.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadRemoteFileServiceTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Each onResult call is stored as an (operate, result) pair, in arrival order.
     */
    private val results = mutableListOf<Pair<Int, Int>>()
    private val listener = object : DownloadCallback {
        override fun onResult(operate: Int, result: Int) { results.add(operate to result) }
        override fun onProgress(progress: Int) {}
        override fun onFileProgress(path: String?, state: Int, progress: Float) {}
    }

    @After
    fun tearDown() {
        // The dispatcher keeps this listener past the test, so it must be removed here or later
        // tests would keep adding to this instance's list.
        RemoteFileDownloadDispatcher.removeCallback(listener)
        stopKoin()
    }

    @Test
    fun downloadWithNoDeviceLinkedFailsAndStops() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val dest = tmp.newFolder("Download")
        RemoteFileDownloadDispatcher.createStartIntent(app, "pad-1", arrayListOf("/sdcard/Documents/plan.pdf"), arrayListOf(5L), dest.path, 78, null)
        // The return value of createStartIntent is not used; the start request is taken from the
        // queue Robolectric keeps of started services.
        val start = shadowOf(app).nextStartedService
        assertEquals("action_start_download", start.action)
        // The listener is registered before the service runs, so the failure reported during
        // startCommand reaches it.
        RemoteFileDownloadDispatcher.addCallback(listener)

        val service = Robolectric.buildService(DownloadRemoteFileService::class.java, start).create().startCommand(0, 1)
        // The main looper's queued work is run every 20 ms for at most 10 s; the loop ends as soon
        // as a result has been recorded.
        val deadline = System.currentTimeMillis() + 10_000
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        // single() also fails unless exactly one result arrived.
        assertEquals(1, results.single().first)
        assertTrue(results.single().second < 0)
        assertTrue(RemoteFileDownloadDispatcher.getCurrentTask()!!.taskId < 0)
        // nextStartedService removes entries as it reads them, so after the start intent taken
        // above this is the next start: the stop request.
        assertEquals("action_stop_service", shadowOf(app).nextStartedService.action)
        // Nothing may be written into the destination when the start fails.
        assertTrue(dest.list()!!.isEmpty())
        service.destroy()
    }
}
