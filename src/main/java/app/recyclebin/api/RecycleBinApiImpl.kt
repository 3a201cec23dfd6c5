/*
 * Bridges a generic file-action provider interface to the recycle bin screens. Most methods either
 * build a recycle-bin object or forward a call to the given fragment. Forwarding happens only when
 * that fragment is a RecycleBinNewFragment; for any other fragment, the Boolean methods return
 * false and the rest do nothing. The object keeps no mutable state. The one background path is
 * resolvePath, which runs a size computation on the shared thread pool.
 */
package app.recyclebin.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import app.filelist.FileItem2
import app.filelist.SelectionViewModel
import app.filelist2.ActionHandle
import app.filelist2.FileActionCallback as FileOperatorController
import app.threads.NamedRunnable
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.thread.ThreadManager
import com.velvatra.common.thread.ThreadPriority
import com.velvatra.common.thread.ThreadType
import com.velvatra.common.utils.LogUtils
import com.velvatra.recyclebin.controller.RecycleFileOperatorController
import com.velvatra.recyclebin.operation.AutoCleanOperation
import com.velvatra.recyclebin.operation.action.FileActionDelete
import com.velvatra.recyclebin.ui.RecycleBinActivity
import com.velvatra.recyclebin.ui.RecycleBinNewFragment
import fileaction.FileActionCallback
import fileaction.FileActionProvider
import recyclebin2.RecycleBinViewDataSizeRunnable

/**
 * Recycle bin api implementation
 */
object RecycleBinApiImpl : FileActionProvider {
    private const val TAG = "RecycleBinApi"

    /**
     * Always returns a new delete action, never null. The other flags are passed to the action
     * unchanged.
     */
    override fun getFileActionDelete(
        context: Context,
        selectFiles: List<*>?,
        moveToHiddenSpace: Boolean,
        styleType: Int,
        operationType: Int,
        skipChecks: Boolean
    ): ActionHandle? {
        // Only FileItem2 entries survive the filter, and a null list becomes an empty list. For
        // example, a list holding one FileItem2 and one String yields a one-item list.
        return FileActionDelete(
            context,
            selectFiles?.filterIsInstance<FileItem2>() ?: emptyList(),
            moveToHiddenSpace,
            styleType,
            operationType,
            skipChecks
        )
    }

    override fun bindLifecycle(
        lifecycle: Lifecycle, viewModel: SelectionViewModel
    ): FileOperatorController? {
        // Builds a fresh controller on each call, tied to the given lifecycle and selection view
        // model.
        return RecycleFileOperatorController(lifecycle, viewModel)
    }

    override fun isSelectable(fragment: Any?): Boolean {
        // Null or any object other than RecycleBinNewFragment gives false.
        val selectable = fragment is RecycleBinNewFragment
        return selectable
    }

    override fun permissionSuccess(fragment: Fragment) {
        // do nothing
    }

    override fun fromSelectPathResult(
        fragment: Fragment, requestCode: Int, resultList: List<*>?
    ) {
        // do nothing
    }

    override fun resolvePath(
        requestTag: String, taskId: String?, callback: FileActionCallback
    ): String? {
        // Cancels any earlier task under this id before starting a new one, so an older size
        // computation is not left running alongside the new one.
        ThreadManager.getInstance().cancelTask(taskId)
        val task = RecycleBinViewDataSizeRunnable(context = MyApplication.getAppContext())
        val thread = NamedRunnable(task, requestTag)
        // The callback is attached before the task is submitted, so it is already in place
        // whenever the pool starts the task.
        task.setCallback(callback)
        // Runs at high priority on a normal pool thread. The String from submitWithPriority goes
        // back to the caller unchanged.
        return ThreadManager.getInstance().submitWithPriority(
            thread, ThreadType.NORMAL_THREAD, ThreadPriority.HIGH
        )
    }

    override fun setIsHalfScreen(fragment: Fragment, viewMode: Int, isHalfScreen: Boolean) {
        if (fragment is RecycleBinNewFragment) {
            fragment.setChildDisplay(isHalfScreen)
        }
    }

    /**
     * Launch recycle bin
     */
    override fun initialize(context: Context) {
        // The title is passed twice: once as a resource id and once as the resolved string.
        val intent = Intent(context, RecycleBinActivity::class.java).apply {
            putExtra("TITLE_RES_ID", StringRes.text_recycle_bin)
            putExtra("TITLE", context.getString(StringRes.text_recycle_bin))
        }
        context.startActivity(intent)
    }

    /**
     * Get recycle bin fragment
     *
     * @param activity activity
     */
    override fun getFragment(activity: Activity): Fragment? {
        LogUtils.d(TAG, "getFragment")
        // Creates a new fragment on each call. The activity argument is not used.
        return RecycleBinNewFragment()
    }

    override fun backToTop(fragment: Fragment) {
        LogUtils.d(TAG, "backToTop")
        if (fragment is RecycleBinNewFragment) {
            fragment.scrollToTop()
        }
    }

    /**
     * Starts the auto clean operation for the given activity
     */
    override fun release(context: Context) {
        // The context must be a ComponentActivity; any other Context makes this cast throw
        // ClassCastException.
        AutoCleanOperation.startAutoClean(context as ComponentActivity)
    }

    override fun pressBack(fragment: Fragment): Boolean {
        LogUtils.d(TAG, "pressBack")
        if (fragment is RecycleBinNewFragment) {
            // The fragment decides whether it consumed the back press.
            return fragment.pressBack()
        }
        return false
    }

    override fun onResumeLoadData(fragment: Fragment) {
        LogUtils.d(TAG, "onResumeLoadData")
        if (fragment is RecycleBinNewFragment) {
            fragment.onResumeLoadData()
        }
    }

    /** The recycle bin lists no folder path. */
    override fun getCurrentPath(fragment: Fragment): String? = null

    override fun setCurrentFilePath(fragment: Fragment, filePath: String?) {
        // nothing to do
    }

    /**
     * Forwards options menu creation to the recycle bin fragment.
     */
    override fun onCreateOptionsMenu(
        fragment: Fragment, menu: Menu, inflater: MenuInflater
    ) {
        LogUtils.d(TAG, "onCreateOptionsMenu")
        if (fragment is RecycleBinNewFragment) {
            fragment.onCreateOptionsMenu(menu, inflater)
        }
    }

    /**
     * Forwards a selected menu item to the recycle bin fragment.
     */
    override fun onMenuItemSelected(fragment: Fragment, item: MenuItem): Boolean {
        LogUtils.d(TAG, "onMenuItemSelected")
        if (fragment is RecycleBinNewFragment) {
            return fragment.onMenuItemSelected(item)
        }
        return false
    }

    /**
     * Forwards a selected navigation item to the recycle bin fragment.
     */
    override fun onNavigationItemSelected(fragment: Fragment, item: MenuItem): Boolean {
        LogUtils.d(TAG, "onNavigationItemSelected")
        if (fragment is RecycleBinNewFragment) {
            return fragment.onNavigationItemSelected(item)
        }
        return false
    }

    override fun onSideNavigationClicked(fragment: Fragment, navigationExpand: Boolean): Boolean {
        if (fragment is RecycleBinNewFragment) {
            return fragment.onSideNavigationClicked(navigationExpand)
        }
        return false
    }

    /**
     * Leaving selection mode is done through the fragment's own back-press handling, not a
     * separate exit call.
     */
    override fun exitSelectionMode(fragment: Fragment) {
        if (fragment is RecycleBinNewFragment) {
            fragment.handleBackPress()
        }
    }
}
