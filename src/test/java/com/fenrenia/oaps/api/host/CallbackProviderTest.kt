/*
 * Checks who may add, invoke and delete a host callback through CallbackProvider's call interface.
 * setUp installs three packages in the shadow package manager: the app itself and the primary
 * trusted package, both with the permission, and a third package without it. callAs then sends a
 * method name as one of these callers. The callback only records the "result" string of the bundle
 * it gets, so calls shows exactly which invocations got through.
 */
package com.fenrenia.oaps.api.host

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import com.fenrenia.oaps.api.host.callback.IHostCallback
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import util.TrustedPackages

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CallbackProviderTest {
    private val calls = ArrayList<String?>()
    private val callback = object : IHostCallback {
        override fun callback(context: Context, bundle: Bundle) {
            calls.add(bundle.getString("result"))
        }
    }
    private lateinit var provider: CallbackProvider
    private lateinit var ownPackage: String
    private val store = TrustedPackages.getPrimaryTrustedPackage()

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        ownPackage = context.packageName
        // Creates the provider and registers it under this authority, so shadowOf(provider) in
        // callAs reaches this instance.
        provider = Robolectric.setupContentProvider(CallbackProvider::class.java, "com.oplus.filemanager.oaps.host.callback")
        install(ownPackage, "oppo.permission.OPPO_COMPONENT_SAFE")
        install(store, "oppo.permission.OPPO_COMPONENT_SAFE")
        install("com.example.other")
    }

    private fun install(pkg: String, vararg permissions: String) {
        val info = PackageInfo().apply {
            packageName = pkg
            requestedPermissions = arrayOf(*permissions)
            requestedPermissionsFlags = IntArray(permissions.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
        }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
    }

    /**
     * Every call carries "ckey" = "k1", so add, invoke and delete all address the same entry.
     * String extras go in as strings and anything else as the callback, which putSerializable
     * accepts because IHostCallback is Serializable.
     */
    private fun callAs(pkg: String, method: String, vararg extras: Pair<String, Any>) {
        shadowOf(provider).setCallingPackage(pkg)
        val bundle = Bundle().apply {
            putString("ckey", "k1")
            extras.forEach { (k, v) -> if (v is String) putString(k, v) else putSerializable(k, v as IHostCallback) }
        }
        provider.call(method, null, bundle)
    }

    @Test
    fun storeInvokesTheCallbackTheAppAdded() {
        callAs(ownPackage, "add", "cb" to callback)
        callAs(store, "invoke", "result" to "installed")
        assertEquals(listOf("installed"), calls)
        // After the store deletes the entry, a later invoke finds nothing, so calls keeps its
        // single value.
        callAs(store, "delete")
        callAs(store, "invoke", "result" to "again")
        assertEquals(listOf("installed"), calls)
    }

    @Test
    fun onlyTheAppAddsAndOnlyTrustedPermittedCallersInvoke() {
        // The store's add is refused, so its invoke reaches nothing. The app's add then succeeds,
        // but the third package, lacking the permission, still cannot invoke it.
        callAs(store, "add", "cb" to callback)
        callAs(store, "invoke", "result" to "x")
        assertEquals(emptyList<String>(), calls)
        callAs(ownPackage, "add", "cb" to callback)
        callAs("com.example.other", "invoke", "result" to "y")
        assertEquals(emptyList<String>(), calls)
    }
}
