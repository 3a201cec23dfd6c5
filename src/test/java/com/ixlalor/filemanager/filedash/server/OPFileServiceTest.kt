/*
 * Robolectric tests of OPFileService serving shared files over HTTP on loopback port 5678,
 * together with SendFileActivity's count label and the sharing notification. serveOverLoopback
 * sets up both ends: the shadow Wi-Fi reports the loopback server address, the file goes into
 * DirectoryCache, and the service is created. Tests that reach the server through real sockets
 * retry while it is not yet listening, and they idle the main looper so posted work can run.
 * Process-wide state (selection, DirectoryCache, downloads, EventBus subscribers) is cleared
 * before use and again in finally blocks.
 */
package com.ixlalor.filemanager.filedash.server

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import android.widget.TextView
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.filedash.client.DownloadItem
import com.ixlalor.filemanager.filedash.client.ReceiveFileDownloadFragment
import com.ixlalor.filemanager.item.FileItem
import com.ixlalor.filemanager.item.StorageVolume2
import com.ixlalor.filemanager.resumeEventBusMainThreadPosts
import com.ixlalor.filemanager.selection.DirectoryCache
import com.ixlalor.filemanager.selection.FileSelectionSet
import com.ixlalor.filemanager.selection.LoadStateCache
import com.ixlalor.filemanager.setting.SharePreferenceUtil
import com.ixlalor.filemanager.share.HotspotAddressUtils
import com.ixlalor.filemanager.share.download.DownloadCenter
import com.ixlalor.filemanager.share.transfer.TransferStateManager
import com.ixlalor.filemanager.util.StorageUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.time.Duration

/**
 * Answers a client's confirm request while the request is still being posted (as when another
 * client's dialog is answered just then); the asking worker goes on once the answer was delivered.
 */
class AnswerWhilePosted {
    /**
     * Posting from inside a delivery on the same thread makes EventBus queue the answer until the
     * current event's delivery ends, so the answer arrives while the confirm request is still
     * being posted.
     */
    @Subscribe fun onAsked(info: ServerInfo) { EventBus.getDefault().post(ConnectionState().apply { connected = true }) }
    /**
     * Priority -1 places it after default-priority subscribers of the same thread mode; its 500 ms
     * sleep keeps the posting thread busy after the answer has been delivered.
     */
    @Subscribe(priority = -1) fun onAnswered(state: ConnectionState) { Thread.sleep(500) }
}

@RunWith(RobolectricTestRunner::class)
class OPFileServiceTest {

    @get:Rule val tmp = TemporaryFolder()

    /**
     * Idles and then sleeps 100 ms up to 100 times (about 10 s), since background work posts the
     * text; the closing assertion shows both texts if they never match.
     */
    private fun waitFor(view: TextView, text: String) {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (view.text.toString() == text) break
            Thread.sleep(100)
        }
        assertEquals(text, view.text.toString())
    }

    @Test
    fun aPeersFinishedDownloadShowsTheTransferCompletedAndTheNotificationsExitEndsFileDash() {
        resumeEventBusMainThreadPosts()
        val app = RuntimeEnvironment.getApplication()
        // Transfer state, selection and shared-file cache are process-wide; they are reset so the
        // count below starts from this test's one file.
        TransferStateManager.getInstance(app).reset()
        FileSelectionSet.getInstance().clear()
        DirectoryCache.getInstance().clear()
        val file = File(tmp.newFolder("storage"), "notes one.txt").apply { writeText("sent over file dash") }
        FileSelectionSet.getInstance().toggle(FileItem.fromFile(file))
        // The send screen shares the selected file; its service serves it on this machine.
        val send = Robolectric.buildActivity(SendFileActivity::class.java,
            Intent(app, SendFileActivity::class.java).putExtra("mark_flag", true)).setup()
        val count = send.get().findViewById<TextView>(R.id.count_toast)
        // The count label must show the one-file form before the service starts, so the share list
        // is already loaded by then.
        waitFor(count, app.resources.getQuantityString(R.plurals.sendfile_count_toast, 1, 1))
        val controller = serveOverLoopback(app, file)
        try {
            // The hotspot is up: the screen shows where the files are served.
            app.sendBroadcast(Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13))
            // Three seconds of looper time let any work delayed after the hotspot broadcast run
            // before the download starts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            // The peer downloads it (a try made before the server listens ends paused and is retried).
            val url = ReceiveFileDownloadFragment.encodeDownloadUrl(
                "http://" + HotspotAddressUtils.getWifiIpAddress(app) + ":5678" + file.absolutePath)
            var item = DownloadItem(url, file.name, file.length())
            var tries = 0
            // At most 100 rounds of 100 ms. On the first check tries goes from 0 to 1, so a task
            // is always queued; after that, a fresh DownloadItem is queued only when the last one
            // ended PAUSE, so a running attempt is never queued twice.
            while (!item.completed && tries++ < 100) {
                if (tries == 1 || item.state == DownloadItem.DownloadState.PAUSE) {
                    item = DownloadItem(url, file.name, file.length())
                    DownloadCenter.getInstance().addTask(item)
                }
                Thread.sleep(100)
            }
            // The message carries the URL, state and downloaded bytes, so a timeout shows how far
            // the download got.
            assertTrue("$url ${item.state} ${item.downloadedBytes}", item.completed)

            // The peer reports its downloads done: the screen and the notification say so.
            val completed = app.resources.getQuantityString(R.plurals.file_dash_completed_tips, 1, 1)
            // Polls until the count label changes from the sharing count to the completed tip.
            waitFor(count, completed)
            shadowOf(Looper.getMainLooper()).idle()
            // Looked up by the tag and id the notification is posted under; !! makes a missing
            // notification fail here.
            val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification("filedash-server", 10086)!!
            assertEquals(completed, shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

            // Its exit action ends FileDash: the service stops and nothing is shared any more.
            shown.actions.single().actionIntent.send()
            shadowOf(Looper.getMainLooper()).idle()
            // nextStoppedService records stopService calls; the service stopped must be
            // OPFileService.
            assertEquals(OPFileService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
            assertTrue(DirectoryCache.getInstance().directories.isEmpty())
            // The send screen finishes by itself after the exit; this waits up to about 10 s for
            // it.
            for (i in 0 until 100) {
                shadowOf(Looper.getMainLooper()).idle()
                if (send.get().isFinishing) break
                Thread.sleep(100)
            }
            assertTrue(send.get().isFinishing)
        } finally {
            // The activity goes through pause and stop before destroy, then the service is
            // destroyed; downloads, shared files, selection and saved FileDash files are reset for
            // later tests.
            send.pause().stop().destroy()
            controller.destroy()
            DownloadCenter.getInstance().resetDownloads(true)
            DirectoryCache.getInstance().clear()
            FileSelectionSet.getInstance().clear()
            SharePreferenceUtil.clearFdFiles(app)
        }
    }

    @Test
    fun theSharingNotificationFollowsTheSelectionWhenTheSendScreenAsksForAnUpdate() {
        val app = RuntimeEnvironment.getApplication()
        DirectoryCache.getInstance().clear()
        // Only create() is run, with no start command, so the notification can come only from the
        // broadcast below.
        val controller = Robolectric.buildService(OPFileService::class.java, Intent(app, OPFileService::class.java)).create()
        try {
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            // No notification exists before the broadcast, so the one found later is caused by it.
            assertNull(notifications.getNotification("filedash-server", 10086))

            // The file goes straight into DirectoryCache, emptied above, so the notification's
            // count of one can come only from this entry.
            DirectoryCache.getInstance().add(tmp.newFile("photo.jpg"))
            // As SendFileActivity broadcasts it after its selection changed.
            LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("filemanager.update.notification"))
            // LocalBroadcastManager delivers on the main looper, so the receiver runs only when
            // the looper is idled.
            shadowOf(Looper.getMainLooper()).idle()
            val shown = notifications.getNotification("filedash-server", 10086)!!
            assertEquals(app.resources.getQuantityString(R.plurals.sendfile_count_toast, 1, 1),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        } finally {
            controller.destroy()
            DirectoryCache.getInstance().clear()
        }
    }

    @Test
    fun aRangeOfASharedFileGetsJustThoseBytes() {
        val app = RuntimeEnvironment.getApplication()
        DirectoryCache.getInstance().clear()
        // The text "la la la, the end" is 17 bytes, indices 0 to 16.
        val file = File(tmp.newFolder("storage"), "song.txt").apply { writeText("la la la, the end") }
        val controller = serveOverLoopback(app, file)
        // As a browser asks for part of the file; the first try may come before the server listens.
        fun get(range: String): String {
            // Up to 50 tries, 100 ms apart, while the connection is refused; any other failure, or
            // a status other than 206, fails at once.
            repeat(50) {
                try {
                    val request = URL("http://127.0.0.1:5678" + file.absolutePath).openConnection() as HttpURLConnection
                    request.setRequestProperty("Range", range)
                    request.readTimeout = 5000
                    // 206 Partial Content is the HTTP status of a ranged reply.
                    assertEquals(206, request.responseCode)
                    return request.inputStream.bufferedReader().readText()
                } catch (e: ConnectException) {
                    Thread.sleep(100)
                }
            }
            // Reached only if all 50 connects were refused.
            throw AssertionError("no server")
        }
        try {
            // bytes=-7 asks for the last seven bytes, indices 10 to 16, which read "the end";
            // bytes=0-0 asks for byte 0 alone, "l".
            assertEquals("the end", get("bytes=-7"))
            assertEquals("l", get("bytes=0-0"))
        } finally {
            controller.destroy()
            DirectoryCache.getInstance().clear()
        }
    }

    @Test
    fun aConfirmAnsweredWhileItIsPostedIsRepliedAndClosed() {
        val app = RuntimeEnvironment.getApplication()
        DirectoryCache.getInstance().clear()
        val controller = serveOverLoopback(app, tmp.newFile("a.txt"))
        val answerer = AnswerWhilePosted().also { EventBus.getDefault().register(it) }
        try {
            // firstNotNullOf keeps the first attempt that connects; a refused attempt sleeps 100
            // ms and yields null, and 50 nulls in a row throw NoSuchElementException.
            val socket = (1..50).firstNotNullOf {
                try { Socket("127.0.0.1", 5678) } catch (e: ConnectException) { Thread.sleep(100); null }
            }
            // A 5 s read timeout turns a reply that never ends into a SocketTimeoutException
            // instead of a hang.
            socket.soTimeout = 5000
            // A raw HTTP/1.1 request for /client/confirm/Ann; the answer AnswerWhilePosted posts
            // must put "true" into the reply.
            socket.getOutputStream().write("GET /client/confirm/Ann HTTP/1.1\r\nHost: ann\r\n\r\n".toByteArray())
            // The reply ends when the worker closes the connection.
            assertTrue(socket.getInputStream().bufferedReader().readText().contains("true"))
        } finally {
            EventBus.getDefault().unregister(answerer)
            // The service's own look at the request, so no main-thread post is left queued.
            shadowOf(Looper.getMainLooper()).idle()
            controller.destroy()
            DirectoryCache.getInstance().clear()
        }
    }
}

/**
 * The sending side on this machine: the receiver's Wi-Fi is on and reports 127.0.0.1 as the server
 * it joined, and the file service, started as SendFileActivity starts it, shares [file].
 */
internal fun serveOverLoopback(app: Application, file: File): ServiceController<OPFileService> {
    val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    wifi.isWifiEnabled = true
    shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { serverAddress = 0x0100007f })
    // Cleared after setDhcpInfo, so the address is read from this DHCP info and not from an
    // earlier test.
    HotspotAddressUtils.clearCachedAddress()
    // Added before create(), so the file is in the cache from the service's start onward.
    DirectoryCache.getInstance().add(file)
    val service = Robolectric.buildService(OPFileService::class.java, Intent(app, OPFileService::class.java)).create()
    // The shared folder's volume, put after the app's own root load has delivered.
    LoadStateCache.getInstance().putList(StorageUtils.STORAGE_PROVIDER_AUTHORITIES[0],
        arrayListOf(StorageVolume2().apply { path = file.parent }))
    // The caller must destroy the returned controller; each caller here does so in finally.
    return service
}

