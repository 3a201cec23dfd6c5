/*
 * Checks the SD card flag of ConnectStateHelper's state against the volumes that the shadow
 * StorageManager reports. The helper is initialised while only the primary volume exists, so the
 * flag starts false. The removable volume is added afterwards, and a mount broadcast plus a
 * main-looper idle deliver the change to the helper's state and to its callback. The helper keeps
 * state between tests, so release() runs after each one.
 */
package com.oplus.filemanager.category.globalsearch.manager.filter

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.UserHandle
import android.os.storage.StorageManager
import com.velvatra.common.MyApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.StorageVolumeBuilder

/**
 * The search's connection state registers MountReceiver; a media-mounted broadcast makes it read
 * the volumes again and tell the listeners that an SD card is now there.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MountReceiverTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun release() = ConnectStateHelper.release()

    @Test
    fun aMountedSdCardBroadcastTurnsTheSdCardStateOnForListeners() {
        val context = RuntimeEnvironment.getApplication()
        MyApplication.instance = context
        val storage = shadowOf(context.getSystemService(Context.STORAGE_SERVICE) as StorageManager)
        storage.addStorageVolume(
            StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(), "Internal", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsRemovable(false).build()
        )
        // Volumes are read now, while only the primary one is listed, so supportSdCard is false
        // just below.
        ConnectStateHelper.initAndRegister()
        assertFalse(ConnectStateHelper.getConnectState()!!.supportSdCard)
        val states = mutableListOf<ConnectState>()
        // Registered after the initial read, so the list gathers only the states that follow the
        // broadcast.
        ConnectStateHelper.registerConnectStateChangeCallback({ states.add(it) })

        val sd = tmp.newFolder("sdcard")
        // Added before the broadcast, because the receiver reads the volumes again when the
        // broadcast arrives.
        storage.addStorageVolume(
            StorageVolumeBuilder("sd", sd, "SD card", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                .setIsPrimary(false).setIsRemovable(true).build()
        )
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(sd)))
        // Registered receivers run on the main looper, so idling it delivers the broadcast before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(ConnectStateHelper.getConnectState()!!.supportSdCard)
        assertEquals(true, states.lastOrNull()?.supportSdCard)
    }
}
