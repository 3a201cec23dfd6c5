/*
 * Tests SecuritySettingsPreferenceActivity both as opened from the safe box menu and on its own.
 * The fingerprint switch is enabled only when a reader is present, and toggling it is stored
 * through SharePreferenceUtil. Leaving the screen by pausing and stopping it returns 105, which
 * closes the box. The modify-PIN entry replaces the password through SetPasswordActivity, and with
 * the switch on, the lock screen accepts an enrolled finger. Fingerprint hardware is faked through
 * the package manager's feature flag, ShadowFingerprintManager and ShadowServiceManager.
 */
package com.ixlalor.filemanager.safebox

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.preference.Preference
import android.preference.SwitchPreference
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.setting.SharePreferenceUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class SecuritySettingsPreferenceActivityTest {

    @Test
    fun theFingerprintSwitchIsStoredAndLeavingTheSettingsClosesTheSafeBox() {
        val app = RuntimeEnvironment.getApplication()
        // The fingerprint feature is declared and one finger is enrolled, so the switch has what
        // it needs to be enabled.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java)).setDefaultFingerprints(1)
        val box = Robolectric.buildActivity(SafeBoxActivity::class.java).setup().get()
        // The menu id is used as spelled in the resources; the click starts the settings for a
        // result.
        shadowOf(box).clickMenuItem(R.id.actionbar_securtiy)
        val request = shadowOf(box).nextStartedActivityForResult
        assertEquals(SecuritySettingsPreferenceActivity::class.java.name, request.intent.component!!.className)

        val controller = Robolectric.buildActivity(SecuritySettingsPreferenceActivity::class.java, request.intent).setup()
        val settings = controller.get()
        @Suppress("DEPRECATION")
        val finger = settings.findPreference("pref_show_hidden_finger") as SwitchPreference
        // With a reader present and a finger enrolled, the switch is enabled, and it starts
        // checked.
        assertTrue(finger.isEnabled && finger.isChecked)
        val list = settings.listView
        // Preference rows are found by key through the list adapter's items, not by view, to get
        // the position to click.
        val at = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? Preference)?.key == finger.key }
        // Clicking the row toggles the switch, and the stored value reads false afterwards.
        list.performItemClick(null, at, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(SharePreferenceUtil.isShowHiddenFinger(app))

        // Leaving other than by back (the screen going away) hands 105 back, and the box closes.
        controller.pause().stop()
        // Pausing and stopping the settings screen, without a back press, finishes it.
        assertTrue(settings.isFinishing)
        assertEquals(105, shadowOf(settings).resultCode)
        // The result is passed to the box by hand, and receiving 105 makes the box finish.
        shadowOf(box).receiveResult(request.intent, 105, null)
        assertTrue(box.isFinishing)
    }

    @Test
    fun withoutAFingerprintReaderTheSecuritySettingsOpenWithTheFingerprintSwitchTurnedOff() {
        // Marking the fingerprint service unavailable leaves the app with no reader.
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false)
        val box = Robolectric.buildActivity(SafeBoxActivity::class.java).setup().get()
        shadowOf(box).clickMenuItem(R.id.actionbar_securtiy)
        val request = shadowOf(box).nextStartedActivityForResult
        val settings = Robolectric.buildActivity(SecuritySettingsPreferenceActivity::class.java, request.intent).setup().get()
        @Suppress("DEPRECATION")
        assertFalse((settings.findPreference("pref_show_hidden_finger") as SwitchPreference).isEnabled)
    }

    @Test
    fun modifyingThePinSetsANewPasswordInPlaceOfTheOldOne() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature("0a0b0c"))
        SharePreferenceUtil.setSafeBoxPassword(app, "258046")
        // The settings screen is opened directly, without going through the box.
        val settings = Robolectric.buildActivity(SecuritySettingsPreferenceActivity::class.java).setup().get()
        val list = settings.listView
        val at = (0 until list.adapter.count).first {
            (list.adapter.getItem(it) as? Preference)?.key == "pref_safe_box_modify_PIN" }
        list.performItemClick(null, at, 0)
        // The modify-PIN entry starts SetPasswordActivity with a plain start, not for a result.
        val request = shadowOf(settings).nextStartedActivity
        assertEquals(SetPasswordActivity::class.java.name, request.component!!.className)

        val set = Robolectric.buildActivity(SetPasswordActivity::class.java, request).setup().get()
        val pin = (set.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout)
            .getChildAt(1) as EditText
        repeat(2) { pin.setText("135790"); pin.onEditorAction(EditorInfo.IME_ACTION_DONE) }
        assertEquals(Activity.RESULT_OK, shadowOf(set).resultCode)
        // The new PIN verifies and the old one no longer does, so the new password replaced the
        // old one.
        assertTrue(SharePreferenceUtil.verifySafeBoxPassword(app, "135790"))
        assertFalse(SharePreferenceUtil.verifySafeBoxPassword(app, "258046"))
    }

    @Test
    fun withTheFingerprintSwitchOnTheLockScreenOpensTheSafeBoxForAnEnrolledFinger() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature("0a0b0c"))
        SharePreferenceUtil.setSafeBoxPassword(app, "258046")
        // Grants the fingerprint permission and enrolls one finger, so only the switch decides
        // whether the lock screen listens.
        shadowOf(app).grantPermissions("android.permission.USE_FINGERPRINT")
        val fingers = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        fingers.setDefaultFingerprints(1)
        // The fake activity manager lists this process as a foreground process with this app's uid
        // and pid.
        shadowOf(app.getSystemService(android.app.ActivityManager::class.java)).setProcesses(listOf(
            android.app.ActivityManager.RunningAppProcessInfo(app.packageName, android.os.Process.myPid(), null).apply {
                uid = android.os.Process.myUid()
                importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            }))

        // Switched off, the lock screen does not listen for a finger.
        SharePreferenceUtil.setShowHiddenFinger(app, false)
        Robolectric.buildActivity(SafePasswordActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // The shadow throws IllegalStateException when no authentication is pending, so the throw
        // shows that this lock screen never started listening.
        assertThrows(IllegalStateException::class.java) { fingers.authenticationSucceeds() }

        SharePreferenceUtil.setShowHiddenFinger(app, true)
        val lock = Robolectric.buildActivity(SafePasswordActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // A successful match makes the lock screen start SafeBoxActivity.
        fingers.authenticationSucceeds()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SafeBoxActivity::class.java.name, shadowOf(lock).nextStartedActivity.component!!.className)
    }
}
