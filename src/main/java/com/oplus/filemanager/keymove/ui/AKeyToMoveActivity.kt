/*
 * Runs a move flow in one container by switching between three tagged fragments: a guide shown
 * first from initData, a choice page and a gallery page. Pages are hidden and shown inside
 * transactions rather than popped, and currentFragment records the visible page so that refresh,
 * menu, back and permission events reach it. fragmentCount records the depth reached (1, 2 or 3)
 * and is saved to the instance state with a flag that onCreate reads back after recreation. The
 * tags let existing fragments be reused after the activity is recreated.
 */
package com.oplus.filemanager.keymove.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.FragmentTransaction
import app.callback.BackPressHandler
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.utils.LogUtils
import app.screen.fold.ConfigEvent
import app.filelist.BaseVMFragment
import keymove.R
import keymove.KeyMoveChoiceFragment
import keymovegallery.KeyMoveGalleryFragment
import app.keymove2.KeyMoveGuideFragment
import app.keymove.model.ListSecond

class AKeyToMoveActivity : BaseVMActivity(), BaseVMActivity.RefreshListener {
    companion object {
        private const val KEY_MOVE_GUIDE_TAG = "KeyMoveGuide"
        private const val KEY_MOVE_GALLERY_TAG = "KeyMoveGallery"
        private const val KEY_MOVE_CHOICE_TAG = "KeyMoveChoice"
        private const val KEY_SYSTEM_CONFIG_MODE_CHANGE = "fromSystemConfigModeChange"
        private const val KEY_EXIST_FRAGMENT_COUNT = "existFragmentCount"
        private const val INIT_FRAGMENT_COUNT = 1 //初始fragment栈的数量
        private const val SINGLE_FRAGMENT_COUNT = 2 //单页面fragment栈的数量
        private const val TAG = "AKeyToMoveActivity"
    }

    private var choiceFragment: KeyMoveChoiceFragment? = null
    private var galleryFragment: KeyMoveGalleryFragment? = null
    private var guideFragment: KeyMoveGuideFragment? = null

    private var currentFragment: BaseVMFragment<*>? = null

    var fromSystemConfig = false

    var fragmentCount = INIT_FRAGMENT_COUNT // 保存当前的fragment栈的数量

    /**
     * The saved values are restored before super.onCreate, so the fields are set before the base
     * setup runs. fromSystemConfig ends up true only when the saved state holds the flag and a
     * count of at least 2. A saved count of 1 resets it to false, and a missing count keeps the
     * default of 1 with the flag still true.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        fragmentCount = INIT_FRAGMENT_COUNT
        fromSystemConfig = false
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_SYSTEM_CONFIG_MODE_CHANGE)) {
            fromSystemConfig = savedInstanceState[KEY_SYSTEM_CONFIG_MODE_CHANGE] as Boolean
            if (fromSystemConfig && savedInstanceState.containsKey(KEY_EXIST_FRAGMENT_COUNT)) {
                fragmentCount = savedInstanceState[KEY_EXIST_FRAGMENT_COUNT] as Int
                if (fragmentCount < SINGLE_FRAGMENT_COUNT) { // 过滤异常情况
                    fromSystemConfig = false
                }
            }
        }
        super.onCreate(savedInstanceState)
    }

    override fun getLayoutId(): Int {
        return R.layout.key_move_activity
    }

    override fun initViews() {
    }

    override fun initData() {
        registerVmChangedReceiver(null)
        showKeyMoveGuide()
    }

    override fun needCheckPermission(): Boolean {
        return false
    }

    /**
     * Both paths are ignored, and the visible page simply reloads.
     */
    override fun refreshCurrentPage(oldPath: String?, newPath: String?) {
        currentFragment?.onResumeLoadData()
    }

    /**
     * replace clears everything else in the container, so the guide starts as the only page; a
     * fragment already restored under the guide tag is reused.
     */
    private fun showKeyMoveGuide() {
        var guidFragment = supportFragmentManager.findFragmentByTag(KEY_MOVE_GUIDE_TAG)
        if (guidFragment == null || guidFragment !is KeyMoveGuideFragment) {
            guidFragment = KeyMoveGuideFragment()
        }
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.content, guidFragment, KEY_MOVE_GUIDE_TAG)
        transaction.show(guidFragment)
        transaction.commit()

        guideFragment = guidFragment
        currentFragment = guidFragment
    }

    private fun replaceCurrentFragment(transaction: FragmentTransaction, replaceFragment: BaseVMFragment<*>) {
        transaction.show(replaceFragment)
        transaction.commit()
        currentFragment = replaceFragment
    }

    /**
     * The choice page is added once and found by its tag afterwards. With isFull it is marked to
     * reload and is also loaded at once, because currentFragment already points to it. Otherwise a
     * non-null listSecond is passed into it, and with neither it is only shown. The count rises
     * only from 1 to 2, so calling this again after the gallery keeps 3.
     */
    fun showChoiceFragment(isFull: Boolean = false, listSecond: ListSecond? = null) {
        val beginTransaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        var choiceFragment = supportFragmentManager.findFragmentByTag(KEY_MOVE_CHOICE_TAG)
        if (choiceFragment == null || choiceFragment !is KeyMoveChoiceFragment) {
            choiceFragment = KeyMoveChoiceFragment()
            beginTransaction.add(R.id.content, choiceFragment, KEY_MOVE_CHOICE_TAG)
        }
        this.choiceFragment = choiceFragment
        if (currentFragment != null && currentFragment != null) {
            currentFragment?.let { beginTransaction.hide(it) }
        }
        replaceCurrentFragment(beginTransaction, choiceFragment)
        if (isFull) {
            choiceFragment.markReloadOnResume()
            currentFragment?.onResumeLoadData()
        } else if (listSecond != null) {
            choiceFragment.updateList(listSecond)
        }

        if (fragmentCount == INIT_FRAGMENT_COUNT) {
            fragmentCount = SINGLE_FRAGMENT_COUNT
        }
    }

    /**
     * setFiles runs before onResumeLoadData so that the load sees the new files, and both happen
     * before the transaction commits. The count changes only from 2 to 3, so opening the gallery
     * straight from the guide leaves it at 1.
     */
    fun showGalleryFragment(files: ListSecond) {
        val beginTransaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        var fragment = supportFragmentManager.findFragmentByTag(KEY_MOVE_GALLERY_TAG)
        if (fragment == null || fragment !is KeyMoveGalleryFragment) {
            fragment = KeyMoveGalleryFragment()
            beginTransaction.add(R.id.content, fragment, KEY_MOVE_GALLERY_TAG)
        }
        galleryFragment = fragment

        if (currentFragment != null && currentFragment != null) {
            currentFragment?.let { beginTransaction.hide(it) }
        }
        currentFragment = fragment
        fragment.setFiles(files)
        currentFragment?.onResumeLoadData()
        beginTransaction.show(fragment)
        beginTransaction.commit()

        if (fragmentCount == SINGLE_FRAGMENT_COUNT) {
            fragmentCount = 3
        }
    }

    /**
     * 重新显示引导页，并移除选择页
     */
    fun showChoiceGuideFragment() {
        // A new guide is created and swapped in only when none is held; otherwise the held guide
        // is shown again. The choice page is removed, so the next showChoiceFragment builds a
        // fresh one, and fragmentCount stays unchanged.
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        if (guideFragment == null) {
            val guide = KeyMoveGuideFragment()
            guideFragment = guide
            transaction.replace(R.id.content, guide, KEY_MOVE_GUIDE_TAG)
        }

        // 移除选择的fragment
        val choice = supportFragmentManager.findFragmentByTag(KEY_MOVE_CHOICE_TAG)
        if (choice != null) {
            transaction.remove(choice)
        }

        val guide = guideFragment
        if (guide != null) {
            currentFragment?.let { transaction.hide(it) }
            replaceCurrentFragment(transaction, guide)
            currentFragment?.onResumeLoadData()
        }
    }

    /**
     * These events are not passed on to the choice page.
     */
    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        galleryFragment?.onUIConfigChanged(configList)
        guideFragment?.onUIConfigChanged(configList)
    }

    /**
     * Only the gallery adds menu items, and returning true keeps the menu shown for every page.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (currentFragment === galleryFragment) {
            if (galleryFragment != null) {
                galleryFragment?.onCreateOptionsMenu(menu, menuInflater)
            }
        }
        return true
    }

    /**
     * The gallery handles every item itself. For the other pages only the home button is
     * intercepted: the choice page treats it as a back press and the guide finishes the activity.
     * Every other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var result = if (currentFragment == null) {
            super.onOptionsItemSelected(item)
        } else if (currentFragment == galleryFragment) {
            if (galleryFragment != null) {
                galleryFragment!!.onMenuItemSelected(item)
            } else {
                super.onOptionsItemSelected(item)
            }
        } else {
            if (item.itemId == android.R.id.home) {
                if (currentFragment == choiceFragment) {
                    if (choiceFragment != null) {
                        choiceFragment!!.pressBack()
                    } else {
                        super.onOptionsItemSelected(item)
                    }
                } else if (currentFragment == guideFragment) {
                    finish()
                    true
                } else {
                    super.onOptionsItemSelected(item)
                }
            } else {
                super.onOptionsItemSelected(item)
            }
        }
        return result
    }

    /**
     * The visible page gets the first chance to handle back. The activity's default back runs only
     * if that page is not a BackPressHandler or its pressBack returns false.
     */
    override fun onBackPressed() {
        if (currentFragment is BackPressHandler) {
            val handler = currentFragment as BackPressHandler
            if (handler.pressBack()) {
                return
            }
        }
        super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This flag is always written as true, so any restored state marks the activity as
        // recreated.
        outState.putBoolean(KEY_SYSTEM_CONFIG_MODE_CHANGE, true)
        outState.putInt(KEY_EXIST_FRAGMENT_COUNT, fragmentCount)
    }

    override fun onDestroy() {
        unregisterVmChangedReceiver()
        super.onDestroy()
    }

    override fun initViewModel() {
    }

    override fun onPermissionFailed(mCheckSortFailed: Boolean) {
        finish()
    }

    override fun onDataRefresh() {
        LogUtils.d(TAG, "handleNoStoragePermission")
        // Shows the permission empty view on whichever page is visible.
        currentFragment?.setPermissionEmptyVisible(View.VISIBLE)
    }

}
