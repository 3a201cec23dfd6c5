package dfm

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import java.util.function.Consumer

/**
 * The distributed-files (DFM) page as the rest of the program reaches it: starting and leaving the
 * remote device's files, and the page fragment's menu, navigation and selection callbacks.
 */
interface CategoryDfmService {
    fun getCurrentDfmPath(): String?

    fun exitDfm()

    fun backToTop(fragment: Fragment)

    fun initDfm(context: Context, needInit: Boolean)

    fun exitSelectionMode(fragment: Fragment)

    fun fromSelectPathResult(fragment: Fragment, requestCode: Int, path: MutableList<String>?)

    fun getFragment(activity: Activity): Fragment

    fun initConflictHandler(activity: AppCompatActivity)

    fun startDfm(activity: Activity, deviceName: String, path: String, jumpAllTab: Boolean)

    fun onCreateOptionsMenu(fragment: Fragment, menu: Menu, inflater: MenuInflater)

    fun onMenuItemSelected(fragment: Fragment, item: MenuItem): Boolean

    fun onNavigationItemSelected(fragment: Fragment, item: MenuItem): Boolean

    fun onResumeLoadData(fragment: Fragment)

    fun onSideNavigationClicked(fragment: Fragment, forceUpdate: Boolean): Boolean

    fun permissionSuccess(fragment: Fragment)

    fun pressBack(fragment: Fragment): Boolean

    fun getDfsDevice(consumer: Consumer<Boolean>): Bundle?

    fun setCurrentFilePath(fragment: Fragment, path: String?)

    fun setIsHalfScreen(fragment: Fragment, requestCode: Int, halfScreen: Boolean)
}
