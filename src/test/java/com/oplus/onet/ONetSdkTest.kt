/*
 * Tests the ONet client entry point with Robolectric: initAndGetInstance returns OafSdkImpl when
 * no "com.oplus.onet" package is installed and ONetSdkImpl when one is. In the bound case the
 * shadow application hands a LocalService stub to the SDK's bind intent. Once the main looper is
 * idled, the client has registered its link manager with that stub, and the test plays the service
 * side through it. Every callback appends a text line to events, so each test compares one ordered
 * list. ONetSdk.instance and ONetSdkImpl.delegate are static and are cleared before and after each
 * test, so no client carries over between tests.
 */
package com.oplus.onet

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.oplus.onet.callback.IAbilityCallback
import com.oplus.onet.callback.ILinkManager
import com.oplus.onet.callback.INearbyDevicesCallback
import device.ONetDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ONetSdkTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Collects callback traces in arrival order; a test clears it between phases.
     */
    private val events = ArrayList<String>()

    private val delegate = object : ConnectionDelegate {
        override fun onReady() {
            events.add("ready")
        }

        override fun onFailure(code: Int) {
            events.add("failure $code")
        }
    }

    /**
     * Each callback prefixes its traces with name, which shows which registered callback a link
     * event reached.
     */
    private fun linkCallback(name: String) = object : LinkCallback {
        override fun onDeviceConnected(onetdevice: ONetDevice, bundle: Bundle) {
            events.add("$name connected")
        }

        override fun onDeviceDisconnected(onetdevice: ONetDevice, bundle: Bundle) {
            events.add("$name disconnected")
        }

        override fun onError(onetdevice: ONetDevice, i: Int, bundle: Bundle) {
            events.add("$name error $i")
        }

        override fun onPairData(i: Int, i2: Int, bundle: Bundle): ByteArray = byteArrayOf(i.toByte())

        // Answers with its argument plus one: a pair type of 2 comes back as 3, and registerWithId
        // hands that value back to the test.
        override fun onPairTypeReceived(onetdevice: ONetDevice, i: Int): Int = i + 1
    }

    /** An ONet service in this process: it keeps the link manager the client registers. */
    private class LocalService : IONetService.Stub() {
        /**
         * Holds whatever link manager the client registers, which gives the test a handle for
         * pushing link events into the client.
         */
        var linkManager: ILinkManager? = null
        var deInitCalls = 0
        /**
         * Exactly one device, so the client's cached-device query is expected to return size 1.
         */
        override fun getCachedDevices(config: Bundle?): List<Any?> = listOf(ONetDevice())
        override fun getCachedDevicesByAbility(ability: Int, groupIDList: List<Any?>?, options: Bundle?): List<ONetDevice> = emptyList()
        override fun getCachedDevicesByAbilityEx(ability: Int, options: Bundle?): List<Any?> = emptyList()
        override fun registerNearbyDevicesCallback(callback: INearbyDevicesCallback?) {}
        override fun unregisterNearbyDevices() {}
        override fun registerLinkManager(manager: ILinkManager?) {
            linkManager = manager
        }
        override fun registerAbilityCallback(callback: IAbilityCallback?) {}
        override fun deInit() {
            deInitCalls++
        }
        override fun getLocalDeviceId(options: Bundle?): String? = null
        override fun getLocalAppId(sceneType: String?, uid: Int): Int = 0
        override fun checkRemoteAbility(bytes: ByteArray?, pkgName: String?, ability: Int): Boolean = false
        override fun checkLocalAbility(pkgName: String?, ability: Int): Boolean = false
        override fun getLocalServiceProfile(pkgName: String?, versionName: String?, channelId: String?, options: Bundle?): Bundle? = null
    }

    @Before
    fun setUp() {
        ONetSdk.instance = null
        ONetSdkImpl.delegate = null
    }

    @After
    fun tearDown() {
        ONetSdk.instance = null
        ONetSdkImpl.delegate = null
    }

    /**
     * Registers a package with this name and version code with the shadow package manager; with it
     * installed, initAndGetInstance returns ONetSdkImpl instead of OafSdkImpl.
     */
    private fun installOnetService(versionCode: Long) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.oplus.onet"
            longVersionCode = versionCode
        })
    }

    /** Without the ONet service the accessory-framework client is chosen; it cannot set up and says so. */
    @Test
    fun withoutOnetServiceRegisterReportsFailure() {
        val sdk = ONetSdk.initAndGetInstance(app)
        // No ONet package is installed in this test, so the accessory-framework client is
        // returned.
        assertTrue(sdk is OafSdkImpl)
        // onFailure may arrive off the test thread, so the latch lets the test wait up to five
        // seconds for it; await returns false on timeout.
        val failed = CountDownLatch(1)
        sdk.register(app, object : ConnectionDelegate {
            override fun onReady() {}
            override fun onFailure(code: Int) {
                events.add("failure $code")
                failed.countDown()
            }
        }, linkCallback("a"))
        assertTrue(failed.await(5, TimeUnit.SECONDS))
        assertEquals(listOf("failure 1"), events)
        // After the failure the client stays uninitialised, and its device query gives null rather
        // than an empty list.
        assertEquals(false, sdk.initialized)
        assertNull(sdk.getCachedDevices(Bundle()))
    }

    /** A current ONet service: the client binds, gets ready, and each link event reaches every callback. */
    @Test
    fun linkEventsReachAllCallbacksUntilServiceIsLost() {
        installOnetService(2000021)
        val service = LocalService()
        // The action and package must match what the client binds with; the shadow then connects
        // that bind to the in-process stub.
        val bindIntent = Intent("com.oplus.onet.service.INTENT_SDK_BIND_SERVICE").setPackage("com.oplus.onet")
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            bindIntent, ComponentName("com.oplus.onet", "ONetService"), service
        )
        val sdk = ONetSdk.initAndGetInstance(app) as ONetSdkImpl
        assertEquals(ONetSdkImpl::class.java, sdk.javaClass)
        // Both registrations pass the same delegate, and the expected trace holds a single
        // "ready".
        sdk.register(app, delegate, linkCallback("a"))
        sdk.register(app, delegate, linkCallback("b"))
        // Idling the main looper delivers the service connection, after which the client is ready
        // and has registered its link manager.
        shadowOf(Looper.getMainLooper()).idle()

        val linkManager = service.linkManager!!
        assertTrue(sdk.isServiceAvailable)
        assertEquals(1, sdk.getCachedDevices(Bundle()).size)
        // From here the test plays the service side. The calls made before multi mode reach only
        // callback "b", giving its connected and error-7 traces, and none of them adds a trace for
        // "a".
        linkManager.reset()
        val device = ONetDevice()
        linkManager.unregister(device, Bundle())
        linkManager.sendCommand(device, 7, Bundle())
        // One callback: only the latest.
        assertEquals(3, linkManager.registerWithId(device, 2))
        // With multi mode on, the next link event fans out to every registered callback, "a"
        // before "b".
        sdk.multiCallbackEnabled = true
        linkManager.register(device, Bundle())
        // The single callback is the latest registered ("b"); in multi mode every one is called.
        assertEquals(listOf("ready", "b connected", "b error 7", "a disconnected", "b disconnected"), events)

        events.clear()
        // cleanUp(true) calls deInit on the service once, reports failure code 1 to the delegate
        // and marks the service unavailable.
        sdk.cleanUp(true)
        assertEquals(1, service.deInitCalls)
        assertEquals(listOf("failure 1"), events)
        assertTrue(!sdk.isServiceAvailable)
        // A second cleanUp, this time with false, adds no trace.
        sdk.cleanUp(false)
        assertEquals(listOf("failure 1"), events)
    }

    /** With ONet disabled (no service), register reports code 3 and binds nothing. */
    @Test
    fun registerWhileOnetDisabledReportsThree() {
        // Built directly rather than through initAndGetInstance, and no package is installed in
        // this test.
        val sdk = ONetSdkImpl()
        sdk.register(app, delegate, linkCallback("a"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("failure 3"), events)
        // When registration is refused, no callback is kept and no service connection is created.
        assertTrue(sdk.callbacks.isEmpty())
        assertNull(sdk.serviceConnection)
    }
}
