/*
 * Tests the safe box lock screen. On first use, SafePasswordActivity sends the user to
 * SetPasswordActivity to set a PIN; later visits check the digits typed on its keys. A clean
 * request, from ManageSpaceActivity or from a new intent, empties the safe box only after the
 * right PIN. Each test installs a package signature before any password is stored. PINs are typed
 * by clicking the key views one digit at a time, while SetPasswordActivity takes the same PIN
 * twice through its editor action.
 */
package com.ixlalor.filemanager.safebox

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.Signature
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import com.ixlalor.filemanager.BrowseFragment
import com.ixlalor.filemanager.HomePageActivity
import com.ixlalor.filemanager.R
import com.ixlalor.filemanager.findByText
import com.ixlalor.filemanager.safebox.storage.StorageLocation
import com.ixlalor.filemanager.safebox.storage.StorageLocations
import com.ixlalor.filemanager.setting.SharePreferenceUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SafePasswordActivityTest {

    /**
     * Runs only what is due on the main looper, with no sleep; tests that wait for file deletion
     * add their own sleep.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each digit character is turned into an index by subtracting '0', so '2' clicks R.id.key2; a
     * non-digit would index outside the array and throw. The looper is idled after every click so
     * that each key is handled before the next one.
     */
    private fun type(activity: Activity, digits: String) {
        val keys = intArrayOf(R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4,
            R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9)
        for (d in digits) { activity.findViewById<android.view.View>(keys[d - '0']).performClick(); idle() }
    }

    @Test
    fun aPasswordSetOnItsScreenUnlocksTheSafeBoxAndAWrongOneIsRefused() {
        // The installed package is signed (the store salts the hash with the signature).
        val app = RuntimeEnvironment.getApplication()
        // Gives the installed package a signature through the package manager's mutable package
        // info, before any password is stored or checked.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature("0a0b0c"))
        // The home screen's safe box tile opens the lock screen.
        val home = Robolectric.buildActivity(HomePageActivity::class.java).setup().get()
        // The tile is looked up in the view of the BrowseFragment among the home screen's
        // fragments.
        val tile = home.supportFragmentManager.fragments.first { it is BrowseFragment }.view!!
            .findViewById<android.view.View>(R.id.safe_container)
        var open = shadowOf(app).nextStartedActivity
        // Clicks the tile again on each round, idling and sleeping between tries, until some
        // activity has been started; the check before the first click picks up anything already
        // started.
        for (i in 0 until 100) { if (open != null) break; idle(); Thread.sleep(20); tile.performClick(); open = shadowOf(app).nextStartedActivity }
        assertEquals(SafePasswordActivity::class.java.name, open!!.component!!.className)
        // No password yet: the lock screen asks for one to be set first.
        val first = Robolectric.buildActivity(SafePasswordActivity::class.java, open).setup().get()
        // The lock screen starts SetPasswordActivity for a result, and the request's intent is
        // used to build the set screen.
        val setRequest = shadowOf(first).nextStartedActivityForResult
        assertEquals(SetPasswordActivity::class.java.name, setRequest.intent.component!!.className)
        val set = Robolectric.buildActivity(SetPasswordActivity::class.java, setRequest.intent).setup().get()
        // The PIN field is found by position, as the second child of the root LinearLayout, so any
        // change to that layout breaks this lookup.
        val pin = (set.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout)
            .getChildAt(1) as EditText
        // The same PIN is entered and confirmed, and a match ends the screen with RESULT_OK.
        repeat(2) { pin.setText("258046"); pin.onEditorAction(EditorInfo.IME_ACTION_DONE) }
        assertEquals(Activity.RESULT_OK, shadowOf(set).resultCode)
        // Robolectric does not route results between activities built on their own, so the set
        // screen's result is handed to the first lock screen by hand.
        shadowOf(first).receiveResult(setRequest.intent, Activity.RESULT_OK, null)
        idle()
        // Drains every activity the first lock screen started after it received the result.
        while (shadowOf(first).nextStartedActivity != null) Unit
        // The store keeps a hash, not the password.
        assertFalse(File(StorageLocations.getCurrent().getSafeDirectory(set), "passwd").readText().contains("258046"))

        // Later visits ask for it: a wrong one is refused, the right one opens the safe box.
        val lock = Robolectric.buildActivity(SafePasswordActivity::class.java).setup().get()
        // With a password stored, a new lock screen starts nothing until a PIN is typed.
        assertNull(shadowOf(lock).nextStartedActivity)
        type(lock, "111111")
        // A wrong six-digit PIN starts no activity.
        assertNull(shadowOf(lock).nextStartedActivity)
        // Moves the looper clock on by 300 ms so that delayed work from the refused entry runs
        // before the right PIN is typed.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        type(lock, "258046")
        assertEquals(SafeBoxActivity::class.java.name, shadowOf(lock).nextStartedActivity.component!!.className)
    }

    @Test
    fun theSystemsManageSpaceEntryCleansTheCacheOrTheSafeBoxEachAfterItsConfirmation() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature("0a0b0c"))
        // The password is stored directly, so this test skips the set screen.
        SharePreferenceUtil.setSafeBoxPassword(app, "258046")
        // The file is placed under the V2 location's safe directory, in its "files" folder,
        // instead of the current location.
        val secret = File(StorageLocation.V2.getSafeDirectory(app), "files/secret.jpg")
            .apply { parentFile!!.mkdirs(); writeText("photo") }
        // A file in the app's cache directory stands for the data that "Clean cache" should
        // remove.
        val cached = File(app.cacheDir, "thumbs/t1.png").apply { parentFile!!.mkdirs(); writeText("thumb") }

        // As the system opens it from the app's storage settings: the application's manage-space screen.
        val manage = Robolectric.buildActivity(ManageSpaceActivity::class.java,
            Intent().setClassName(app, app.applicationInfo.manageSpaceActivityName)).setup().get()
        // Finds the row whose view holds the given title among the list's current child views,
        // clicks it, and presses the given button on the newest AlertDialog.
        fun choose(title: String, answer: Int) {
            val list = manage.listView
            val row = (0 until list.childCount).map { list.getChildAt(it) }.first { findByText(it, title) != null }
            list.performItemClick(row, list.getPositionForView(row), 0)
            idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(answer).performClick()
            idle()
        }
        // The negative button leaves the cache in place.
        choose("Clean cache", DialogInterface.BUTTON_NEGATIVE)
        assertTrue(cached.exists())
        choose("Clean cache", DialogInterface.BUTTON_POSITIVE)
        assertFalse(cached.exists())
        // Cleaning the cache leaves the safe box file untouched.
        assertTrue(secret.exists())

        // The safe box is emptied once its password is given.
        choose("Clean safe box", DialogInterface.BUTTON_POSITIVE)
        // Confirming "Clean safe box" does not delete anything at once; it opens the lock screen
        // to ask for the password.
        val open = shadowOf(manage).nextStartedActivity
        assertEquals(SafePasswordActivity::class.java.name, open.component!!.className)
        val lock = Robolectric.buildActivity(SafePasswordActivity::class.java, open).setup().get()
        type(lock, "258046")
        // The deletion is polled, since it can finish after the looper has run out of tasks.
        for (i in 0 until 100) { if (!secret.exists()) break; Thread.sleep(50); idle() }
        assertFalse(secret.exists())
    }

    @Test
    fun aCleanRequestReachingTheOpenLockScreenCleansTheSafeBoxOnceThePasswordIsGiven() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature("0a0b0c"))
        SharePreferenceUtil.setSafeBoxPassword(app, "258046")
        val secret = File(StorageLocation.V2.getSafeDirectory(app), "files/secret.jpg")
            .apply { parentFile!!.mkdirs(); writeText("photo") }
        // The lock screen is open for browsing when the clean request arrives as a new intent.
        val controller = Robolectric.buildActivity(SafePasswordActivity::class.java).setup()
        // The clean request arrives through onNewIntent with the "type_clean" extra set to true.
        controller.newIntent(Intent(app, SafePasswordActivity::class.java).putExtra("type_clean", true))
        type(controller.get(), "258046")
        for (i in 0 until 100) { if (!secret.exists()) break; Thread.sleep(50); idle() }
        assertFalse(secret.exists())
        // After cleaning, the lock screen starts no activity, so the box is not opened.
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }
}
