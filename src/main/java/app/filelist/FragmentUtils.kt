package app.filelist

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/** The fragment's activity while it can still show something (attached, not finishing or destroyed). */
object FragmentUtils {
    @JvmStatic
    fun getSafeActivity(fragment: Fragment): FragmentActivity? {
        val activity = fragment.activity ?: return null
        if (!fragment.isAdded || activity.isFinishing || activity.isDestroyed) {
            return null
        }
        return activity
    }
}
