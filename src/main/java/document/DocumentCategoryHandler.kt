package document

import android.app.Activity
import filemanager.navigation.BrowserCallbacks

/**
 * The documents category page (CategoryDocumentApi): a screen of its own on phones, a page of the main
 * screen on tablets and foldables.
 */
interface DocumentCategoryHandler : BrowserCallbacks {
    fun startCategoryDocumentFragment(activity: Activity, title: String?)

    fun openDocumentActivity(activity: Activity, title: String?)
}
