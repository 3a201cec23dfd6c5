/*
 * Tests when CarSynergyClient tells its delegate that synergy is enabled or disabled. A fake
 * provider under the car entry authority reports the running mode held in the companion's mode and
 * always says file sharing is supported. The global setting ucar_casting_state is the other input.
 * Each test sets mode and maybe the setting, builds a client whose delegate records every
 * onSynergyEnabledChanged value in told, calls startSynergy, then changes the setting and checks
 * the list. The expectations are: mode 1001 with casting on gives true, and casting off then gives
 * false; mode 1002 gives no call at start, and false once casting turns on.
 */
package synergy.api

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import synergy.client.SynergyDelegate

/** The car synergy client's enabled state as the car connection changes (synergy.api.CarSynergyClient). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CarSynergyClientTest {

    /** The car entry provider: its running mode, and whether that mode shares files. */
    class CarEntryProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * A method name not handled here gets an empty Bundle, so reading any key from it gives
         * the Bundle default, such as 0 or false.
         */
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle = when (method) {
            "getRunningMode" -> Bundle().apply { putInt("mode", mode) }
            "isSupportFileShare" -> Bundle().apply { putBoolean("supportFileShare", true) }
            else -> Bundle()
        }
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * JUnit makes a new test instance per test, so each test starts with an empty list.
     */
    private val told = mutableListOf<Boolean>()
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun client() = CarSynergyClient(context).apply {
        registerDelegate(object : SynergyDelegate {
            override fun onClose() {}
            override fun onReady() {}
            override fun onSynergyEnabledChanged(z: Boolean) {
                told.add(z)
            }
        })
    }

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(CarEntryProvider::class.java, "com.oplus.ocar.OCarEntryProvider")
    }

    @Test
    fun enabledOnConnectToACarInAFileShareMode_thenDisabledWhenCastingStops() {
        mode = 1001
        Settings.Global.putInt(context.contentResolver, "ucar_casting_state", 1)
        client().startSynergy()
        assertEquals(listOf(true), told)

        // The assertion follows the put directly. The test therefore relies on the client seeing
        // the setting change before putInt returns.
        Settings.Global.putInt(context.contentResolver, "ucar_casting_state", 0)
        assertEquals(listOf(true, false), told)
    }

    @Test
    fun aDisabledStateIsToldOnlyWhenTheCastingStateChanges() {
        mode = 1002
        client().startSynergy()
        // The casting state has not been set in this test, and mode 1002 is expected to produce no
        // call at start.
        assertEquals(emptyList<Boolean>(), told)

        Settings.Global.putInt(context.contentResolver, "ucar_casting_state", 1)
        assertEquals(listOf(false), told)
    }

    companion object {
        /**
         * This is kept in the companion because the provider instance is created by Robolectric,
         * not by the test. The field is shared across tests, so each test assigns it before
         * starting the client.
         */
        @JvmStatic
        var mode = 0
    }
}
