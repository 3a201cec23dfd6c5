/*
 * Drives the one-key move screen end to end under a plain Application. A photo is written under
 * the emulated external storage and scanned into a MediaStoreDouble provider. The shadow
 * StorageManager gets a primary internal volume and a removable one backed by a temporary folder,
 * and StatFs reports room on that folder. The test taps start, checks the first group, waits for
 * move to enable and taps it, then waits for the success title. It finally checks that the photo's
 * bytes are on the SD folder and gone from internal storage.
 */
package com.oplus.filemanager.keymove.ui

import android.app.Application
import android.content.Context
import android.os.Environment
import android.os.Looper
import android.os.UserHandle
import android.os.storage.StorageManager
import android.provider.MediaStore
import android.widget.TextView
import app.helper.VolumeEnvironment
import com.ixlalor.filemanager.MediaStoreDouble
import com.oplus.filemanager.category.document.ui.grantAllFilesAccess
import com.oplus.filemanager.category.document.ui.texts
import com.oplus.filemanager.category.document.ui.waitForList
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import keymoveres.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.time.Duration

/**
 * One-key move: with an SD card in, the guide's start opens the choice list of the internal
 * storage's media; checking the photos and pressing move puts them on the SD card.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AKeyToMoveActivityTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun setUp() {
        MyApplication.init(RuntimeEnvironment.getApplication(), null)
        grantAllFilesAccess()
        // Also called before the test, so a value cached by an earlier test in the same JVM is not
        // read.
        resetVolumes()
    }

    /** The volume paths and storage manager are cached statically; the next test reads its own. */
    @After
    fun resetVolumes() {
        VolumeEnvironment.sStorageManager = null
        VolumeEnvironment.sExternalSdDir = null
        VolumeEnvironment.sInternalSdDir = null
    }

    /**
     * Polls done, running the main looper and sleeping 20 ms between checks so background work can
     * post its results; after ten seconds of wall time check throws IllegalStateException naming
     * what.
     */
    private fun idleUntil(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun movesTheCheckedPhotosToTheSdCard() {
        val app = RuntimeEnvironment.getApplication()
        val internal = Environment.getExternalStorageDirectory()
        // The 64 bytes let the final length check show the whole file arrived.
        val photo = File(internal, "DCIM/Camera/beach.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) }
        Robolectric.setupContentProvider(MediaStoreDouble::class.java, MediaStore.AUTHORITY).scan(photo, "image/jpeg")
        val sd = tmp.newFolder("sdcard")
        val storage = shadowOf(app.getSystemService(Context.STORAGE_SERVICE) as StorageManager)
        // Uid 0 gives the handle of user 0, used for both volumes.
        val user = UserHandle.getUserHandleForUid(0)
        storage.addStorageVolume(StorageVolumeBuilder("primary", internal, "Internal", user, Environment.MEDIA_MOUNTED)
            .setIsPrimary(true).setIsRemovable(false).build())
        storage.addStorageVolume(StorageVolumeBuilder("sd", sd, "SD card", user, Environment.MEDIA_MOUNTED)
            .setIsPrimary(false).setIsRemovable(true).build())
        // Reports 1000 total, 1000 free and 1000 available blocks for the SD folder, so it shows
        // free room.
        ShadowStatFs.registerStats(sd, 1000, 1000, 1000)

        val controller = Robolectric.buildActivity(AKeyToMoveActivity::class.java).setup()
        val activity = controller.get()
        // Runs the startup work the activity posted before the start button is tapped.
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<TextView>(R.id.start_btn).performClick()

        val list = waitForList(activity)
        // laid out again in the window, the choice page gives its list the room
        activity.window.decorView.requestLayout()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("list ${list.width}x${list.height}", list.height > 0 && list.childCount > 0)
        val photos = app.getString(StringRes.string_photos)
        assertTrue(texts(list).toString(), texts(list).contains(photos))
        // photos, videos, audio, documents and installers: the untitled group the move leaves out has no row
        assertEquals(5, list.adapter!!.itemCount)
        // Position 0 is taken to be the photos group; its checkbox is clicked to select it.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.group_checkbox).performClick()
        val moveButton = activity.findViewById<TextView>(R.id.move_btn)
        idleUntil("move enabled") { moveButton.isEnabled }
        // Moves Robolectric's system clock a second forward, so the move tap comes a second after
        // the earlier taps by that clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        moveButton.performClick()

        val title = activity.findViewById<TextView>(R.id.move_title_id)
        idleUntil("move finished") { title.text == app.getString(StringRes.string_transfer_success) }
        // 64 matches the bytes written to the photo at the start.
        assertEquals(64L, File(sd, "DCIM/Camera/beach.jpg").length())
        assertFalse(photo.exists())
        // Runs the rest of the lifecycle so the activity is torn down before the next test.
        controller.pause().stop().destroy()
    }
}
