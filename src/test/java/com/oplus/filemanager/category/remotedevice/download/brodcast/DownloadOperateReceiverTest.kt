/*
 * Checks that DownloadOperateReceiver passes two broadcasts on to the monitor set as its listener.
 * A progress broadcast is sent first, then an operate broadcast that the test expects to end in
 * onDownloadFinished. Monitor records each callback as a string, so the order of calls can be
 * compared as one list.
 */
package com.oplus.filemanager.category.remotedevice.download.brodcast

import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.oplus.filemanager.category.remotedevice.download.monitor.DownloadMonitor
import com.oplus.filemanager.category.remotedevice.download.service.DownloadTaskInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadOperateReceiverTest {

    /**
     * Exists only to give DownloadMonitor the Service its constructor takes; the test never starts
     * or binds it.
     */
    class Host : Service() {
        override fun onBind(intent: Intent?): IBinder? = null
    }

    private class Monitor : DownloadMonitor(Host()) {
        val events = ArrayList<String>()
        override fun onDownloadFinished(info: DownloadTaskInfo?) { events.add("finished") }
        override fun onDownloadFailed(info: DownloadTaskInfo?, failMsg: String) { events.add("failed") }
        /**
         * The Float is turned into text by its toString, so the integer extra 37 is recorded as
         * "progress 37.0".
         */
        override fun onProgressUpdate(progress: Float, info: DownloadTaskInfo?) { events.add("progress $progress") }
        override fun cancelMonitor() {}
    }

    @Test
    fun theBroadcastsOfADownloadReachTheMonitor() {
        val monitor = Monitor()
        val receiver = DownloadOperateReceiver().apply { listener = monitor }
        val context = RuntimeEnvironment.getApplication()

        // The progress extra is put as an Int; the assertion below expects it to reach
        // onProgressUpdate as the Float 37.0.
        receiver.onReceive(context, Intent("action_downloading").putExtra("progress", 37))
        receiver.onReceive(context, Intent("action_download_operate").putExtra("operate_code", 1)
            .putExtra("result_code", 1000))

        assertEquals(listOf("progress 37.0", "finished"), monitor.events)
        // None of Monitor's overrides touch isFinished, so this checks state that the
        // DownloadMonitor side keeps.
        assertTrue(monitor.isFinished)
    }

}
