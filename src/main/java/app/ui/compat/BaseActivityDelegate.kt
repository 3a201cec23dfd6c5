/*
 * Carries out a COUIBaseActivity's setup, teardown, home navigation and permission result handling
 * by calling back into that activity. onCreate sets the status bar mode, registers with
 * ConfigManager and, when both checks pass, starts orientation tracking that onDestroy removes
 * again. Orientation changes reach the activity through an observer that holds it weakly.
 * Permission results for request 1000 are split into granted and denied lists for two activity
 * callbacks.
 */
package app.ui.compat

import android.content.pm.PackageManager
import android.graphics.Color
import android.view.MenuItem
import androidx.core.view.WindowCompat
import com.coui.appcompat.baseview.base.COUIBaseActivity
import java.lang.ref.WeakReference
import config.ConfigManager
import screen.OrientationController
import screen.StatusBarHelper

class BaseActivityDelegate(private val activity: COUIBaseActivity) {
    private val firstList = ArrayList<String>()
    private val secondList = ArrayList<String>()
    private val thirdList = ArrayList<String>()
    /**
     * Assigned only in onCreate under the same two checks that onDestroy repeats before it reads
     * this field.
     */
    private lateinit var observer: OrientationObserver

    fun onCreate() {
        // Only results 0 and 1 change the window; any other value leaves the status bar as it is.
        when (activity.w0()) {
            0 -> {
                StatusBarHelper.setStatusBar(activity)
                activity.supportActionBar?.s(activity.x0())
            }
            1 -> {
                // Lets content draw behind a fully transparent status bar, edge to edge.
                WindowCompat.setDecorFitsSystemWindows(activity.window, false)
                activity.window.statusBarColor = Color.TRANSPARENT
            }
        }

        ConfigManager.getInstance().register(activity)

        if (activity.t0()) {
            OrientationController.init(activity)
            if (OrientationController.isEnabled()) {
                // Sets the starting orientation once from the controller; the observer keeps it in
                // step with later changes.
                activity.requestedOrientation = activity.u0(OrientationController.getOrientation())
                observer = OrientationObserver(activity)
                OrientationController.addObserver(observer)
            }
        }
    }

    fun onDestroy() {
        if (activity.t0()) {
            if (OrientationController.isEnabled()) {
                OrientationController.removeObserver(observer)
            }
        }
    }

    fun onOptionsItemSelected(item: MenuItem) {
        // The toolbar home button closes the activity.
        if (item.itemId == android.R.id.home) {
            activity.finish()
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 1000) {
            val grantResultsSize = grantResults.size

            // An empty result array, as from an interrupted request, skips the split, but
            // updateThirdList still runs.
            if (grantResultsSize != 0) {
                // Split the requested permissions into granted and denied ones
                val first = ArrayList<String>()
                val second = ArrayList<String>()
                // Pairs each permission with the result at the same index; anything other than
                // PERMISSION_GRANTED counts as denied.
                for (i in permissions.indices) {
                    when (grantResults[i]) {
                        PackageManager.PERMISSION_GRANTED -> {
                            first.add(permissions[i])
                        }
                        else -> {
                            second.add(permissions[i])
                        }
                    }
                }

                activity.A0(first)
                activity.B0(second)
            }
        }
        // Runs for every request code, not only 1000.
        updateThirdList()
    }

    fun updateThirdList() {
        // Passes the delegate's thirdList to C0 after each permission result.
        activity.C0(thirdList)
    }

    class OrientationObserver(activity: COUIBaseActivity) : OrientationController.Listener {
        /**
         * A weak reference keeps the registered observer from holding the activity alive; once the
         * activity is collected, changes are ignored.
         */
        private val activityRef = WeakReference<COUIBaseActivity>(activity)

        override fun onOrientationChanged(orientation: Int) {
            activityRef.get()?.run {
                requestedOrientation = u0(orientation)
                y0(orientation)
            }
        }
    }
}
