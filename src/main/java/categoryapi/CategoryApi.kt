package categoryapi

import android.app.Activity
import filemanager.navigation.BrowserCallbacks

/**
 * The audio and video category pages (CategoryAudioVideoApi): a screen of its own on phones, a page of the
 * main screen on tablets and foldables.
 */
interface CategoryApi : BrowserCallbacks {
    fun startCategoryAudioFragment(activity: Activity)

    fun startCategoryAudioActivity(activity: Activity)

    fun startCategoryVideoFragment(activity: Activity)

    fun startCategoryVideoActivity(activity: Activity)
}
