package com.oplus.filemanager.interfaze.categoryapk

import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.callback.ScanStateListener
import com.coui.appcompat.toolbar.COUIToolbar
import filemanager.navigation.BrowserCallbacks

/**
 * The installation packages category page (CategoryApkApi): a screen of its own on phones, a page of the
 * main screen on tablets and foldables.
 */
interface ICategoryApkApi : BrowserCallbacks {
    fun startCategoryApkActivity(activity: Activity, title: String?)

    fun startCategoryApkFragment(activity: Activity, title: String?)

    /** The count of apk files not installed, for the open provider's "getUnInstallApkCount" call. */
    fun getUnInstallApkCount(arg: String?, extras: Bundle?): Bundle?

    fun setToolbarAndTabListener(fragment: Fragment, toolbar: COUIToolbar?, title: String, tabListener: ScanStateListener)

    fun updateLabels(fragment: Fragment)
}
