/*
 * Tests SafePasswordProvider's status call as another app would make it. With the package signed
 * and the caller's package set, the returned status is -1 before any password is stored, 0 for a
 * wrong one and 1 for the right one. A caller package that is not this app gets no bundle, so the
 * status reads null.
 */
package com.ixlalor.filemanager.safebox.provider

import android.content.pm.ProviderInfo
import android.content.pm.Signature
import com.ixlalor.filemanager.setting.SharePreferenceUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SafePasswordProviderTest {

    @Test
    fun answersWhetherAPasswordIsSetAndWhetherTheGivenOneMatches() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature("0a0b0c"))
        val provider = Robolectric.buildContentProvider(SafePasswordProvider::class.java)
            .create(ProviderInfo().apply { authority = "com.ixlalor.filemanager.safepassword" }).get()
        // As the system hands another app's call on to the provider.
        fun status(password: String?) = provider.call("com.ixlalor.filemanager.safepassword",
            "safe_password_status_method", password, null)?.getInt("return_password_status")

        // The calling package is set to this app, so the status is answered.
        shadowOf(provider).setCallingPackage(app.packageName)
        // -1 comes back before any password has been stored.
        assertEquals(-1, status("258046"))
        SharePreferenceUtil.setSafeBoxPassword(app, "258046")
        assertEquals(0, status("111111"))
        assertEquals(1, status("258046"))

        // An app that is neither this one nor a system app gets no answer.
        shadowOf(provider).setCallingPackage("com.example.other")
        // The unknown package gets no bundle, so status returns null.
        assertNull(status("258046"))
    }
}
