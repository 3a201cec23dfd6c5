package compress

import android.app.Activity
import filemanager.navigation.BrowserCallbacks

/**
 * The archives category page (CategoryBelnoTo): a screen of its own on phones, a page of the main screen
 * on tablets and foldables.
 */
interface CategoryCompressApi : BrowserCallbacks {
    fun startCategoryCompressFragment(activity: Activity, title: String?)

    fun startCategoryCompressActivity(activity: Activity, title: String?)
}
