package com.oplus.filemanager.interfaze.categoryapk

import android.app.Activity
import filemanager.navigation.BrowserCallbacks

/**
 * The installation packages category page (CategoryApkApi): a screen of its own on phones, a page of the
 * main screen on tablets and foldables.
 */
interface ICategoryApkApi : BrowserCallbacks {
    fun startCategoryApkActivity(activity: Activity, title: String?)

    fun startCategoryApkFragment(activity: Activity, title: String?)
}
