/*
 * Robolectric tests of the remote download screen and the service it starts. Each test registers
 * external-storage statistics and opens DownloadActivity from the intent startDownload records. It
 * then waits for the file list, taps the download button and waits until a service start is
 * recorded. The first test grants the notification permission, then builds
 * DownloadRemoteFileService from that intent and runs it until the button shows the retry text.
 * The second leaves the permission ungranted and cancels the dialog that asks for it. Koin is
 * stopped after each test.
 */
package com.oplus.filemanager.category.remotedevice.download

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.os.Environment
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.coui.appcompat.progressbar.COUIInstallLoadProgress
import com.oplus.filemanager.category.document.ui.texts
import com.oplus.filemanager.category.document.ui.waitForList
import com.oplus.filemanager.category.remotedevice.download.service.DownloadRemoteFileService
import com.velvatra.common.StringRes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs

/**
 * The download screen lists the remote files it was opened for; started while no device is
 * linked, the download fails and the button offers a retry.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadActivityTest {

    @After
    fun stopKoinOfThisApplication() = stopKoin()

    /**
     * Polls done for up to 10 seconds, idling the main looper and sleeping 20 ms between checks.
     * It returns quietly on timeout, so the asserts that follow do the failing.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun listsTheFilesAndFailsWithNoDeviceLinked() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The download is refused while the storage has under 100 MB free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Each pair is a remote path and a size; the list is expected to show the names taken from
        // the paths.
        DownloadActivity.startDownload(host, "pad-1", arrayListOf("/Documents/plan.pdf" to 5L, "/Documents/notes.txt" to 3L))
        val controller = Robolectric.buildActivity(DownloadActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val screen = controller.get()

        val shown = texts(waitForList(screen))
        assertTrue(shown.toString(), shown.containsAll(listOf("plan.pdf", "notes.txt")))

        val button = screen.findViewById<COUIInstallLoadProgress>(com.oplus.filemanager.category.remotedevice.R.id.progress_download)
        // The notification permission is already granted, so the tap is expected to start the
        // service without a dialog.
        button.performClick()
        // peek leaves the intent queued, so nextStartedService can take it on the next line.
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        val start = shadowOf(app).nextStartedService
        assertEquals("action_start_download", start.action)
        // The request waits for the service's answer; the service runs it as the system would.
        Thread.sleep(200)
        // startCommand passes flags 0 and start id 1 with the recorded intent.
        val service = Robolectric.buildService(DownloadRemoteFileService::class.java, start).create().startCommand(0, 1)
        // The retry text appears once the service's failure reaches the screen.
        idleUntil { button.text == screen.getString(StringRes.retry_string) }

        assertEquals(screen.getString(StringRes.retry_string), button.text)
        service.destroy()
        controller.pause().stop().destroy()
    }

    @Test
    fun backingOutOfTheNotificationDialogStillStartsTheDownload() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Same free space as the first test, but POST_NOTIFICATIONS is not granted here.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        DownloadActivity.startDownload(host, "pad-2", arrayListOf("/Documents/memo.txt" to 4L, "/Documents/list.txt" to 2L))
        val controller = Robolectric.buildActivity(DownloadActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val screen = controller.get()
        waitForList(screen)

        // Without the notification permission the download first asks for it; back cancels that dialog.
        screen.findViewById<COUIInstallLoadProgress>(com.oplus.filemanager.category.remotedevice.R.id.progress_download).performClick()
        val settings = screen.getString(com.velvatra.common.R.string.go_settings)
        // The latest dialog counts only while it is showing and its positive button reads the
        // go-to-settings text, so other dialogs are ignored.
        fun askDialog() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf {
            it.isShowing && it.getButton(DialogInterface.BUTTON_POSITIVE)?.text == settings
        }
        idleUntil { askDialog() != null }
        // Calling cancel() instead of pressing a button means the dialog's cancel path is what
        // must lead to the service start.
        askDialog()!!.cancel()
        idleUntil { shadowOf(app).peekNextStartedService() != null }

        // peek, not next, because nothing takes the intent afterwards.
        assertEquals("action_start_download", shadowOf(app).peekNextStartedService()?.action)
        controller.pause().stop().destroy()
    }
}
