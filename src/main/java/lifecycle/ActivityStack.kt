package lifecycle

import android.app.Activity
import com.velvatra.common.MyApplication

/**
 * The program's open activities as MyApplication keeps them (in the order they were created).
 */
object ActivityStack {
    /** The activity created last that is still open; null when none is. */
    @JvmStatic
    fun getTopActivity(): Activity? = MyApplication.getCachedList().lastOrNull() as? Activity
}
