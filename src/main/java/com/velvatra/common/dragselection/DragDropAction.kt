/*
 * Looks up the category flags for an activity through the injected ActivityCallbacks, and falls
 * back to 0 when none is available.
 */
package com.velvatra.common.dragselection

import android.app.Activity
import com.velvatra.common.utils.Injector
import app.activity.ActivityCallbacks
import org.koin.core.component.KoinComponent

object DragDropAction : KoinComponent {
    @JvmStatic
    fun getMainCategoryType(activity: Activity): Int {
        val activityCallbacks = Injector.injectFactory<ActivityCallbacks>()
        return activityCallbacks?.getActivityFlags(
            activity
        ) ?: 0
    }
}
