/*
 * Robolectric tests of the remote device file page and of the helpers behind it. setUp starts the
 * app's Koin graph, grants all-files access and gives the active network the internet capability;
 * tearDown stops Koin. One test builds the page from the intent the API records, then checks that
 * the offline status is placed on screen and that the list is hidden. Another calls
 * RemoteDeviceManager twice for the same device to see that the second answer isn't a cached path.
 * The last checks a path conversion.
 */
package com.oplus.filemanager.category.remotedevice

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.oplus.filemanager.R
import com.oplus.filemanager.category.document.ui.grantAllFilesAccess
import com.oplus.filemanager.category.document.ui.startAppKoin
import com.velvatra.common.utils.PathUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import remote.device.RemoteDeviceManager

/**
 * The remote device's file page, opened as the device list opens it (CategoryRemoteDeviceApi), for a
 * device the caller took as connected while the remote-device service has no device linked.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w360dp-h1000dp")
class CategoryRemoteFileActivityTest {

    @Before
    fun setUp() {
        startAppKoin()
        val app = RuntimeEnvironment.getApplication()
        grantAllFilesAccess()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The network reports internet, so an offline status can only come from the missing linked
        // device.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun showsTheDeviceOfflineWhenNoDeviceIsLinked() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        CategoryRemoteDeviceApi.startDFMActivity(host, "mac-1", "My Mac", 2, 2, false, false)
        val started = shadowOf(host).nextStartedActivity
        val controller = Robolectric.buildActivity(CategoryRemoteFileActivity::class.java, started).setup()
        // About a second of looper idling and 20 ms sleeps, with no condition to stop early, so
        // that background connection checks can post their result.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val page = controller.get()

        val status = page.findViewById<TextView>(R.id.connect_status)
        assertEquals("Device offline", status.text.toString())
        // on screen, not pushed off it
        val at = IntArray(2).also { status.getLocationInWindow(it) }
        // The status's bottom edge in window coordinates must fall within the decor view's height.
        // The 1000dp-high qualifier gives the page a fixed height to check against.
        assertTrue("at ${at[1]}", status.isShown && status.height > 0 && at[1] + status.height <= page.window.decorView.height)
        // Any state other than VISIBLE passes, so the list may be either invisible or gone.
        assertNotEquals(View.VISIBLE, page.findViewById<View>(R.id.recycler_view).visibility)
        // The page goes through pause, stop and destroy before tearDown stops Koin.
        controller.pause().stop().destroy()
    }

    @Test
    fun aFailedRootLookupIsNotKeptAsTheRootFolder() {
        RemoteDeviceManager.init(RuntimeEnvironment.getApplication())
        // The first result is discarded; this call only gives the manager the chance to cache an
        // answer for "mac-2".
        RemoteDeviceManager.getUserPath("mac-2", false)
        val again = RemoteDeviceManager.getUserPath("mac-2", false)
        // The manager is destroyed before the assert, so it is torn down even when the assert
        // fails.
        RemoteDeviceManager.destroy()
        // the service's refusal is asked again, not answered from the cache as a found path
        assertEquals(13, again.code)
    }

    /** A device whose root folder is "/" is listed from "/" (its page path is "/remote_mac/"). */
    @Test
    fun theDevicesRootConvertsToTheSdkRoot() {
        // The page path's "/remote_mac/" prefix maps to the SDK root "/".
        assertEquals("/", PathUtils.convertUiPathToSdkPath("/remote_mac/"))
    }
}
