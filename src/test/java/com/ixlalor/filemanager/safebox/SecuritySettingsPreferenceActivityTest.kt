package com.ixlalor.filemanager.safebox

import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.preference.Preference
import android.preference.SwitchPreference
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.setting.SharePreferenceUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager

@RunWith(RobolectricTestRunner::class)
class SecuritySettingsPreferenceActivityTest {

    @Test
    fun theFingerprintSwitchIsStoredAndLeavingTheSettingsClosesTheSafeBox() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java)).setDefaultFingerprints(1)
        val box = Robolectric.buildActivity(SafeBoxActivity::class.java).setup().get()
        shadowOf(box).clickMenuItem(R.id.actionbar_securtiy)
        val request = shadowOf(box).nextStartedActivityForResult
        assertEquals(SecuritySettingsPreferenceActivity::class.java.name, request.intent.component!!.className)

        val controller = Robolectric.buildActivity(SecuritySettingsPreferenceActivity::class.java, request.intent).setup()
        val settings = controller.get()
        @Suppress("DEPRECATION")
        val finger = settings.findPreference("pref_show_hidden_finger") as SwitchPreference
        assertTrue(finger.isEnabled && finger.isChecked)
        val list = settings.listView
        val at = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? Preference)?.key == finger.key }
        list.performItemClick(null, at, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(SharePreferenceUtil.isShowHiddenFinger(app))

        // Leaving other than by back (the screen going away) hands 105 back, and the box closes.
        controller.pause().stop()
        assertTrue(settings.isFinishing)
        assertEquals(105, shadowOf(settings).resultCode)
        shadowOf(box).receiveResult(request.intent, 105, null)
        assertTrue(box.isFinishing)
    }
}
