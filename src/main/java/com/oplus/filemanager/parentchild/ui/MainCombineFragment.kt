/*
 * Hosts a two-pane layout: a COUISideNavigationBar drawer whose master container holds
 * MainParentFragment under the tag "main_category_fragment", and a detail container holding one
 * page, mSecondFragment, chosen by the integer categoryType. bindFragments picks the panes after
 * the view exists, from saved state and screen size. setCurrentChildFragment, enterNextFragment
 * and backPreviousFragment then switch the detail page, build its arguments in
 * updateChildFragmentBundle and record the types to return to in backStackCategoryType. Most calls
 * are forwarded to the parent or the page, through RouterUtil for pages that are not
 * BaseMainFragment. The drawer callbacks keep the detail pane's start margin and the toolbar
 * margins on the drawer's inner edge, and a cover animation hides the switch when the drawer
 * toggles while a preview shows.
 */
package com.oplus.filemanager.parentchild.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.DragEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.doOnLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import predictiveback.BackHandler
import predictiveback.FragmentBackHandler
import app.filelist.BaseFileBean
import app.filelist.BaseVMFragment
import app.helper.CategoryHelper
import com.coui.appcompat.animation.COUIEaseInterpolator
import com.coui.appcompat.animation.COUIStandardInterpolator
import com.coui.appcompat.sidenavigation.COUISideNavigationBar
import com.velvatra.common.MyApplication
import com.velvatra.common.R as CommonR
import com.velvatra.common.back.PredictiveBackUtils
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.navigation.NavigationController
import com.velvatra.common.controller.navigation.NavigationType
import com.velvatra.common.filepreview.PreviewCombineFragment
import com.velvatra.common.fileutils.UriHelper
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import app.callback.FileOperationCallback
import com.velvatra.common.interfaces.TransformNextFragmentListener
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.DeleteSoundUtil
import com.velvatra.common.utils.DensityUtils
import com.velvatra.common.utils.FileImageVHUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.PermissionUtils
import com.velvatra.common.utils.PreferenceUtils
import com.velvatra.common.utils.ResourceUtils
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.VibratorUtil
import com.velvatra.common.utils.ViewUtils
import com.velvatra.common.utils.WindowUtils
import com.velvatra.common.view.NavigationView
import com.velvatra.fileoperate.base.BaseFileNameDialog
import dialog.AlertDialogBuilder
import com.oplus.filemanager.filelabel.dialog.LabelNameDialog
import com.oplus.filemanager.filelabel.list.LabelFileListFragment
import com.oplus.filemanager.interfaze.selronor.ISelroNor
import com.oplus.filemanager.main.ui.BaseMainFragment
import com.oplus.filemanager.main.ui.MainActivity
import com.oplus.filemanager.main.ui.category.MainCategoryFragment
import com.oplus.filemanager.main.utils.CategoryFragmentFactory
import com.oplus.filemanager.main.view.NavigationPanelAnimator
import com.oplus.filemanager.recent.ui.MainRecentFragment
import com.oplus.filemanager.router.RouterUtil
import extension.FileExtensionConfig
import app.filebrowser.FileBrowserLauncher
import label.LabelDialogBean
import app.compat.MediaStoreCompat
import res.R
import shortcut.ShortcutFolderApi
import sidebar.SideNavigationState
import category.CategoryProvider
import app.screen.fold.ConfigEvent
import app.screen.fold.ScreenFoldConfig
import ui.category.CategoryListViewModel
import java.io.File
import java.util.function.Consumer

/**
 * Registered as a drawer listener in initView, so onDrawerSlide, onDrawerOpened, onDrawerClosed,
 * onDrawerWidthChanged and onDrawerModeChanged arrive here. The FileOperationCallback hooks
 * (onStatusChanged, getItemKey, onSizeChanged, onItemRemoved) are passed on to the parent list and
 * to the detail page.
 */
class MainCombineFragment : BaseMainFragment(), COUISideNavigationBar.SideNavigationListener, FileOperationCallback {
    companion object {
        private const val TAG = "MainCombineFragment"
    }

    /**
     * Assigned in initView. Any earlier use, for example getSideNavigationOffset or a drawer
     * callback, throws UninitializedPropertyAccessException.
     */
    lateinit var sideNavigationContainer: COUISideNavigationBar
    /**
     * Made visible only while the master pane shows (updateContainerVisibility). Its click toggles
     * the drawer through the collapse and expand handlers.
     */
    var sideNavigationIcon: ImageView? = null
        private set

    /**
     * Holds MainParentFragment. Its bottom padding follows the navigation bar in
     * updateFragmentPaddingBottom.
     */
    private var fragmentContainerMaster: FragmentContainerView? = null
    /**
     * The id that every detail-page transaction in this class targets (replace or add).
     */
    private var fragmentContainerDetail: FragmentContainerView? = null
    /**
     * The wrapper around the detail container. Its start margin tracks the drawer edge, and its
     * width and visibility are set in updateContainerVisibility.
     */
    private var detailContainer: FrameLayout? = null

    var containerMaskView: ImageView? = null
        private set

    private var savedBundle: Bundle? = null
    private var navigationView: NavigationView? = null
    /**
     * Set when ISelroNor binding is scheduled in onResumeLoadData, so only the first resume with
     * storage permission schedules it.
     */
    private var mLoadAllFileDone = false
    private var mNeedUpdateDrawerState = false


    /**
     * Kept so showAddLabelDialog can skip a second dialog while this one is showing, and so the
     * fold handling can ask isAddLabelDialogShowing.
     */
    private var mAddLabelDialog: LabelNameDialog? = null
    /**
     * Reference used only to skip re-showing while a delete-label dialog is up.
     */
    private var mDeleteLabelDialog: AlertDialog? = null
    /**
     * Same guard for the remove-shortcut-folder dialog.
     */
    private var mDeleteShortcutDialog: AlertDialog? = null

    /** Returned by the mask view's touch listener, so true swallows the touches. */
    var interceptMaskTouch = false

    /**
     * Set when the detail page took the toggle (handleSideNavigationClick returned true). Reset
     * only in onDrawerOpened and onDrawerClosed, and while true it stops a second toggle from
     * setting state again.
     */
    private var isSideNavigationAnimating = false
    /**
     * True from the start of a cover sequence until its last fade ends, so a second tap during the
     * roughly one-second sequence does nothing.
     */
    private var isCoverAnimRunning = false

    /**
     * The full-size cover faded in over the panes while the drawer switches under a preview.
     */
    private var mCoverAnimaView: View? = null
    /**
     * Left icon, separator line and right icon of the cover, slid by translationX in
     * createCoverTranslateAnim.
     */
    private var mCoverAnimaViewLeft: View? = null
    private var mCoverAnimaViewLine: View? = null
    private var mCoverAnimaViewRight: View? = null

    var isFromExternal = false
    var isCategoryChanged = false
    var isNeedRefresh = false
    var isEnterFromLabel = false
    var currentSelectedRemoteDeviceId: String? = null

    /**
     * Created once in updateBackStackState and then reused.
     */
    private var mSecondBackController: BackHandler? = null

    var currentState = 0

    /**
     * Null when the small-screen layout shows only the detail page.
     */
    private var mMainFragment: Fragment? = null
    /**
     * The page in the detail container. It can be null when RouterUtil.getFragment returns null,
     * so every use here goes through a null check.
     */
    var mSecondFragment: Fragment? = null

    private var categoryViewModel: CategoryListViewModel? = null

    private var currentPath: String = ""
    /**
     * Selects the detail page and its arguments. Restored in onCreate with the same default of
     * 1003, which bindFragments and ensureParentFragment also fall back to.
     */
    var categoryType = 1003
    /**
     * Types to return to. enterNextFragment appends the type it leaves, backPreviousFragment reads
     * and removes the last one, and selectParentCategory highlights the first. Cleared whenever a
     * root page is set, and saved as a size plus indexed keys.
     */
    private val backStackCategoryType = ArrayList<Int>()

    /**
     * Lazy so it is built on first use with this fragment's lifecycle. Its view id is the same
     * bottom tool as navigationView.
     */
    val navigationController: NavigationController by lazy {
        NavigationController(lifecycle, navViewId = R.id.navigation_tool_for_child)
    }

    /**
     * True only when both panes show, as set by updateContainerVisibility. Many getters read from
     * the parent list when true and from the detail page when false.
     */
    var isDisplayed = true
        private set
    /**
     * The type that was current when enterNextFragment last ran. backPreviousFragment falls back
     * to it when given -1 or 32 with an empty stack.
     */
    private var preCategoryType = -1

    /**
     * A renamed folder path stored by getItemKey for type 1006. It is consumed once by
     * backPreviousFragment when it returns to a four-million-range type.
     */
    private var pendingPath: String = ""

    /**
     * Hooks set from outside. onDestroy resets all three to no-ops.
     */
    var createLabelAction: (String) -> Unit = {}

    var labelListener: (Long) -> Unit = {}

    /**
     * When it returns true, showAddLabelDialog shows the label-count toast instead of the dialog.
     */
    var fileLabelHandler: () -> Boolean = { false }

    /**
     * Shared by the cover fade-in and fade-out sets.
     */
    private val enterAnimatorVH = COUIEaseInterpolator()

    /**
     * Used by each translation animator and by their set in createCoverTranslateAnim.
     */
    private val commonStandardVH = COUIStandardInterpolator()

    /**
     * Resolved on first access. It stays null when no FileExtensionConfig factory is registered,
     * and then addHeaderArgs stores null values.
     */
    private val documentExtensionType: FileExtensionConfig? by lazy {
        Injector.injectFactory<FileExtensionConfig>()
    }

    val documentExtension: FileExtensionConfig?
        get() {
            return documentExtensionType
        }

    /**
     * If the stack is not empty, its first entry wins over the argument. For example, with the
     * stack [1003, 1006] the parent selects 1003 whatever type is passed, so the highlight stays
     * on where the chain started. Does nothing without a MainParentFragment.
     */
    private fun selectParentCategory(type: Int) {
        val mainFragment = mMainFragment
        if (mainFragment != null && mainFragment is MainParentFragment) {
            if (backStackCategoryType.isNotEmpty()) {
                mainFragment.selectCategoryType(backStackCategoryType[0])
            } else {
                mainFragment.selectCategoryType(type)
            }
        }
    }

    /**
     * False when there is no detail page. Callers read false as "open or close the drawer here"
     * and true as "the page took the click".
     */
    private fun handleSideNavigationClick(isOpen: Boolean): Boolean {
        return mSecondFragment?.let {
            RouterUtil.sideNavigationClicked(it, categoryType, isOpen)
        } ?: false
    }

    /**
     * A null bundle means only the flags and the per-type defaults are written.
     */
    private fun initChildFragmentBundle() {
        updateChildFragmentBundle(null)
    }

    fun exitCategoryEditMode() {
        (mSecondFragment as? MainCategoryFragment)?.exitEditMode()
    }

    /**
     * All five conditions must hold. The collapse handler uses this to choose the cover animation,
     * while the expand handler checks only isPreviewShowing.
     */
    fun isPreviewFullyShowing(): Boolean {
        val fragment = mSecondFragment as? PreviewCombineFragment
        return fragment != null && fragment.hasPreviewFragment() && fragment.isPreviewEnabled()
                && fragment.isWidthEnough() && !fragment.isInSelectionMode() && !fragment.isAnimating()
    }

    /**
     * Builds the detail page's arguments for the current categoryType. Fragment.setArguments
     * throws once the fragment's state is saved, so the method logs and leaves the page alone in
     * that case.
     */
    fun updateChildFragmentBundle(bundle: Bundle?) {
        if (mSecondFragment?.isStateSaved == true) {
            FileManagerLog.w(
                TAG,
                "updateChildFragmentBundle(), mSecondFragment is saved and return. mSecondFragment:$mSecondFragment"
            )
            return
        }
        // The page's existing arguments are reused, so keys from earlier calls stay unless a
        // branch below overwrites them.
        val tempBundle = mSecondFragment?.arguments ?: Bundle()
        // Written on every call, together with childdisplay, before the per-type keys.
        tempBundle.putBoolean("loaddata", PermissionUtils.hasStoragePermission(MyApplication.getContext()))
        tempBundle.putBoolean("childdisplay", isDisplayed)

        // At most one branch runs. Types not listed here get only the two flags and whatever the
        // range checks below add.
        when (categoryType) {
            1 -> {
                putStringLabel(tempBundle)
            }

            2, 4 -> {
                putVideoArgs(tempBundle)
            }

            3 -> {
                addHeaderArgs(tempBundle)
            }

            16 -> {
                putApkArgs(tempBundle)
            }

            99 -> {
                putBucketArgs(tempBundle, bundle)
            }

            1001 -> {
                tempBundle.putInt("TITLE_RES_ID", CommonR.string.text_recycle_bin)
            }

            1009 -> {
                putExternalArgs(tempBundle, bundle)
            }

            1007, 10071 -> {
                putOtgArgs(tempBundle, bundle)
            }

            32 -> {
                putCountArgs(tempBundle)
            }

            33 -> {
                putDecompressArgs(tempBundle, bundle)
            }

            1006 -> {
                putShortcutArgs(tempBundle, bundle)
            }

            2052, 2053 -> {
                putCopyArgs(tempBundle, bundle)
            }

            2054 -> {
                putFileDriveArgs(tempBundle, bundle)
            }
        }
        // The range checks run after the when and are independent of it and of each other. Each
        // matching range adds its own keys, and four of the helpers copy the whole incoming
        // bundle.
        if (CategoryHelper.isTypeInRangeThreeMillion(categoryType)) {
            putSuperAppArgs(tempBundle, bundle)
        }
        if (CategoryHelper.isTypeInRangeFourMillion(categoryType)) {
            putShortcutFolderArgs(tempBundle, bundle)
        }
        if (CategoryHelper.isTypeAboveFiveMillion(categoryType)) {
            putLabelArgs(tempBundle, bundle)
        }
        if (CategoryHelper.isTypeInRangeOneMillion(categoryType)) {
            putRemoteMacArgs(tempBundle, bundle)
        }

        // With no detail page the built bundle is dropped.
        mSecondFragment?.arguments = tempBundle
    }

    fun fragmentExitSelectionMode() {
        FileManagerLog.i(TAG, "fragmentExitSelectionMode secondFragment $mSecondFragment")
        mSecondFragment?.let {
            RouterUtil.exitSelectionMode(it, categoryType)
        }
    }

    /**
     * Reloads the detail page for currentCategoryType. Three-million-range types go straight to
     * the tagged fragment. Other types first rebuild its arguments (unless needUpdateBundle is
     * false) and then reload only with storage permission.
     */
    fun bindSecondFragmentData(
        currentCategoryType: Int,
        bundle: Bundle?,
        needUpdateBundle: Boolean = true
    ) {
        FileManagerLog.d(
            TAG,
            "updateChildFragmentData -> type = $currentCategoryType ; needUpdateBundle = $needUpdateBundle ; bundle = $bundle"
        )
        // The tag and the fallback both read the field categoryType, not the parameter, so callers
        // set categoryType first.
        if (CategoryHelper.isTypeInRangeThreeMillion(currentCategoryType)) {
            baseVMActivity?.let { activity ->
                val fragment = (childFragmentManager.findFragmentByTag(fragmentTag)
                    ?: RouterUtil.getFragment(activity, categoryType))!!
                // With a null bundle these puts are skipped and the fragment's arguments become
                // null.
                bundle?.putBoolean("childdisplay", isDisplayed)
                bundle?.putBoolean("loaddata", PermissionUtils.hasStoragePermission(MyApplication.getContext()))
                fragment.arguments = bundle
                RouterUtil.resumeLoadData(fragment, currentCategoryType)
            }
        } else {
            // backPreviousFragment passes false because it hands in the page's own arguments,
            // already edited.
            if (needUpdateBundle) {
                updateChildFragmentBundle(bundle)
            }
            val secondFragment = mSecondFragment
            // Without storage permission the arguments are still updated but no load starts.
            if (secondFragment != null && PermissionUtils.hasStoragePermission(MyApplication.getContext())) {
                // The first matching type wins: the main category page refreshes, other
                // BaseMainFragment pages resume loading, and anything else goes through
                // RouterUtil.
                if (secondFragment is MainCategoryFragment) {
                    secondFragment.refreshContent2()
                } else if (secondFragment is BaseMainFragment) {
                    secondFragment.onResumeLoadData()
                } else {
                    RouterUtil.resumeLoadData(secondFragment, currentCategoryType)
                }
            }
        }
    }

    /**
     * Returns the recent page only when the detail page is a PreviewCombineFragment whose list is
     * a MainRecentFragment, and null otherwise.
     */
    fun getCurrentRecentFragment(): MainRecentFragment? {
        FileManagerLog.d(TAG, "getCurrentRecentFragment secondFragment $mSecondFragment")
        val previewFragment = (mSecondFragment as? PreviewCombineFragment)?.obtainListFragment()?.fragment
        return previewFragment as? MainRecentFragment
    }

    fun isMainCategoryShowing(): Boolean {
        return mSecondFragment is MainCategoryFragment
    }

    /**
     * Gives both containers bottom padding equal to the navigation bar height unless selection
     * mode is on or navigation is hidden, in which case the padding is 0. Type 1001 leaves the
     * detail container's padding as it is. Does nothing unless the activity is MainActivity.
     */
    fun updateFragmentPaddingBottom(isSelectionMode: Boolean, showNavigation: Boolean) {
        (activity as? MainActivity)?.let { mainActivity ->
            if (!isSelectionMode && showNavigation) {
                if (categoryType != 1001) {
                    fragmentContainerDetail?.let {
                        it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, mainActivity.getNavigationBarHeight())
                    }
                }
                fragmentContainerMaster?.let {
                    it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, mainActivity.getNavigationBarHeight())
                }
            } else {
                if (categoryType != 1001) {
                    fragmentContainerDetail?.let {
                        it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, 0)
                    }
                }
                fragmentContainerMaster?.let {
                    it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, 0)
                }
            }
        }
    }

    /**
     * 10071 is not included even though it shares the 1007 branches elsewhere.
     */
    fun isStorageDetailType(): Boolean {
        return categoryType == 1006 || categoryType == 1009 || categoryType == 1007
    }

    /**
     * The count comes from the parent list. Without MainParentFragment, as on the small screen, no
     * count is stored and any earlier value stays in the reused bundle.
     */
    private fun putCountArgs(bundle: Bundle) {
        if (mMainFragment is MainParentFragment) {
            bundle.putLong(
                "p_category_count",
                (mMainFragment as MainParentFragment).getItemCount(categoryType)
            )
        }
    }

    fun refreshCurrentFragment() {
        mSecondFragment?.let {
            RouterUtil.resumeLoadData(it, categoryType)
        }
    }

    /**
     * Uses the screen width, not the measured container. For example, on a 2400 px screen with a
     * 360 px drawer and the master shown it returns 2040. With the master hidden it returns 2400,
     * and with the detail hidden it returns 0.
     */
    fun getDetailContainerWidth(): Int {
        val isMasterVisible = fragmentContainerMaster?.visibility == View.VISIBLE
        if (detailContainer?.visibility == View.VISIBLE) {
            var drawerWidth = 0
            if (isMasterVisible) {
                drawerWidth = sideNavigationContainer.drawerViewWidth
            }
            return (baseVMActivity?.let { ViewUtils.getScreenSize(it).x } ?: 0) - drawerWidth
        }
        return 0
    }

    /**
     * P_INIT_LOAD is set on every call. With a null bundle, CurrentDir and the root title keep
     * whatever the reused arguments held.
     */
    private fun putDecompressArgs(tempBundle: Bundle, bundle: Bundle?) {
        tempBundle.putBoolean("P_INIT_LOAD", true)
        bundle?.let {
            tempBundle.putString("CurrentDir", it.getString("CurrentDir"))
            tempBundle.putString("p_preview_root_title", it.getString("p_preview_root_title"))
        }
    }

    /**
     * putAll overwrites any key the reused arguments already had.
     */
    private fun putFileDriveArgs(tempBundle: Bundle, bundle: Bundle?) {
        if (bundle != null) {
            tempBundle.putAll(bundle)
        }
    }

    /** Returns the detail offset and the drawer width. */
    fun getSideNavigationOffset(isExpanded: Boolean): Pair<Int, Int> {
        // Offset is where the drawer's inner edge sits, measured from the start side. In LTR it is
        // drawerView.right. In RTL it is the width minus drawerView.left, so a 2400 px bar with
        // the drawer at left 2040 gives 360. Collapsed, it is just the drawer width, and the
        // second value is the drawer width in every case.
        val drawerViewWidth = sideNavigationContainer.drawerViewWidth
        val drawerView = sideNavigationContainer.drawerView
        val offset = if (isExpanded) {
            if (sideNavigationContainer.drawerView.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                sideNavigationContainer.width - drawerView.left
            } else {
                drawerView.right
            }
        } else {
            drawerViewWidth
        }
        return Pair(offset, drawerViewWidth)
    }

    /**
     * Document category (type 3): it stores the document media URI, a sort type of -1, and the
     * format list and count SQL from the injected extension config. Both of the last two are null
     * when no config factory exists.
     */
    private fun addHeaderArgs(tempBundle: Bundle) {
        tempBundle.putString("URI", UriHelper.getMediaUri(3).toString())
        tempBundle.putInt("TEMP_SORT_TYPE", -1)
        tempBundle.putStringArrayList(
            "document_format_array",
            documentExtension?.getDocumentFormat(MyApplication.appContext)
        )
        tempBundle.putString(
            "SQL",
            documentExtension?.getDocumentCountSqlQuery(MyApplication.appContext)
        )
        // The item count is added only when the parent list is present.
        if (mMainFragment is MainParentFragment) {
            tempBundle.putLong(
                "p_category_count",
                (mMainFragment as MainParentFragment).getItemCount(categoryType)
            )
        }
    }

    /**
     * The parent refreshes the shortcut row for the path, and the detail page is told to refresh
     * it for the given type.
     */
    override fun onStatusChanged(path: String, type: Int) {
        if (mMainFragment is MainParentFragment) {
            (mMainFragment as? MainParentFragment)?.refreshShortcutByPath(path)
        }
        mSecondFragment?.let {
            RouterUtil.notifyPathRefresh(it, type, path)
        }
    }

    /**
     * Decides which pane receives a drag. In single-pane mode it is the detail page. Otherwise the
     * event point is converted to screen coordinates and tested against the parent list's
     * on-screen rectangle, edges included.
     */
    fun getDragTargetView(view: View?, event: DragEvent?): View? {
        if (!isDisplayed) {
            return mSecondFragment?.view
        }
        // A missing event is treated as the point (0, 0) of the view.
        val eventX = event?.x ?: 0f
        val eventY = event?.y ?: 0f
        val location = IntArray(2)
        view?.getLocationOnScreen(location)
        // DragEvent coordinates are relative to the view, so the view's screen position is added.
        // A view at (100, 50) with an event at (20, 30) gives (120, 80).
        val screenX = location[0] + eventX
        val screenY = location[1] + eventY
        val parentView = (mMainFragment as? MainParentFragment)?.view
        val parentLocation = IntArray(2)
        parentView?.getLocationOnScreen(parentLocation)
        // Without a parent view the rectangle shrinks to the screen origin, and a hit there
        // returns null.
        val left = parentLocation[0]
        val top = parentLocation[1]
        val right = (parentView?.width ?: 0) + left
        val bottom = (parentView?.height ?: 0) + top
        if (screenX >= left && screenX <= right && screenY >= top && screenY <= bottom) {
            // handleDragDrop routes by this tag, sending drops on the list to the parent.
            parentView?.tag = "SideNavigationView"
            return parentView
        }
        return mSecondFragment?.view
    }

    private fun putCopyArgs(tempBundle: Bundle, bundle: Bundle?) {
        if (bundle != null) {
            tempBundle.putAll(bundle)
        }
    }

    /**
     * Both panes shown means the parent list's edit mode. Single pane means the main category
     * page's. Anything else returns false.
     */
    fun isInEditMode(): Boolean {
        return if (isDisplayed) {
            (mMainFragment as? MainParentFragment)?.isInEditMode() ?: false
        } else {
            (mSecondFragment as? MainCategoryFragment)?.isInEditMode() ?: false
        }
    }

    private fun putSuperAppArgs(tempBundle: Bundle, bundle: Bundle?) {
        if (bundle != null) {
            tempBundle.putAll(bundle)
        }
    }

    /**
     * Storage mount changes reach both panes. The parent reloads storage rows, or the main
     * category page refreshes.
     */
    fun refreshDataWithMount() {
        FileManagerLog.d(TAG, "refreshDataWithMount main:$mMainFragment second:$mSecondFragment")
        mMainFragment?.let {
            if (it is MainParentFragment) {
                it.reloadStorageData()
            } else if (it is MainCategoryFragment) {
                it.refreshDataWithMount()
            }
        }
        mSecondFragment?.let {
            if (it is MainCategoryFragment) {
                it.refreshDataWithMount()
            } else {
                // When another page is in front, a main category page kept hidden under it by
                // displayChildFragment is found by its 2051 tag and refreshed too.
                val fragment = childFragmentManager.findFragmentByTag(getChildTagFor(2051))
                FileManagerLog.d(TAG, "refreshDataWithMount find $fragment")
                if (fragment is MainCategoryFragment) {
                    fragment.refreshDataWithMount()
                }
            }
        }
    }

    /**
     * BUCKETDATA is preferred, with images_relative_path as the fallback. For example,
     * {BUCKETDATA="", images_relative_path="DCIM"} stores "DCIM". A null bundle adds nothing.
     */
    private fun putBucketArgs(tempBundle: Bundle, bundle: Bundle?) {
        bundle?.let {
            val path = bundle.getString("BUCKETDATA")
            val bPath = if (path.isNullOrEmpty()) {
                bundle.getString("images_relative_path")
            } else {
                path
            }
            val imagePath = bundle.getString("image_cover_path")
            tempBundle.putString("images_relative_path", bPath)
            tempBundle.putString("image_cover_path", imagePath)
            tempBundle.putString("TITLE", bundle.getString("TITLE"))
        }
    }

    /**
     * Reloads both panes. A detail page that is not a BaseMainFragment goes through RouterUtil
     * without a permission check here.
     */
    fun reloadData() {
        val mainFragment = mMainFragment
        if (mainFragment != null && mainFragment is BaseMainFragment) {
            mainFragment.onResumeLoadData()
        }
        mSecondFragment?.let {
            if (it is BaseMainFragment) {
                it.onResumeLoadData()
            } else {
                RouterUtil.resumeLoadData(it, categoryType)
            }
        }
    }

    private fun putStringLabel(tempBundle: Bundle) {
        tempBundle.putInt("TITLE_RES_ID", CommonR.string.string_photos)
    }

    /**
     * Follows categoryType, so it changes as soon as the field does. Transactions and lookups
     * after such a change use the new tag.
     */
    val fragmentTag: String
        get() = getChildTagFor(categoryType)

    /**
     * Reloads only the master pane.
     */
    fun refreshSideNavigationData() {
        val mainFragment = mMainFragment
        if (mainFragment != null && mainFragment is BaseMainFragment) {
            FileManagerLog.d(TAG, "refreshSideNavigationData onResumeLoadData")
            mainFragment.onResumeLoadData()
        }
    }

    /**
     * Only when the screen state value is 3: copies the label id of a label list shown in the
     * preview wrapper into the parent's selection.
     */
    fun updateSelectedLabel() {
        if (UIConfigMonitor.getScreenStateValue() == 3) {
            val previewFragment = (mSecondFragment as? PreviewCombineFragment)?.obtainListFragment()?.fragment
            val labelId = (previewFragment as? LabelFileListFragment)?.getLabelId()
            if (labelId != null) {
                (mMainFragment as? MainParentFragment)?.setSelectedLabelId(labelId)
            }
        }
    }

    /**
     * All types in a range share one tag, so only one such page can be found by tag at a time. The
     * ranges are checked in the order three million, above five million, four million. Other types
     * use their number, for example 1003 → "mainf1003".
     */
    fun getChildTagFor(categoryType: Int): String {
        return when {
            CategoryHelper.isTypeInRangeThreeMillion(categoryType) -> "mainf3000000"
            CategoryHelper.isTypeAboveFiveMillion(categoryType) -> "mainf5000000"
            CategoryHelper.isTypeInRangeFourMillion(categoryType) -> "mainf4000000"
            else -> "mainf$categoryType"
        }
    }

    /**
     * Clears drag scrolling in the parent and drag state in the main category page, whichever
     * exist.
     */
    fun resetDragState() {
        (mMainFragment as? MainParentFragment)?.resetDragScroll()
        (mSecondFragment as? MainCategoryFragment)?.resetDragState()
    }

    /**
     * Missing keys read as null for the title, 0L for labelId and 0 for the int.
     */
    private fun putLabelArgs(tempBundle: Bundle, bundle: Bundle?) {
        bundle?.let {
            tempBundle.putString("P_TITLE", it.getString("P_TITLE"))
            tempBundle.putLong("labelId", it.getLong("labelId"))
            tempBundle.putInt("DIDE_CATEGORY_TYPE", it.getInt("DIDE_CATEGORY_TYPE"))
        }
    }

    /**
     * Both panes shown: asks the parent list. Single pane: asks the main category page, or reads
     * the label id from a label list inside a preview wrapper. Null when none of these apply.
     */
    fun getLabelIdByCategoryType(type: Int): Long? {
        FileManagerLog.d(
            TAG,
            "getLabelIdByCategoryType categoryType $type isHalfScreen $isDisplayed secondFragment $mSecondFragment"
        )
        var labelId: Long? = null
        if (isDisplayed) {
            (mMainFragment as? MainParentFragment)?.let {
                labelId = it.getLabelIdByCategory(type)
            }
        } else {
            val secondFragment = mSecondFragment
            if (secondFragment is MainCategoryFragment) {
                labelId = secondFragment.getLabelIdByCategoryType(type)
            } else {
                val previewFragment = (secondFragment as? PreviewCombineFragment)?.obtainListFragment()?.fragment
                (previewFragment as? LabelFileListFragment)?.let {
                    labelId = it.getLabelId()
                }
            }
        }
        return labelId
    }

    /**
     * Reloads the detail page and refreshes the parent's labels. Only the RouterUtil path checks
     * storage permission here.
     */
    fun updateFragmentsData() {
        mSecondFragment?.let {
            if (it is MainCategoryFragment) {
                it.refreshContent2()
            } else if (it is BaseMainFragment) {
                it.onResumeLoadData()
            } else if (PermissionUtils.hasStoragePermission(MyApplication.getContext())) {
                RouterUtil.resumeLoadData(it, categoryType)
            }
        }
        (mMainFragment as? MainParentFragment)?.refreshLabels()
    }

    /**
     * In edit mode, every type except 1001 and 33 gets bottom padding equal to the navigation bar
     * height and is pushed below the screen by a negative margin. For example, a 168 px tool with
     * a 48 px bar gives -216. Types 1001 and 33 only get padding 0.
     */
    fun updateNavigationViewMargin(isEditMode: Boolean) {
        val mainActivity = activity as? MainActivity ?: return
        if (isEditMode) {
            if (categoryType != 1001 && categoryType != 33) {
                navigationView?.adjustBottomPadding(mainActivity.getNavigationBarHeight())
                navigationView?.let { view ->
                    val params = view.layoutParams as FrameLayout.LayoutParams
                    params.bottomMargin = -view.measuredHeight - mainActivity.getNavigationBarHeight()
                    view.layoutParams = params
                }
            } else {
                navigationView?.adjustBottomPadding(0)
            }
        } else {
            // Outside edit mode, an already negative margin is recomputed from the current
            // heights, and a non-negative one is left as it is.
            navigationView?.adjustBottomPadding(mainActivity.getNavigationBarHeight())
            navigationView?.let { view ->
                val marginParams = view.layoutParams as? ViewGroup.MarginLayoutParams
                if (marginParams != null && marginParams.bottomMargin < 0) {
                    val params = view.layoutParams as FrameLayout.LayoutParams
                    params.bottomMargin = -view.measuredHeight - mainActivity.getNavigationBarHeight()
                    view.layoutParams = params
                }
            }
        }
    }

    /**
     * The type is only logged. Only the padding changes.
     */
    fun updateNavToolChildPaddingBottom(type: NavigationType) {
        FileManagerLog.d(TAG, "updateNavToolChildPaddingBottom  type $type")
        (activity as? MainActivity)?.let {
            navigationView?.adjustBottomPadding(it.getNavigationBarHeight())
        }
    }

    /**
     * Shows or hides the two panes. isDisplayed becomes true only when both show. The drawer is
     * opened or closed without animation to match the stored expanded state, or closed outright
     * when only the detail pane remains.
     */
    fun updateContainerVisibility(showMaster: Boolean, showDetail: Boolean) {
        isDisplayed = showMaster && showDetail
        fragmentContainerMaster?.visibility = if (showMaster) View.VISIBLE else View.GONE
        detailContainer?.visibility = if (showDetail) View.VISIBLE else View.GONE
        if (showMaster) {
            sideNavigationIcon?.visibility = View.VISIBLE
            // Width 0 while the master shows and MATCH_PARENT when the detail pane is alone. The
            // layout params are changed in place.
            detailContainer?.layoutParams?.width = 0
            val isExpanded = SideNavigationState.isExpanded()
            // The same codes that onDrawerOpened (1) and onDrawerClosed (2) write through
            // updateSideNavigationStatus.
            baseVMActivity?.state?.value = if (isExpanded) 1 else 2
            if (isExpanded) {
                sideNavigationContainer.openDrawer(sideNavigationContainer.drawerView, false)
            } else {
                sideNavigationContainer.closeDrawer(sideNavigationContainer.drawerView, false)
            }
            selectParentCategory(categoryType)
        } else {
            sideNavigationIcon?.visibility = View.GONE
            detailContainer?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
            sideNavigationContainer.closeDrawer(sideNavigationContainer.drawerView, false)
        }
        // Except in screen state 2, the detail page is told whether it now shares the screen.
        if (UIConfigMonitor.getScreenStateValue() != 2) {
            mSecondFragment?.let {
                RouterUtil.setHalfScreen(it, categoryType, isDisplayed)
            }
        }
    }

    /**
     * With a bundle: more than one OTG path stores the list, one path stores it as CurrentDir and
     * points the page at it, and a null or empty list adds nothing. The bundle case returns before
     * the fallback below.
     */
    private fun putOtgArgs(tempBundle: Bundle, bundle: Bundle?) {
        if (bundle != null) {
            val pList = bundle.getStringArrayList("P_PATH_LIST")
            if (!pList.isNullOrEmpty()) {
                if (pList.size > 1) {
                    tempBundle.putStringArrayList("P_PATH_LIST", pList)
                    tempBundle.putString(
                        "P_TITLE",
                        MyApplication.appContext.getString(CommonR.string.storage_otg)
                    )
                } else {
                    tempBundle.putString("CurrentDir", pList[0])
                    tempBundle.putString(
                        "P_TITLE",
                        MyApplication.appContext.getString(CommonR.string.storage_otg)
                    )
                    tempBundle.putBoolean("fromOTGList", bundle.getBoolean("fromOTGList"))
                    mSecondFragment?.let {
                        RouterUtil.setCurrentFilePath(it, 1007, pList[0])
                    }
                }
                tempBundle.putBoolean("fromDetail", bundle.getBoolean("fromDetail"))
            }
            return
        }
        // Without a bundle the paths come from the parent's view model. otgCount reads 1 when that
        // is missing, and then the empty otgPathList adds nothing.
        if (otgCount > 1) {
            tempBundle.putStringArrayList("P_PATH_LIST", otgPathList)
            tempBundle.putString(
                "P_TITLE",
                MyApplication.appContext.getString(CommonR.string.storage_otg)
            )
        } else {
            val pathList = otgPathList
            if (pathList.size > 0) {
                tempBundle.putString("CurrentDir", pathList[0])
                tempBundle.putString(
                    "P_TITLE",
                    MyApplication.appContext.getString(CommonR.string.storage_otg)
                )
                mSecondFragment?.let {
                    RouterUtil.setCurrentFilePath(it, 1007, pathList[0])
                }
            }
        }
    }

    /**
     * Three cases. The same type outside a shared group only rebinds its data. A type in the same
     * group as the current one, with a page present, also just rebinds under the new type.
     * Otherwise the stack is cleared and a new page is created and shown.
     */
    fun setCurrentChildFragment(type: Int, bundle: Bundle?) {
        FileManagerLog.d(TAG, "setCurrentChildFragment type $type categoryType $categoryType")
        val isSameGroup = CategoryHelper.isSameCategory(type, categoryType)
        if (categoryType == type && !isSameGroup) {
            bindSecondFragmentData(type, bundle)
            FileManagerLog.d(TAG, "setCurrentChildFragment same type return!")
            return
        }
        backStackCategoryType.clear()
        hideNavigation(type)
        if (isSameGroup && mSecondFragment != null) {
            FileManagerLog.d(TAG, "setCurrentChildFragment -> updateChildFragmentData")
            categoryType = type
            bindSecondFragmentData(type, bundle)
            return
        }
        // Only moving from 10071 to 1007 adds the new page over the old one with the slide
        // animation and a back-stack entry. Every other change replaces.
        val replace = categoryType != 10071 || type != 1007
        // Leaving type 1003 resets the recent list's view model in the preview wrapper before the
        // page is swapped.
        if (categoryType == 1003) {
            FileManagerLog.d(TAG, "reset RecentViewModel")
            val previewFragment = (mSecondFragment as? PreviewCombineFragment)?.obtainListFragment()?.fragment
            (previewFragment as? MainRecentFragment)?.resetViewModel()
        }
        categoryType = type
        val oldFragment = mSecondFragment
        activity?.let {
            // With no activity, categoryType has already changed but the page is not swapped.
            mSecondFragment = getSecondFragment(it, type)
            displayChildFragment(bundle, oldFragment, replace)
        }
    }

    fun updateFragmentsView() {
        (mMainFragment as? MainParentFragment)?.refreshView()
        (mSecondFragment as? MainCategoryFragment)?.refreshView()
    }

    private fun putRemoteMacArgs(tempBundle: Bundle, bundle: Bundle?) {
        if (bundle != null) {
            tempBundle.putAll(bundle)
        }
    }

    fun updateCurrentFragment() {
        mSecondFragment?.let {
            RouterUtil.refreshFragment(it)
        }
    }

    /**
     * Returns the first OTG path from whichever pane holds the category view model, or null when
     * there are none.
     */
    fun getOTGPath(): String? {
        if (isDisplayed) {
            val viewModel = (mMainFragment as? MainParentFragment)?.getViewModel() as? CategoryListViewModel
            val list = viewModel?.getOtgPaths()
            FileManagerLog.d(TAG, "getOTGPath isHalfScreen $isDisplayed otgPaths $list")
            if (!list.isNullOrEmpty()) {
                return list[0]
            }
        } else {
            val model = (mSecondFragment as? MainCategoryFragment)?.getCategoryViewModel()
            val list = model?.getOtgPaths()
            FileManagerLog.d(TAG, "getOTGPath isHalfScreen $isDisplayed otgPaths $list")
            if (!list.isNullOrEmpty()) {
                return list[0]
            }
        }
        return null
    }

    /**
     * A bundle that has the CurrentDir key wins, even when the value is null. Otherwise the cached
     * SD-card path is used, which may also be null.
     */
    private fun putExternalArgs(tempBundle: Bundle, bundle: Bundle?) {
        val path = if (bundle != null && bundle.containsKey("CurrentDir")) {
            FileManagerLog.d(TAG, "bundle path:${bundle.getString("CurrentDir")}")
            bundle.getString("CurrentDir")
        } else {
            externalPath
        }
        tempBundle.putString("CurrentDir", path)
        tempBundle.putString("TITLE", getString(CommonR.string.storage_external))
        mSecondFragment?.let {
            RouterUtil.setCurrentFilePath(it, 1009, path)
        }
    }

    /**
     * A fresh list on each read, empty without the parent's view model.
     */
    val otgPathList: ArrayList<String>
        get() {
            val list = ArrayList<String>()
            val mainFragment = mMainFragment
            if (mainFragment != null && mainFragment is MainParentFragment) {
                val viewModel = mainFragment.getViewModel() as? CategoryListViewModel
                viewModel?.getOtgPaths()?.let {
                    list.addAll(it)
                }
            }
            return list
        }

    private fun putShortcutFolderArgs(tempBundle: Bundle, bundle: Bundle?) {
        if (bundle != null) {
            tempBundle.putAll(bundle)
        }
    }

    /**
     * Defaults to 1, not 0, when the parent or its path list is missing. putOtgArgs therefore
     * takes its single-path branch.
     */
    val otgCount: Int
        get() {
            var count = 1
            val mainFragment = mMainFragment
            if (mainFragment != null && mainFragment is MainParentFragment) {
                val viewModel = mainFragment.getViewModel() as? CategoryListViewModel
                viewModel?.getOtgPaths()?.let {
                    count = it.size
                }
            }
            return count
        }

    /**
     * Label pages (above five million) and type 33 pass the label selection flags, and 2052/2053
     * also pass hasSelectedFileEmpty. Every other type passes only enable, DRM and Android-data
     * flags, so the label flags are ignored there.
     */
    fun setNavigateItemAble(
        isEnable: Boolean,
        hasDrm: Boolean,
        hasSelectedMultiLabels: Boolean,
        hasSelectedLabelsAllPin: Boolean,
        hasSelectedFileEmpty: Boolean,
        hasAndroidData: Boolean
    ) {
        if (CategoryHelper.isTypeAboveFiveMillion(categoryType)) {
            navigationController.setNavigateItemAble(
                isEnable, hasDrm, hasSelectedMultiLabels, hasSelectedLabelsAllPin,
                hasAndroidData = hasAndroidData
            )
            return
        }
        when (categoryType) {
            33 -> navigationController.setNavigateItemAble(
                isEnable, hasDrm, hasSelectedMultiLabels, hasSelectedLabelsAllPin,
                hasAndroidData = hasAndroidData
            )

            2052, 2053 -> navigationController.setNavigateItemAble(
                isEnable, hasDrm, hasSelectedMultiLabels, hasSelectedLabelsAllPin,
                hasSelectedFileEmpty, hasAndroidData
            )

            else -> navigationController.setNavigateItemAble(
                isEnable, hasDrm, hasAndroidData = hasAndroidData
            )
        }
    }

    fun refreshParentLabels() {
        (mMainFragment as? MainParentFragment)?.refreshLabels()
    }

    /**
     * Status 1 or 2, as written by the drawer callbacks. It updates the list margins for the
     * drawer width and publishes the status through the activity's state LiveData.
     */
    fun updateSideNavigationStatus(status: Int) {
        baseVMActivity?.let {
            FileImageVHUtils.updateListMargin(it, sideNavigationContainer.drawerViewWidth, status)
            it.state.value = status
        }
    }

    fun adapterFragmentsToolbar() {
        FileManagerLog.d(TAG, "adapterFragmentsToolbar")
        // Posted so the toolbars are adjusted after the pending layout pass, when the drawer edge
        // has its final position.
        rootView?.post {
            adaptFragmentsToolbar(isDisplayed)
        }
    }

    fun getSecondCoordinatorLayout(): ViewGroup? {
        val view = mSecondFragment?.view?.findViewById<View>(CommonR.id.coordinator_layout)
        return view as? ViewGroup
    }

    /** The detail pane, faded out while the side list is edited (MainParentFragment's edit animation). */
    fun getMainContainerView(): View? = detailContainer

    /** The bottom tool bar, faded in while the side list is edited. */
    fun getBottomToolbarView(): View? = navigationView

    /** A remote device row of the side list is the selected category now. */
    fun onRemoteDeviceSelected(type: Int) {
        // Only the field changes. No fragment transaction or rebind follows.
        categoryType = type
    }

    // The pages the activity's intent asks to open first: TransitionActivity's recycle bin
    // (JUMP_RECYCLE_BIN) and remote computer (JUMP_REMOTE_MAC), QuickDocumentActivity's documents
    // (is_open_parent_document_activity), a super app's folder (its type and file path).
    private fun isIntentFlag(key: String): Boolean = activity?.intent?.getBooleanExtra(key, false) == true

    /**
     * Writes into the activity's intent, so later isIntentFlag reads see it. Nothing happens while
     * detached.
     */
    private fun setIntentFlag(key: String, value: Boolean) {
        activity?.intent?.putExtra(key, value)
    }

    fun isJumpRecycleBin(): Boolean = isIntentFlag("JUMP_RECYCLE_BIN")

    fun setJumpRecycleBin(jump: Boolean) = setIntentFlag("JUMP_RECYCLE_BIN", jump)

    fun isFromRemoteComputer(): Boolean = isIntentFlag("JUMP_REMOTE_MAC")

    fun setFromRemoteComputer(fromRemote: Boolean) = setIntentFlag("JUMP_REMOTE_MAC", fromRemote)

    fun isJumpDocument(): Boolean = isIntentFlag("is_open_parent_document_activity")

    fun setJumpDocument(jump: Boolean) = setIntentFlag("is_open_parent_document_activity", jump)

    fun isJumpSuperApp(): Boolean = isIntentFlag("JUMP_SUPER_APP")

    fun setJumpSuperApp(jump: Boolean) = setIntentFlag("JUMP_SUPER_APP", jump)

    /**
     * -1 when detached or when the extra is missing.
     */
    fun getJumpSuperAppType(): Int = activity?.intent?.getIntExtra("JUMP_SUPER_APP_TYPE", -1) ?: -1

    /**
     * Empty string when detached or when the extra is missing.
     */
    fun getJumpSuperAppPath(): String = activity?.intent?.getStringExtra("JUMP_SUPER_APP_PATH") ?: ""

    /**
     * Forwarded only when the parent list exists.
     */
    fun updateRemoteDeviceStatus(deviceId: String, status: Int) {
        if (mMainFragment is MainParentFragment) {
            (mMainFragment as MainParentFragment).updateRemoteDeviceStatus(deviceId, status)
        }
    }

    /**
     * Reads the cached SD-card path from the parent's view model when both panes show, and from
     * the main category page's otherwise. Null when the needed fragment or model is missing.
     */
    val externalPath: String?
        get() {
            if (isDisplayed) {
                val mainFragment = mMainFragment
                if (mainFragment != null && mainFragment is MainParentFragment) {
                    val viewModel = mainFragment.getViewModel() as? CategoryListViewModel
                    if (viewModel != null) {
                        return viewModel.getCachedSdcardPath()
                    }
                }
            } else {
                val secondFragment = mSecondFragment
                if (secondFragment != null && secondFragment is MainCategoryFragment) {
                    val model = secondFragment.getCategoryViewModel()
                    if (model != null) {
                        return model.getCachedSdcardPath()
                    }
                }
            }
            return null
        }

    /**
     * getChildFragmentManager throws before the fragment is attached, hence the isAdded check.
     * Only the page tagged for the current type is adjusted.
     */
    fun adaptToolbar(offset: Int, drawerWidth: Int) {
        if (isAdded) {
            val fragment = childFragmentManager.findFragmentByTag(getChildTagFor(categoryType))
            (fragment as? BaseVMFragment<*>)?.updateToolbarMargin(offset, drawerWidth)
        }
    }

    /**
     * Always uses the add-and-hide path of displayChildFragment, so the previous page stays on the
     * back stack.
     */
    fun replaceSecondFragment(type: Int, bundle: Bundle?) {
        activity?.let {
            categoryType = type
            val oldFragment = mSecondFragment
            mSecondFragment = getSecondFragment(it, type)
            displayChildFragment(bundle, oldFragment, false)
        }
    }

    /**
     * Null when there is no detail page.
     */
    fun getSelectedItems(): ArrayList<BaseFileBean>? {
        return mSecondFragment?.let { RouterUtil.getSelectedItems(it) }
    }

    fun adaptFragmentsToolbar(isExpanded: Boolean) {
        val pair = getSideNavigationOffset(isExpanded)
        adaptToolbar(pair.first, pair.second)
    }

    /**
     * 2051 gives a new MainCategoryFragment. 1007 and 10071 come from the injected
     * FileBrowserLauncher, with a bare Fragment when none is registered. Every other type comes
     * from RouterUtil.
     */
    fun getSecondFragment(activity: Activity, type: Int): Fragment? {
        if (type != 1007) {
            if (type == 2051) {
                return MainCategoryFragment()
            }
            if (type != 10071) {
                return RouterUtil.getFragment(activity, type)
            }
        }
        val fileBrowserApi = Injector.injectFactory<FileBrowserLauncher>()
        return fileBrowserApi?.createFragment(activity, type) ?: Fragment()
    }

    /**
     * The parent list wins when present, and the main category page scrolls only without it.
     */
    fun scrollToTop() {
        val parentFragment = mMainFragment as? MainParentFragment
        if (parentFragment != null) {
            parentFragment.scrollToTop()
            return
        }
        (mSecondFragment as? MainCategoryFragment)?.scrollToTop()
    }

    /**
     * Only mode 1 moves the detail pane. Posting waits for the drawer's layout at the new width.
     */
    override fun onDrawerWidthChanged(oldWidth: Int, newWidth: Int, mode: Int) {
        FileManagerLog.d(TAG, "onDrawerWidthChanged oldWidth $oldWidth newWidth $newWidth mode $mode")
        sideNavigationContainer.post {
            if (mode == 1) {
                updateDetailContainerByDrawer(sideNavigationContainer.drawerView)
            }
        }
    }

    /**
     * Same toolbar update as adaptToolbar but without its isAdded check, so it relies on being
     * called while attached.
     */
    fun resetFragmentPadding(isExpanded: Boolean) {
        val pair = getSideNavigationOffset(isExpanded)
        val offset = pair.first
        val drawerWidth = pair.second
        val fragment = childFragmentManager.findFragmentByTag(getChildTagFor(categoryType))
        (fragment as? BaseVMFragment<*>)?.updateToolbarMargin(offset, drawerWidth)
    }

    /**
     * Returns to an earlier detail page. The last stack entry wins. With an empty stack, -1 or 32
     * falls back to preCategoryType. For example, after 1003 → 1006 the stack is [1003], so back
     * picks 1003, finds the hidden page by its tag, rebinds it and pops the fragment back stack.
     */
    fun backPreviousFragment(previousType: Int) {
        FileManagerLog.e(
            TAG,
            "backPreviousFragment category:$categoryType pre\uff1a$previousType prev:$preCategoryType"
        )
        var type = previousType
        if (backStackCategoryType.isNotEmpty()) {
            type = backStackCategoryType[backStackCategoryType.size - 1]
        } else if (type == -1 || type == 32) {
            type = preCategoryType
        }
        categoryType = type
        // The earlier page is looked up by tag rather than created, because displayChildFragment
        // only hid it.
        mSecondFragment = childFragmentManager.findFragmentByTag(fragmentTag)
        FileManagerLog.d(TAG, "backPreviousFragment categoryType: $categoryType secondFragment $mSecondFragment")
        mSecondFragment?.let {
            // With null arguments the edits below are skipped.
            it.arguments?.apply {
                putBoolean("childdisplay", isDisplayed)
                // A shortcut-folder page gets the renamed folder path and its last path segment as
                // title, and pendingPath is then cleared so it applies once.
                if (pendingPath.isNotEmpty() && CategoryHelper.isTypeInRangeFourMillion(categoryType)) {
                    putString("file_path", pendingPath)
                    putString("P_TITLE", File(pendingPath).name)
                    pendingPath = ""
                }
            }
            RouterUtil.setHalfScreen(it, categoryType, isDisplayed)
            if (backStackCategoryType.isNotEmpty()) {
                // Removes the first entry equal to the type, for example [1003, 1006] with 1006 →
                // [1003].
                backStackCategoryType.remove(categoryType)
            }
            it.arguments?.putBoolean("reset_toolbar", true)
            // false skips updateChildFragmentBundle because the arguments were just edited in
            // place.
            bindSecondFragmentData(categoryType, it.arguments, false)
            if (categoryType == 2051) {
                (baseVMActivity as? MainActivity)?.refreshIndicator()
            }
            resetFragmentPadding(isDisplayed)
        }
        // If state is already saved, the type and stack changes above stay but no pop happens.
        if (childFragmentManager.isStateSaved) {
            FileManagerLog.e(TAG, "backPreviousFragment fragment state is saved")
            return
        }
        // popBackStack is asynchronous, and the back checker is refreshed right after.
        childFragmentManager.popBackStack()
        updateBackStackState()
    }

    /**
     * Both panes shown: the parent list gives the path. Single pane: the main category page, or
     * for any other page the injected ShortcutFolderApi. Null when none applies.
     */
    fun getShortcutFilePathByCategoryType(type: Int): String? {
        FileManagerLog.d(
            TAG,
            "getShortcutFilePathByCategoryType categoryType $type isHalfScreen $isDisplayed secondFragment $mSecondFragment"
        )
        var path: String? = null
        if (isDisplayed) {
            (mMainFragment as? MainParentFragment)?.let {
                path = it.getCategoryFilePath(type)
            }
        } else {
            val secondFragment = mSecondFragment
            if (secondFragment is MainCategoryFragment) {
                path = secondFragment.getShortcutFilePathByCategoryType(type)
            } else if (secondFragment != null) {
                val shortcutFolderApi = Injector.injectFactory<ShortcutFolderApi>()
                if (shortcutFolderApi != null) {
                    path = shortcutFolderApi.getCurrentPath(secondFragment)
                }
            }
        }
        return path
    }

    /**
     * After a rename, the matching shortcut row in the parent and the item in the main category
     * page are refreshed.
     */
    override fun getItemKey(newPath: String, file: BaseFileBean): String {
        if (mMainFragment is MainParentFragment) {
            file.path?.let {
                (mMainFragment as? MainParentFragment)?.refreshShortcutByPath(it)
            }
        }
        if (mSecondFragment is MainCategoryFragment) {
            file.path?.let {
                (mSecondFragment as? MainCategoryFragment)?.refreshItem(it)
            }
        }
        mSecondFragment?.let {
            val result: CharSequence = RouterUtil.getRenamedName(it, categoryType, newPath, file)
            // Only for type 1006, when the returned name is non-empty and contains newPath, is the
            // path kept for backPreviousFragment. Otherwise the earlier pendingPath, possibly "",
            // is returned.
            if (result.isNotEmpty() && result.contains(newPath) && 1006 == categoryType) {
                pendingPath = newPath
            }
        }
        return pendingPath
    }

    override fun initData(savedInstanceState: Bundle?) {}

    /**
     * Only on the small screen. The factory switches the layout, the type becomes 2051 and the
     * stack is cleared. The refresh is posted so it runs on a later main-loop pass than the
     * switch.
     */
    fun switchToMainCategory(loadLabel: Boolean = false): Boolean {
        if (UIConfigMonitor.isSmallScreen()) {
            CategoryFragmentFactory.switchToSmallScreen(this, loadLabel)
            categoryType = 2051
            backStackCategoryType.clear()
            rootView?.post {
                (mSecondFragment as? MainCategoryFragment)?.refreshContent2()
                (mSecondFragment as? MainCategoryFragment)?.onResumeLoadData()
                // Labels load only when asked, which onPopupMenuShown passes through.
                if (loadLabel) {
                    (mSecondFragment as? MainCategoryFragment)?.onSwitchToSmallScreen()
                }
            }
            hideNavigation(categoryType)
            (baseVMActivity as? MainActivity)?.refreshIndicator()
            return true
        }
        return false
    }

    fun getShowingLabelId(): Long? {
        FileManagerLog.d(TAG, "getShowingLabelId categoryType $categoryType")
        return getLabelIdByCategoryType(categoryType)
    }

    fun getShowingShortCutFilePath(): String? {
        FileManagerLog.d(TAG, "getShowingShortCutFilePath categoryType $categoryType")
        return getShortcutFilePathByCategoryType(categoryType)
    }

    /**
     * The rename with its label id goes to the detail page under the current type.
     */
    override fun onSizeChanged(newName: String, labelId: Long) {
        mSecondFragment?.let {
            RouterUtil.renameFile(it, categoryType, newName, labelId)
        }
    }

    fun getShowingSuperAppFilePaths(): Array<String>? {
        FileManagerLog.d(TAG, "getShowingSuperAppFilePaths categoryType $categoryType")
        return getSuperAppFilePathsByCategoryType(categoryType)
    }

    override fun getLayoutResId(): Int {
        return R.layout.main_combine_fragment
    }

    override fun getRecyclerView(): RecyclerView? {
        return null
    }

    override fun getViewModel(): ViewModel? {
        return null
    }

    /**
     * Like switchToMainCategory but without the onResumeLoadData and label calls.
     */
    fun backToMainCategory(): Boolean {
        if (UIConfigMonitor.isSmallScreen()) {
            CategoryFragmentFactory.switchToSmallScreen(this, false)
            categoryType = 2051
            backStackCategoryType.clear()
            rootView?.post {
                (mSecondFragment as? MainCategoryFragment)?.refreshContent2()
            }
            hideNavigation(categoryType)
            (baseVMActivity as? MainActivity)?.refreshIndicator()
            return true
        }
        return false
    }

    /**
     * -1 without a parent list.
     */
    fun getSelectedCategoryType(): Int {
        return (mMainFragment as? MainParentFragment)?.getSelectedCategoryType() ?: -1
    }

    /**
     * postValue may be called from any thread and is delivered on the main thread, where
     * startShowDialogObserve's observer opens the dialog. Nothing happens without the view model.
     */
    fun setShowCreateLabelDialog(show: Boolean) {
        categoryViewModel?.showCreateLabelDialogState?.postValue(show)
    }

    /**
     * Request code 77 is the one showSelectShortcutFolderDialog sends. With a parent list it goes
     * there and returns even when paths is null. Without a parent it falls through to the detail
     * page.
     */
    fun fromSelectPathResult(requestCode: Int, paths: List<String>?) {
        FileManagerLog.d(
            TAG,
            "fromSelectPathResult requestCode:$requestCode mSecondFragment = $mSecondFragment categoryType:$categoryType"
        )
        if (requestCode == 77) {
            val parentFragment = mMainFragment as? MainParentFragment
            if (parentFragment != null) {
                paths?.let { parentFragment.onSelectShortcutFolder(it) }
                return
            }
        }
        mSecondFragment?.let {
            if (it is MainCategoryFragment) {
                it.fromSelectPathResult(requestCode, paths)
            } else {
                // A null path list becomes an empty mutable list for RouterUtil.
                RouterUtil.fromSelectPathResult(it, requestCode, paths.orEmpty().toMutableList(), categoryType)
            }
        }
    }

    /**
     * Null for types outside the three-million range. Otherwise the paths come from the parent
     * list, the main category page, or a single path read from the preview wrapper's list through
     * CategoryProvider.
     */
    fun getSuperAppFilePathsByCategoryType(type: Int): Array<String>? {
        FileManagerLog.d(
            TAG,
            "getSuperAppFilePathsByCategoryType categoryType $type isHalfScreen $isDisplayed secondFragment $mSecondFragment"
        )
        if (!CategoryHelper.isTypeInRangeThreeMillion(type)) {
            return null
        }
        var paths: Array<String>? = null
        if (isDisplayed) {
            (mMainFragment as? MainParentFragment)?.let {
                paths = it.getCategoryFilePaths(type)
            }
        } else {
            val secondFragment = mSecondFragment
            if (secondFragment is MainCategoryFragment) {
                paths = secondFragment.getSuperAppFilePathsByCategoryType(type)
            } else {
                val previewFragment = (secondFragment as? PreviewCombineFragment)?.obtainListFragment()?.fragment
                val superAppApi = Injector.injectFactory<CategoryProvider>()
                if (superAppApi != null && previewFragment != null) {
                    paths = superAppApi.getCurrentPath(previewFragment)?.let { arrayOf(it) }
                }
            }
        }
        return paths
    }

    /**
     * A null value tells the observer there is nothing to show.
     */
    fun setShowDeleteLabelDialog(labelId: Long?) {
        categoryViewModel?.showDeleteLabelDialogState?.postValue(labelId)
    }

    /**
     * Binds the views, registers this as the drawer listener, sets up the icon and hands the bar
     * to the activity. The layout callback below runs now if the bar is already laid out,
     * otherwise after its next layout.
     */
    override fun initView(view: View) {
        rootView = view.findViewById(R.id.root_view)
        sideNavigationContainer = view.findViewById(R.id.side_navigation_container)
        fragmentContainerMaster = view.findViewById(R.id.fragment_container_view_master)
        fragmentContainerDetail = view.findViewById(R.id.fragment_container_view_detail)
        detailContainer = view.findViewById(R.id.fragment_container_view_detail_container)
        navigationView = view.findViewById(R.id.navigation_tool_for_child)
        containerMaskView = view.findViewById(R.id.container_mask_view)
        // The listener's return value decides whether the mask consumes each touch.
        containerMaskView?.setOnTouchListener { _, _ -> interceptMaskTouch }
        (activity as? MainActivity)?.initSideNavigation()
        val sideNavigationBar = sideNavigationContainer
        sideNavigationBar.doOnLayout {
            // The drawer opens without animation only when the stored state is expanded and the
            // window is not small. For example, expanded on a small window still closes it and
            // reports status 2.
            if (SideNavigationState.isExpanded() && !WindowUtils.isSmallScreen(it.context)) {
                sideNavigationContainer.openDrawer(sideNavigationContainer.drawerView, false)
                updateSideNavigationStatus(1)
            } else {
                sideNavigationContainer.closeDrawer(sideNavigationContainer.drawerView, false)
                updateSideNavigationStatus(2)
            }
        }
        sideNavigationBar.setParentChildHierarchy(false)
        sideNavigationBar.setHandlerEditModeMask(false)
        // From here on, drawer events reach the onDrawer* overrides of this class.
        sideNavigationBar.addDrawerListener(this)
        initSideNavigationIcon(view)
        // Posted, so it runs after the layout that positions the drawer.
        adapterFragmentsToolbar()
        // Cleared again in onDestroy.
        baseVMActivity?.sideNavigationBar = sideNavigationContainer
        mCoverAnimaView = view.findViewById(R.id.cover_anima_view)
        // Consumes clicks while the cover is showing.
        mCoverAnimaView?.setOnClickListener { }
        mCoverAnimaViewLeft = view.findViewById(R.id.cover_icon_left)
        mCoverAnimaViewLine = view.findViewById(R.id.cover_separator_line)
        // The cover views start in whatever state the layout gives them. The cover animations set
        // their visibility and translations before running.
        mCoverAnimaViewRight = view.findViewById(R.id.cover_icon_right)
    }

    /**
     * The removed path goes to the detail page through RouterUtil.
     */
    override fun onItemRemoved(path: String) {
        mSecondFragment?.let {
            RouterUtil.updatePath(path, it)
        }
    }

    /**
     * Chooses the panes once the view exists. After a restore the fragments are found by tag, and
     * the large-screen layout with window type other than 1 rebuilds both panes. On a fresh start
     * the parent is found or created by CategoryFragmentFactory, and its class decides between two
     * panes and the main category page alone.
     */
    fun bindFragments() {
        if (savedBundle != null) {
            val windowType = WindowUtils.getCurrentWindowType(activity)
            FileManagerLog.d(
                TAG,
                "currentWindowType $windowType screenChangeState ${UIConfigMonitor.getScreenStateValue()}"
            )
            if (!UIConfigMonitor.isSmallScreen() && windowType != 1) {
                val fragment = childFragmentManager.findFragmentByTag("main_category_fragment")
                // A restored parent list means two panes. It re-selects the saved category in the
                // parent's arguments.
                if (fragment is MainParentFragment) {
                    fragment.arguments?.putInt("select_category_type", categoryType)
                    mMainFragment = fragment
                    updateContainerVisibility(true, true)
                    activity?.let { currentActivity ->
                        if (categoryType == 2051) {
                            FileManagerLog.d(TAG, "bindFragments second is CATEGORY_MAIN")
                            categoryType = 1003
                            selectParentCategory(1003)
                            setCurrentChildFragment(1003, null)
                        } else {
                            mSecondFragment = childFragmentManager.findFragmentByTag(fragmentTag)
                            // When the tagged page is missing, a new one is created and given its
                            // arguments. This branch commits no transaction.
                            if (mSecondFragment == null) {
                                mSecondFragment = RouterUtil.getFragment(currentActivity, categoryType)
                                initChildFragmentBundle()
                            }
                        }
                    }
                } else if (fragment is MainCategoryFragment) {
                    categoryType = 2051
                    mSecondFragment = fragment
                    updateContainerVisibility(false, true)
                } else if (fragment == null) {
                    setCurrentChildFragment(1003, null)
                    ensureParentFragment()
                }
            } else {
                // Small screen or window type 1: only the detail pane shows, found by tag or newly
                // created.
                if (categoryType == 2051) {
                    mSecondFragment = childFragmentManager.findFragmentByTag(fragmentTag)
                        ?: CategoryFragmentFactory.createCategoryFragment()
                } else {
                    activity?.let {
                        mSecondFragment = childFragmentManager.findFragmentByTag(fragmentTag)
                            ?: RouterUtil.getFragment(it, categoryType)
                    }
                }
                updateContainerVisibility(false, true)
            }
            (baseVMActivity as? MainActivity)?.refreshIndicator()
        } else {
            // The !! throws if the factory returns null when nothing is found by tag.
            val fragment = (childFragmentManager.findFragmentByTag("main_category_fragment")
                ?: CategoryFragmentFactory.createCategoryFragment())!!
            if (fragment is MainParentFragment) {
                fragment.arguments?.putInt("select_category_type", categoryType)
                mMainFragment = fragment
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_view_master, fragment, "main_category_fragment").commit()
                updateContainerVisibility(true, true)
                activity?.let { currentActivity ->
                    val secondFragment = childFragmentManager.findFragmentByTag(fragmentTag)
                        ?: RouterUtil.getFragment(currentActivity, categoryType)
                    mSecondFragment = secondFragment
                    // The detail page is committed only when RouterUtil produced one.
                    if (secondFragment != null) {
                        initChildFragmentBundle()
                        childFragmentManager.beginTransaction()
                            .replace(R.id.fragment_container_view_detail, mSecondFragment!!, fragmentTag).commit()
                    }
                }
            } else if (fragment is MainCategoryFragment) {
                categoryType = 2051
                mSecondFragment = fragment
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_view_detail, mSecondFragment!!, fragmentTag).commit()
                updateContainerVisibility(false, true)
            }
        }
        FileManagerLog.d(TAG, "bindFragments main:$mMainFragment second:$mSecondFragment")
    }

    /**
     * Returns 0 only for type 10 or 12 while a zoom window is active, and the detail width
     * otherwise. For example, type 10 with zoom gives 0, type 10 without zoom gives the width, and
     * type 5 with zoom gives the width.
     */
    fun getNavigationWidth(context: Context, type: Int): Int {
        if (type != 10 && type != 12 || !UIConfigMonitor.isZoomWindowActive()) {
            return getDetailContainerWidth()
        }
        return 0
    }

    /**
     * Guards against a dialog already showing, a missing activity and the fileLabelHandler limit,
     * then records the event and shows the create-label dialog.
     */
    fun showAddLabelDialog() {
        val activity = baseVMActivity ?: return
        if (mAddLabelDialog?.isShowing() == true) {
            FileManagerLog.d(TAG, "showAddLabelDialog -> dialog is showing,return")
            return
        }
        if (fileLabelHandler.invoke()) {
            Toast.makeText(activity, getString(CommonR.string.exceed_label_counts), Toast.LENGTH_SHORT).show()
            return
        }
        StatisticsUtils.statisticsCommonEvent(MyApplication.appContext, "crate_new_label")
        val bean = LabelDialogBean(1, object : BaseFileNameDialog.OnDialogButtonClickListener {
            override fun onClick(dialog: AlertDialog, buttonId: Int, inputValue: String?) {
                when (buttonId) {
                    DialogInterface.BUTTON_NEGATIVE -> {
                        // Resetting the state to false keeps LiveData from delivering true again
                        // when the observer becomes active after a pause, which would reopen the
                        // dialog.
                        setShowCreateLabelDialog(false)
                    }

                    DialogInterface.BUTTON_POSITIVE -> {
                        setShowCreateLabelDialog(false)
                        if (inputValue != null) {
                            // A null input skips the create action, but the dialog is still
                            // dismissed.
                            createLabelAction.invoke(inputValue)
                        }
                        mAddLabelDialog?.dismiss()
                        StatisticsUtils.statisticsCommonEvent(
                            MyApplication.appContext,
                            "crate_new_label_click_positive_button"
                        )
                    }

                    else -> {
                        mAddLabelDialog?.dismiss()
                    }
                }
            }
        })
        // Stored before show() so isAddLabelDialogShowing and the guard above see it.
        val dialog = LabelNameDialog(activity, lifecycleScope, bean)
        mAddLabelDialog = dialog
        dialog.show()
    }

    /**
     * Moves the detail wrapper's start edge to the offset, then shifts the current page's toolbar
     * by the same amounts.
     */
    fun updateDetailMarginStart(offset: Int, drawerWidth: Int) {
        val params = detailContainer?.layoutParams as? ViewGroup.MarginLayoutParams
        params?.marginStart = offset
        if (params != null) {
            detailContainer?.layoutParams = params
        }
        adaptToolbar(offset, drawerWidth)
    }

    fun onEditLabelClick() {
        if (isDisplayed) {
            (mMainFragment as? MainParentFragment)?.onEditLabelClick()
        } else {
            (mSecondFragment as? MainCategoryFragment)?.onEditLabelClick()
        }
    }

    /**
     * Bottom delete dialog for one label. The neutral button runs labelListener with the id and
     * plays the delete sound and vibration. Cancel and the negative button post null so no dialog
     * is requested again.
     */
    fun showDeleteLabelDialog(labelId: Long) {
        FileManagerLog.d(TAG, "showDeleteLabelDialog -> delete labelId $labelId ")
        val activity = baseVMActivity ?: return
        if (mDeleteLabelDialog?.isShowing == true) {
            FileManagerLog.d(TAG, "showDeleteLabelDialog -> dialog is showing,return")
            return
        }
        val title = ResourceUtils.getString2(CommonR.string.delete_one_label_title)
        val deleteText = ResourceUtils.getString2(CommonR.string.menu_file_list_delete)
        mDeleteLabelDialog = AlertDialogBuilder(activity, CommonR.style.COUIAlertDialog_Bottom).setWindowGravity(80).setTitle(title)
            .setMessage(CommonR.string.delete_label_tips)
            .setNeutralButton(deleteText) { _, _ ->
                StatisticsUtils.statisticsMapEvent(
                    MyApplication.appContext,
                    "label_file_select_operation",
                    hashMapOf("label_operation" to "5")
                )
                labelListener.invoke(labelId)
                DeleteSoundUtil.onSoundRequested()
                VibratorUtil.vibrateIfEnabled()
            }
            .setNegativeButton(CommonR.string.alert_dialog_no) { _, _ ->
                setShowDeleteLabelDialog(null)
            }
            .setOnCancelListener {
                setShowDeleteLabelDialog(null)
            }.show()
    }

    /**
     * Empty when there is no page or no FileBrowserLauncher factory.
     */
    fun getCurrentPath(): String {
        val secondFragment = mSecondFragment ?: return ""
        val fileBrowserApi = Injector.injectFactory<FileBrowserLauncher>()
        return fileBrowserApi?.getCurrentPath(secondFragment) ?: ""
    }

    /**
     * Start margin for the detail pane from the drawer's inner edge. For example, in LTR with the
     * drawer's right edge at 360 the margin is 360. In RTL, a 2400 px bar with the drawer's left
     * at 2040 also gives 360.
     */
    fun updateDetailContainerByDrawer(view: View) {
        if (view.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            updateDetailMarginStart(
                sideNavigationContainer.width - view.left,
                sideNavigationContainer.drawerViewWidth
            )
        } else {
            updateDetailMarginStart(view.right, sideNavigationContainer.drawerViewWidth)
        }
    }

    /**
     * Drops on the tagged parent list notify the detail page and go to the parent, returning null
     * when the event is null. Other drops reset the parent's drag scroll and go to the detail
     * page. Null when there is none.
     */
    fun handleDragDrop(view: View?, event: DragEvent?): Boolean? {
        if (view?.tag == "SideNavigationView") {
            mSecondFragment?.let {
                RouterUtil.onDragToSideNavigation(it)
            }
            return event?.let { (mMainFragment as? MainParentFragment)?.onDragEvent(it) }
        }
        (mMainFragment as? MainParentFragment)?.resetDragScroll()
        var result: Boolean? = null
        val secondFragment = mSecondFragment
        if (secondFragment is MainCategoryFragment) {
            result = secondFragment.handleDragEvent(event)
        } else if (secondFragment != null) {
            result = RouterUtil.onDragEvent(secondFragment, event)
        }
        return result
    }

    /**
     * Over 300 ms the cover fades in while the whole side bar fades out, together, hiding the
     * layout switch.
     */
    fun createCoverShowAnim(): AnimatorSet {
        val coverAnimator = ObjectAnimator.ofFloat(mCoverAnimaView, "alpha", 0f, 1f)
        val sideNavigationAnimator = ObjectAnimator.ofFloat(sideNavigationContainer, "alpha", 1f, 0f)
        val set = AnimatorSet()
        set.interpolator = enterAnimatorVH
        set.duration = 300L
        set.playTogether(coverAnimator, sideNavigationAnimator)
        return set
    }

    fun onAddLabelClick() {
        if (isDisplayed) {
            (mMainFragment as? MainParentFragment)?.onAddLabelClick()
        } else {
            (mSecondFragment as? MainCategoryFragment)?.onAddLabelClick()
        }
    }

    fun refreshNavigation() {
        mSecondFragment?.let {
            RouterUtil.refreshFragment(it)
        }
    }

    /**
     * The reverse of the show set: the cover fades out and the side bar back in over 300 ms.
     */
    fun createCoverHideAnim(): AnimatorSet {
        val coverAnimator = ObjectAnimator.ofFloat(mCoverAnimaView, "alpha", 1f, 0f)
        val sideNavigationAnimator = ObjectAnimator.ofFloat(sideNavigationContainer, "alpha", 0f, 1f)
        val set = AnimatorSet()
        set.interpolator = enterAnimatorVH
        set.duration = 300L
        set.playTogether(coverAnimator, sideNavigationAnimator)
        return set
    }

    /**
     * With a preview fully showing, the collapse runs under the cover animation, started only if
     * none is running. Otherwise, if the detail page did not take the click, the drawer closes
     * here with animation. If it did, only the stored state and the parent's toolbar change, and
     * the animating flag waits for a drawer callback.
     */
    fun handleSideNavigationCollapseAnim() {
        if (isPreviewFullyShowing()) {
            if (!isCoverAnimRunning) {
                showCollapseCoverAnim()
            }
            return
        }
        if (!handleSideNavigationClick(false)) {
            sideNavigationContainer.close()
            SideNavigationState.setExpanded(false)
            (mMainFragment as? MainParentFragment)?.setToolbarVisibility(View.INVISIBLE)
        } else if (!isSideNavigationAnimating) {
            isSideNavigationAnimating = true
            SideNavigationState.setExpanded(false)
            (mMainFragment as? MainParentFragment)?.setToolbarVisibility(View.INVISIBLE)
        }
    }

    /**
     * Each cover part slides from its current translationX to the target over 350 ms, all three
     * together.
     */
    fun createCoverTranslateAnim(lineX: Float, leftX: Float, rightX: Float): AnimatorSet {
        val lineAnimator = mCoverAnimaViewLine?.let {
            ObjectAnimator.ofFloat(it, "translationX", it.translationX, lineX).apply {
                interpolator = commonStandardVH
            }
        }
        val leftAnimator = mCoverAnimaViewLeft?.let {
            ObjectAnimator.ofFloat(it, "translationX", it.translationX, leftX).apply {
                interpolator = commonStandardVH
            }
        }
        val rightAnimator = mCoverAnimaViewRight?.let {
            ObjectAnimator.ofFloat(it, "translationX", it.translationX, rightX).apply {
                interpolator = commonStandardVH
            }
        }
        val set = AnimatorSet()
        set.duration = 350L
        set.interpolator = commonStandardVH
        set.playTogether(lineAnimator, leftAnimator, rightAnimator)
        return set
    }

    /**
     * Same shape as the collapse handler, but the preview check is only isPreviewEnabled. In the
     * cover case the parent's toolbar is shown right away, not after the animation.
     */
    fun handleSideNavigationExpandAnim() {
        if (isPreviewShowing()) {
            if (!isCoverAnimRunning) {
                showExpandCoverAnim()
                FileManagerLog.d(TAG, "handleSideNavigationExpandAnim ClosePreview setToolbarVisibility")
                (mMainFragment as? MainParentFragment)?.setToolbarVisibility(View.VISIBLE)
            }
            return
        }
        if (!handleSideNavigationClick(true)) {
            sideNavigationContainer.open()
            SideNavigationState.setExpanded(true)
            (mMainFragment as? MainParentFragment)?.setToolbarVisibility(View.VISIBLE)
        } else if (!isSideNavigationAnimating) {
            isSideNavigationAnimating = true
            SideNavigationState.setExpanded(true)
            (mMainFragment as? MainParentFragment)?.setToolbarVisibility(View.VISIBLE)
        }
    }

    /**
     * The remove action runs the consumer inside the category view model's task launcher. Without
     * a view model it does not run, but the sound and vibration still play.
     */
    fun showDeleteShortcutFolderDialog(dbId: Long, consumer: Consumer<Long>) {
        FileManagerLog.d(TAG, "showDeleteShortcutFolderDialog -> delete dbID $dbId ")
        val activity = baseVMActivity ?: return
        if (mDeleteShortcutDialog?.isShowing == true) {
            FileManagerLog.d(TAG, "showDeleteShortcutFolderDialog -> dialog is showing,return")
            return
        }
        val title = ResourceUtils.getString2(CommonR.string.remove_one_shortcut_folder_title)
        val removeText = ResourceUtils.getString2(CommonR.string.remove_one_shortcut_sure)
        mDeleteShortcutDialog = AlertDialogBuilder(activity, CommonR.style.COUIAlertDialog_Bottom).setWindowGravity(80).setTitle(title)
            .setMessage(CommonR.string.remove_one_shortcut_folder_title_tips)
            .setNeutralButton(removeText) { _, _ ->
                categoryViewModel?.launchTask {
                    consumer.accept(dbId)
                }
                DeleteSoundUtil.onSoundRequested()
                VibratorUtil.vibrateIfEnabled()
            }
            .setNegativeButton(CommonR.string.alert_dialog_no, null).show()
    }

    /**
     * Restores the type, the previous type, the stack and the remote device id before
     * super.onCreate, so the fields hold them when it runs. A non-null savedBundle later tells
     * bindFragments to look up fragments instead of creating them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        savedInstanceState?.let { bundle ->
            categoryType = bundle.getInt("key_category_type", 1003)
            preCategoryType = bundle.getInt("key_previous_category_type", -1)
            val size = bundle.getInt("key_list_category_type_size", 0)
            if (size > 0) {
                for (i in 0 until size) {
                    val type = bundle.getInt("key_list_category_type$i", -1)
                    // Entries that read back as -1 or 0 are skipped.
                    if (type > 0) {
                        backStackCategoryType.add(type)
                    }
                }
            }
            // The default "" applies when the saved id was null or missing.
            currentSelectedRemoteDeviceId = bundle.getString("key_current_selected_remote_device_id", "")
            savedBundle = bundle
        }
        super.onCreate(savedInstanceState)
        baseVMActivity?.let {
            // ViewModelProvider with the activity gives the activity-scoped instance. Without
            // baseVMActivity the dialog state calls do nothing.
            categoryViewModel = ViewModelProvider(it).get(CategoryListViewModel::class.java)
        }
    }

    /**
     * The detail page adds its items first, then the parent's.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        mSecondFragment?.let {
            if (it is BaseMainFragment) {
                it.onCreateOptionsMenu(menu, inflater)
            } else {
                RouterUtil.createOptionsMenu(it, menu, inflater, categoryType)
            }
        }
        mMainFragment?.onCreateOptionsMenu(menu, inflater)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Drops pending handler work (the delayed ISelroNor binding) and the page reference, and
     * resets the outside callbacks so they are no longer held.
     */
    override fun onDestroy() {
        backStackCategoryType.clear()
        handler?.removeCallbacksAndMessages(null)
        mSecondFragment = null
        baseVMActivity?.sideNavigationBar = null
        createLabelAction = {}
        labelListener = {}
        fileLabelHandler = { false }
        super.onDestroy()
    }

    /**
     * Ends the toggle guard and settles the detail pane on the closed drawer edge with status 2.
     */
    override fun onDrawerClosed(drawerView: View) {
        FileManagerLog.d(TAG, "onDrawerClosed")
        isSideNavigationAnimating = false
        updateDetailContainerByDrawer(sideNavigationContainer.drawerView)
        updateSideNavigationStatus(2)
    }

    /**
     * Ends the toggle guard and settles the detail pane on the open drawer edge with status 1.
     */
    override fun onDrawerOpened(drawerView: View) {
        FileManagerLog.d(TAG, "onDrawerOpened")
        isSideNavigationAnimating = false
        updateDetailContainerByDrawer(sideNavigationContainer.drawerView)
        updateSideNavigationStatus(1)
    }

    override fun onDrawerStateChanged(newState: Int) {
        FileManagerLog.d(TAG, "onDrawerStateChanged newState $newState")
    }

    /**
     * Only the detail page handles menu items. Without one the result is false.
     */
    override fun onMenuItemSelected(item: MenuItem): Boolean {
        mSecondFragment?.let {
            if (it is BaseMainFragment) {
                return it.onMenuItemSelected(item)
            }
            return RouterUtil.onMenuItemSelected(it, item, categoryType)
        }
        return false
    }

    /**
     * Same routing as onMenuItemSelected, for the bottom navigation items.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        mSecondFragment?.let {
            if (it is BaseMainFragment) {
                return it.onNavigationItemSelected(item)
            }
            return RouterUtil.onNavigationItemSelected(it, item, categoryType)
        }
        return false
    }

    /**
     * One-shot request: the preference flag is cleared before the create-label dialog is posted,
     * so it shows once.
     */
    override fun onResume() {
        super.onResume()
        val showRenameLabelDialog =
            PreferenceUtils.getBoolean(key = "from_label_card_show_rename_label_dialog")
        FileManagerLog.d(TAG, "onResume showRenameLabelDialog = $showRenameLabelDialog")
        if (showRenameLabelDialog) {
            PreferenceUtils.putValue(key = "from_label_card_show_rename_label_dialog", value = false)
            setShowCreateLabelDialog(true)
        }
    }

    /**
     * Reloads both panes. The parent list uses its own parent entry point, and a detail page
     * outside the known classes reloads only with storage permission.
     */
    override fun onResumeLoadData() {
        if ((activity as? MainActivity) != null) {
            isFromExternal = (activity as MainActivity).isFromExternal()
        }
        FileManagerLog.d(TAG, "onResumeLoadData")
        val mainFragment = mMainFragment
        if (mainFragment != null && mainFragment is BaseMainFragment) {
            FileManagerLog.d(TAG, "parent onResumeLoadData")
            if (mMainFragment is MainParentFragment) {
                (mainFragment as? MainParentFragment)?.onResumeLoadDataFromParent()
            } else {
                mainFragment.onResumeLoadData()
            }
        }
        mSecondFragment?.let {
            if (it is MainCategoryFragment) {
                FileManagerLog.d(TAG, "mainCategory $it onResumeLoadData")
                it.refreshContent2()
            } else if (it is BaseMainFragment) {
                FileManagerLog.d(TAG, "main $it onResumeLoadData")
                it.onResumeLoadData()
            } else {
                FileManagerLog.d(TAG, "child $it onResumeLoadData")
                if (PermissionUtils.hasStoragePermission(MyApplication.getContext())) {
                    RouterUtil.resumeLoadData(it, categoryType)
                }
            }
        }
        // The flag is set when the binding is scheduled, so later resumes do not schedule it
        // again. The binding runs 500 ms later on the parent fragment if present.
        if (PermissionUtils.hasStoragePermission(MyApplication.getContext()) && !mLoadAllFileDone) {
            FileManagerLog.d(TAG, "LoadAllFile")
            val selroNor = Injector.injectFactory<ISelroNor>()
            handler?.postDelayed({
                selroNor?.bindLifecycle(parentFragment ?: this)
            }, 500L)
            mLoadAllFileDone = true
        }
    }

    /**
     * Mirrors onCreate's keys. The size key is written only for a non-empty stack, and onCreate
     * then reads 0.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("key_category_type", categoryType)
        outState.putInt("key_previous_category_type", preCategoryType)
        outState.putBoolean("drawer_state_key", true)
        if (backStackCategoryType.isNotEmpty()) {
            outState.putInt("key_list_category_type_size", backStackCategoryType.size)
            val size = backStackCategoryType.size
            for (i in 0 until size) {
                outState.putInt("key_list_category_type$i", backStackCategoryType[i])
            }
        }
        outState.putString("key_current_selected_remote_device_id", currentSelectedRemoteDeviceId)
        super.onSaveInstanceState(outState)
    }

    /**
     * A fold change lets CategoryFragmentFactory switch the layout, keeping the mask and dialog
     * state. Type 1003 re-margins the detail pane after layout. The event is then passed to the
     * parent, the detail page and each hidden page named in the stack.
     */
    override fun onUIConfigChanged(configList: Collection<ConfigEvent>) {
        super.onUIConfigChanged(configList)
        FileManagerLog.d(TAG, "onUIConfigChanged mainFragment $mMainFragment")
        for (config in configList) {
            if (config is ScreenFoldConfig) {
                CategoryFragmentFactory.onScreenFoldChanged(
                    this, categoryType, interceptMaskTouch, isAddLabelDialogShowing()
                )
            }
        }
        if (categoryType == 1003) {
            sideNavigationContainer.post {
                updateDetailContainerByDrawer(sideNavigationContainer.drawerView)
            }
        }
        val mainFragment = mMainFragment
        if (mainFragment != null && mainFragment is MainParentFragment) {
            mainFragment.onUIConfigChanged(configList)
        }
        val secondFragment = mSecondFragment
        if (secondFragment != null && secondFragment is BaseVMFragment<*>) {
            secondFragment.onUIConfigChanged(configList)
        }
        val size = backStackCategoryType.size
        for (i in 0 until size) {
            // Hidden pages are found by their type's tag, so they also get the change before they
            // show again.
            val fragment = childFragmentManager.findFragmentByTag(getChildTagFor(backStackCategoryType[i]))
            if (fragment is BaseVMFragment<*>) {
                fragment.onUIConfigChanged(configList)
            }
        }
        // Posted, so the toolbars and label selection follow the new layout.
        rootView?.post {
            adaptFragmentsToolbar(isDisplayed)
            updateSelectedLabel()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read here, and bindFragments runs once the view hierarchy exists.
        mNeedUpdateDrawerState = savedInstanceState?.getBoolean("drawer_state_key", false) ?: false
        bindFragments()
    }

    /**
     * Shows mSecondFragment in the detail container after rebuilding its arguments.
     * commitAllowingStateLoss lets the switch happen after state is saved, in which case it is not
     * part of the saved state.
     */
    fun displayChildFragment(bundle: Bundle?, oldFragment: Fragment?, replace: Boolean) {
        FileManagerLog.d(TAG, "displayChildFragment category:$categoryType prev:$preCategoryType replace $replace")
        mSecondFragment?.let { secondFragment ->
            updateChildFragmentBundle(bundle)
            val transaction = childFragmentManager.beginTransaction()
            if (replace) {
                // Replace removes the old page and adds no back-stack entry.
                transaction.replace(R.id.fragment_container_view_detail, secondFragment, fragmentTag).commitAllowingStateLoss()
            } else {
                transaction.setCustomAnimations(
                    CommonR.anim.coui_open_slide_enter, CommonR.anim.coui_open_slide_exit,
                    CommonR.anim.coui_close_slide_enter, CommonR.anim.coui_close_slide_exit
                )
                // The page before is hidden, not removed, so it keeps its state under the added
                // fragment (refreshDataWithMount still reaches the main category page by tag).
                if (oldFragment != null && oldFragment !== secondFragment && oldFragment.isAdded) {
                    FileManagerLog.d(TAG, "displayChildFragment hide $oldFragment")
                    transaction.hide(oldFragment)
                }
                // The back-stack entry is named after the type, for example "f1007".
                transaction.add(R.id.fragment_container_view_detail, secondFragment, fragmentTag)
                    .addToBackStack("f$categoryType").commitAllowingStateLoss()
            }
            // Refreshes the predictive-back checker after the new page is committed.
            updateBackStackState()
        }
        (baseVMActivity as? MainActivity)?.refreshIndicator()
    }

    /**
     * On the small screen any page other than the main category page counts as having somewhere to
     * go back to. On large screens only a non-empty type stack does.
     */
    fun hasNextFragment(): Boolean {
        val isSmallScreen = UIConfigMonitor.isSmallScreen()
        val secondFragment = mSecondFragment
        val size = backStackCategoryType.size
        FileManagerLog.w(TAG, "hasNextFragment \u5c0f\u5c4f\uff1a$isSmallScreen second:$secondFragment size:$size")
        if (isSmallScreen) {
            return secondFragment !is MainCategoryFragment
        }
        return size > 0
    }

    /**
     * Back goes first to the main category page or the parent list, then to the detail page
     * through RouterUtil. Otherwise a page other than the main category returns to it through
     * switchToMainCategory, which only succeeds on the small screen.
     */
    override fun pressBack(): Boolean {
        FileManagerLog.d(TAG, "pressBack 1 secondFragment $mSecondFragment categoryType $categoryType")
        if (mSecondFragment is MainCategoryFragment) {
            if ((mSecondFragment as MainCategoryFragment).pressBack()) {
                return true
            }
        } else {
            val parentFragment = mMainFragment as? MainParentFragment
            if (parentFragment != null && parentFragment.pressBack()) {
                return true
            }
        }
        FileManagerLog.d(TAG, "pressBack 2 secondFragment $mSecondFragment categoryType $categoryType")
        mSecondFragment?.let {
            if (RouterUtil.pressBack(it, categoryType)) {
                return true
            }
        }
        FileManagerLog.d(TAG, "pressBack 3 second:$mSecondFragment categoryType $categoryType")
        if (mSecondFragment !is MainCategoryFragment) {
            FileManagerLog.d(TAG, "pressBack \u56de\u9000\u6808 -> fragment false")
            val result = switchToMainCategory()
            updateBackStackState()
            return result
        }
        return false
    }

    /** Cover animation used when the side navigation expands while a preview is showing. */
    private fun showExpandCoverAnim() {
        // Runs in three steps. The cover fades in and the side bar fades out, then the drawer
        // opens at once behind it and the icons slide, then the cover fades out. The flag clears
        // at the very end.
        isCoverAnimRunning = true
        mCoverAnimaView?.visibility = View.VISIBLE
        val screenWidth = baseVMActivity?.let { ViewUtils.getScreenSize(it).x.toFloat() } ?: 0f
        val hideAnim = createCoverHideAnim()
        hideAnim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                mCoverAnimaView?.visibility = View.GONE
                isCoverAnimRunning = false
            }

            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                // The side bar is set fully transparent as the fade-out of the cover starts, so it
                // fades in from 0.
                sideNavigationContainer.alpha = 0f
            }
        })
        val iconWidth = mCoverAnimaViewLeft?.width?.toFloat() ?: 0f
        val drawerWidth = sideNavigationContainer.drawerViewWidth.toFloat()
        // The travel is the drawer width. For example, with screen 2400, drawer 360 and icon 56 in
        // LTR, the line goes from -2400 to -2040, the left icon from -2552 to -2192 and the right
        // icon from -1172 to -992, each moving +360.
        var lineX = screenWidth - drawerWidth
        val leftX: Float
        val rightX: Float
        // RTL uses the same magnitudes with the opposite sign.
        if (ViewCompat.getLayoutDirection(sideNavigationContainer) == View.LAYOUT_DIRECTION_RTL) {
            mCoverAnimaViewLine?.translationX = screenWidth
            mCoverAnimaViewLeft?.translationX = drawerWidth / 2 - iconWidth / 2 + screenWidth
            mCoverAnimaViewRight?.translationX = screenWidth / 2 - iconWidth / 2
            val halfIcon = iconWidth / 2
            leftX = drawerWidth / 2 - halfIcon + lineX
            rightX = lineX / 2 - halfIcon
        } else {
            mCoverAnimaViewLine?.translationX = -screenWidth
            mCoverAnimaViewLeft?.translationX = -(drawerWidth / 2 - iconWidth / 2) - screenWidth
            mCoverAnimaViewRight?.translationX = -(screenWidth / 2 - iconWidth / 2)
            val halfIcon = iconWidth / 2
            leftX = -(drawerWidth / 2 - halfIcon + lineX)
            rightX = -(lineX / 2 - halfIcon)
            lineX = -lineX
        }
        val translateAnim = createCoverTranslateAnim(lineX, leftX, rightX)
        translateAnim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                hideAnim.start()
                translateAnim.removeAllListeners()
            }
        })
        val showAnim = createCoverShowAnim()
        showAnim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The drawer opens without animation while the cover hides it, and the stored
                // state follows.
                handleSideNavigationClick(true)
                sideNavigationContainer.openDrawer(sideNavigationContainer.drawerView, false)
                SideNavigationState.setExpanded(true)
                translateAnim.start()
                showAnim.removeAllListeners()
            }
        })
        showAnim.start()
    }

    fun hideNavigationTab(navigationTab: NavigationPanelAnimator?) {
        activity?.let {
            navigationTab?.bindController(navigationController)
            navigationTab?.hideOnDual(it)
        }
    }

    /**
     * The tab is shown over the detail container's current width, 0 before its first layout.
     */
    fun updateNavigation(type: NavigationType, navigationTab: NavigationPanelAnimator?, isShow: Boolean) {
        activity?.let {
            navigationController.showNavigation(type, it)
            navigationTab?.bindController(navigationController)
            val width = detailContainer?.width ?: 0
            if (isShow) {
                navigationTab?.showOnDual(it, width)
            } else {
                navigationTab?.hideOnDual(it)
            }
            updateNavToolChildPaddingBottom(type)
        }
    }

    /** Cover animation used when the side navigation collapses while a preview is showing. */
    private fun showCollapseCoverAnim() {
        // Same three steps as the expand cover, starting from the open positions and sliding by
        // minus the drawer width. For example, in LTR with screen 2400 and drawer 360 the line
        // goes from -2040 to -2400. Icon width comes from a dimension resource here.
        isCoverAnimRunning = true
        mCoverAnimaView?.visibility = View.VISIBLE
        var screenWidth = baseVMActivity?.let { ViewUtils.getScreenSize(it).x.toFloat() } ?: 0f
        val hideAnim = createCoverHideAnim()
        hideAnim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                mCoverAnimaView?.visibility = View.GONE
                hideAnim.removeAllListeners()
                isCoverAnimRunning = false
            }

            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                sideNavigationContainer.alpha = 0f
            }
        })
        // An int, so iconSize / 2 truncates before it mixes with float values.
        val iconSize = MyApplication.appContext.resources
            .getDimensionPixelSize(CommonR.dimen.dimen_56dp)
        val drawerWidth = sideNavigationContainer.drawerViewWidth.toFloat()
        val lineX = screenWidth - drawerWidth
        val leftX: Float
        val rightX: Float
        if (ViewCompat.getLayoutDirection(sideNavigationContainer) == View.LAYOUT_DIRECTION_RTL) {
            mCoverAnimaViewLine?.translationX = lineX
            mCoverAnimaViewLeft?.translationX = drawerWidth / 2 - iconSize / 2 + lineX
            mCoverAnimaViewRight?.translationX = lineX / 2 - iconSize / 2
            val halfIcon = (iconSize / 2).toFloat()
            leftX = drawerWidth / 2 - halfIcon + screenWidth
            rightX = screenWidth / 2 - halfIcon
        } else {
            mCoverAnimaViewLine?.translationX = -lineX
            mCoverAnimaViewLeft?.translationX = -(drawerWidth / 2 - iconSize / 2 + lineX)
            mCoverAnimaViewRight?.translationX = -(lineX / 2 - iconSize / 2)
            val halfIcon = (iconSize / 2).toFloat()
            leftX = -(drawerWidth / 2 - halfIcon) - screenWidth
            rightX = -(screenWidth / 2 - halfIcon)
            screenWidth = -screenWidth
        }
        val translateAnim = createCoverTranslateAnim(screenWidth, leftX, rightX)
        translateAnim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                hideAnim.start()
                translateAnim.removeAllListeners()
            }
        })
        val showAnim = createCoverShowAnim()
        showAnim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The drawer closes without animation behind the cover.
                handleSideNavigationClick(false)
                sideNavigationContainer.closeDrawer(sideNavigationContainer.drawerView, false)
                SideNavigationState.setExpanded(false)
                translateAnim.start()
                showAnim.removeAllListeners()
            }
        })
        showAnim.start()
    }

    fun hideNavigation(type: Int) {
        // Types 33 and 1001 keep their bottom tool, as in updateNavigationViewMargin.
        if (type != 33 && type != 1001) {
            activity?.let {
                navigationController.hideNavigation(it)
            }
        }
    }

    /**
     * Picks the tool layout for the type: 33, 2052/2053, 2054 and the one-million range have their
     * own, and everything else uses the default. It then shows the tab over the detail width.
     */
    fun showNavigationByCategory(navigationTab: NavigationPanelAnimator?) {
        activity?.let {
            when (categoryType) {
                33 -> navigationController.showNavigation(NavigationType.DECOMPRESS_PREVIEW, it)
                2052, 2053 -> navigationController.showNavigation(NavigationType.FILE_DRIVE, it)
                2054 -> navigationController.showNavigation(NavigationType.DFM, it)
                else -> {
                    if (CategoryHelper.isTypeInRangeOneMillion(categoryType)) {
                        navigationController.showNavigation(NavigationType.REMOTE_MAC, it)
                    } else {
                        navigationController.showNavigation(NavigationType.DEFAULT, it)
                    }
                }
            }
            navigationTab?.bindController(navigationController)
            navigationTab?.showOnDual(it, detailContainer?.width ?: 0)
            // The type argument is only logged, so DEFAULT here changes nothing but the padding.
            updateNavToolChildPaddingBottom(NavigationType.DEFAULT)
        }
    }

    /**
     * Called on each slide frame, so the detail pane's start margin follows the drawer edge.
     */
    override fun onDrawerSlide(drawerView: View, slideOffset: Float, offsetX: Int, state: Int) {
        updateDetailContainerByDrawer(drawerView)
    }

    override fun refreshContent() {}

    /**
     * Reloads an existing parent list, or finds or creates one and puts it in the master
     * container. A 2051 type then becomes 1003 with an empty stack, and the parent selects the
     * category.
     */
    fun ensureParentFragment() {
        FileManagerLog.d(TAG, "ensureParentFragment $categoryType")
        val mainFragment = mMainFragment
        if (mainFragment != null) {
            (mainFragment as? MainParentFragment)?.onResumeLoadData()
        } else {
            mMainFragment = childFragmentManager.findFragmentByTag("main_category_fragment")
                ?: MainParentFragment.createWithCategory(categoryType)
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_view_master, mMainFragment!!, "main_category_fragment").commitAllowingStateLoss()
        }
        if (categoryType == 2051) {
            backStackCategoryType.clear()
            categoryType = 1003
        }
        selectParentCategory(categoryType)
    }

    /**
     * The cast throws if the activity is missing or does not implement
     * TransformNextFragmentListener. Code 77 comes back through fromSelectPathResult.
     */
    fun showSelectShortcutFolderDialog() {
        FileManagerLog.d(TAG, "showSelectShortcutFolderDialog")
        (baseVMActivity as TransformNextFragmentListener).transformToNextFragment(77)
    }

    /**
     * The detail page's permission empty view follows this fragment's.
     */
    override fun setPermissionEmptyVisible(visible: Int) {
        super.setPermissionEmptyVisible(visible)
        (mSecondFragment as? BaseVMFragment<*>)?.setPermissionEmptyVisible(visible)
    }

    override fun startObserve() {
        startShowDialogObserve()
    }

    /**
     * Posted so the drawer's mode change is laid out first. Only mode 1 with the drawer open moves
     * the detail pane.
     */
    override fun onDrawerModeChanged(mode: Int) {
        sideNavigationContainer.post {
            if (mode == 1 && sideNavigationContainer.isOpen) {
                updateDetailContainerByDrawer(sideNavigationContainer.drawerView)
            }
        }
    }

    /**
     * Opens a page from the current one. A type that differs and is outside the current group
     * pushes the current type (unless it is 2051 or no page exists), ends selection mode and adds
     * the new page. For example, from 1003 to 1006 the stack becomes [1003] and "f1006" is added.
     * Otherwise the same page is rebound under the new type.
     */
    fun enterNextFragment(type: Int, bundle: Bundle) {
        FileManagerLog.d(TAG, "enterNextFragment nextCategory $type categoryType $categoryType")
        val isSameGroup = CategoryHelper.isSameCategory(type, categoryType)
        val currentType = categoryType
        preCategoryType = currentType
        if (!isSameGroup && type != currentType) {
            if (mSecondFragment != null && currentType != 2051) {
                backStackCategoryType.add(currentType)
            }
            fragmentExitSelectionMode()
            replaceSecondFragment(type, bundle)
        } else {
            // Within a storage group the next page is not treated as opened from a detail view.
            if (CategoryHelper.isStorageCategoryType(currentType)) {
                bundle.putBoolean("fromDetail", false)
            }
            categoryType = type
            bindSecondFragmentData(type, bundle)
        }
        // Posted so the toolbar margins are reset after the new page is laid out.
        rootView?.post {
            resetFragmentPadding(isDisplayed)
        }
    }

    /**
     * The icon toggles the drawer, ignoring quick repeat clicks and small windows. It gets the
     * theme's borderless ripple and is placed below the status bar.
     */
    fun initSideNavigationIcon(view: View) {
        sideNavigationIcon = view.findViewById(R.id.side_navigation_icon)
        sideNavigationIcon?.setOnClickListener {
            if (CommonUtils.isQuickClick(101)) {
                return@setOnClickListener
            }
            val activity = baseVMActivity ?: return@setOnClickListener
            if (WindowUtils.isSmallScreen(activity)) {
                FileManagerLog.d(TAG, "small screen expand onClick return !!")
                return@setOnClickListener
            }
            if (sideNavigationContainer.isOpen) {
                handleSideNavigationCollapseAnim()
            } else {
                handleSideNavigationExpandAnim()
            }
            StatisticsUtils.statisticsMapEvent(
                MyApplication.appContext,
                "pad_slide_expand_click_event",
                mapOf("state" to if (sideNavigationContainer.isOpen) "1" else "0")
            )
        }
        sideNavigationIcon?.let {
            // The icon takes the theme's borderless press ripple.
            val attrs = it.context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackgroundBorderless))
            it.background = attrs.getDrawable(0)
            attrs.recycle()
        }
        val activity = baseVMActivity ?: return
        // The top margin equals the status bar height, so the icon sits just below it.
        val topMargin = com.coui.appcompat.panel.COUIPanelMultiWindowUtils.getStatusBarHeight(activity)
        val params = sideNavigationIcon?.layoutParams as? ViewGroup.MarginLayoutParams
        if (params != null) {
            params.topMargin = topMargin
            params.marginStart = resources
                .getDimensionPixelOffset(R.dimen.oplus_doc_sidebar_icon_expanded_margin_start_medium)
            sideNavigationIcon?.layoutParams = params
        }
    }

    /**
     * Opens the create dialog on true and the delete dialog on a non-null id. The !! throws if
     * null is ever posted to the create state.
     */
    fun startShowDialogObserve() {
        FileManagerLog.e(TAG, "startShowDialogObserve")
        categoryViewModel?.showCreateLabelDialogState?.observe(this) { show ->
            FileManagerLog.d(TAG, "showCreateLabelDialogState show create Dialog $show")
            if (show!!) {
                showAddLabelDialog()
            }
        }
        categoryViewModel?.showDeleteLabelDialogState?.observe(this) { labelId ->
            FileManagerLog.d(TAG, "showDeleteLabelDialogState show delete Dialog -> showDialog labelId  $labelId")
            if (labelId != null) {
                showDeleteLabelDialog(labelId)
            }
        }
    }

    fun switchRecentPage() {
        if (isDisplayed) {
            FileManagerLog.d(TAG, "switchRecentPage categoryType=$categoryType")
            (mMainFragment as? MainParentFragment)?.showRecentPage()
        }
    }

    fun refreshParentCategory() {
        rootView?.post {
            (mMainFragment as? MainParentFragment)?.refreshCategory()
        }
    }

    fun updateActivityNavigation() {
        (baseVMActivity as? MainActivity)?.updateNavigationVisibility()
    }

    /**
     * Each call hands the same checker instance to PredictiveBackUtils. Its hasNext answer comes
     * from hasNextFragment at check time.
     */
    fun updateBackStackState() {
        if (mSecondBackController == null) {
            mSecondBackController = object : FragmentBackHandler(this) {
                override fun hasNext(fragment: Fragment): Boolean {
                    return hasNextFragment()
                }
            }
        }
        mSecondBackController?.let {
            PredictiveBackUtils.addBackChecker(it)
        }
    }

    fun exitEditMode() {
        if (isDisplayed) {
            (mMainFragment as? MainParentFragment)?.completeEditState()
        } else {
            (mSecondFragment as? MainCategoryFragment)?.exitEditMode()
        }
    }

    /**
     * False when no dialog was ever created.
     */
    fun isAddLabelDialogShowing(): Boolean {
        return mAddLabelDialog?.isShowing() == true
    }

    /**
     * APK category (type 16): the media URI, the APK selection from MediaStoreCompat, the title
     * and the type.
     */
    private fun putApkArgs(tempBundle: Bundle) {
        tempBundle.putString("URI", UriHelper.getMediaUri(16).toString())
        tempBundle.putString("SQL", MediaStoreCompat.getApkSelection())
        tempBundle.putInt("TITLE_RES_ID", CommonR.string.string_apk)
        tempBundle.putInt("CATEGORY_TYPE", 16)
    }

    fun exitMainCategoryEditMode() {
        (mSecondFragment as? MainCategoryFragment)?.exitEditMode()
    }

    /**
     * True for the main category page alone, or for both panes while the bottom tool is hidden.
     */
    fun canShowBottomTab(): Boolean {
        if (!isDisplayed && categoryType == 2051) {
            return true
        }
        return isDisplayed && !navigationController.isNavigationShowing()
    }

    /**
     * Type 4 gets the videos title, and type 2, the only other caller, the audio title. Both store
     * the type's media URI with filtering on.
     */
    private fun putVideoArgs(tempBundle: Bundle) {
        if (categoryType == 4) {
            tempBundle.putInt("TITLE_RES_ID", CommonR.string.string_videos)
        } else {
            tempBundle.putInt("TITLE_RES_ID", CommonR.string.string_audio)
        }
        tempBundle.putInt("CATEGORY_TYPE", categoryType)
        tempBundle.putString("URI", UriHelper.getMediaUri(categoryType).toString())
        tempBundle.putBoolean("IS_NEED_FILTER", true)
        if (mMainFragment is MainParentFragment) {
            tempBundle.putLong(
                "p_category_count",
                (mMainFragment as MainParentFragment).getItemCount(categoryType)
            )
        }
    }

    /** Fold to the small screen while the mask or the add-label dialog is up: the main category page takes over, loading its labels when the mask was up. */
    fun onPopupMenuShown(isSwitch: Boolean) {
        // Cleared first so the mask stops swallowing touches once the layout switches.
        interceptMaskTouch = false
        switchToMainCategory(isSwitch)
    }

    /** The recent page alone on the small screen: it shows the permission empty view while the files permission is missing. */
    fun onRegisterSharePermissionEvent() {
        if (!PermissionUtils.hasAllFilesPermission()) {
            setPermissionEmptyVisible(View.VISIBLE)
        }
    }

    /** The small screen's pages get back the bottom padding of the navigation bar. */
    fun restoreFragmentToolbarBottom() {
        updateFragmentPaddingBottom(false, true)
    }

    /** Before the two-pane layout shows: the small screen's navigation tool is hidden. */
    fun hideParentChildFragment() {
        hideNavigation(categoryType)
    }

    /** A shortcut-folder page open on the small screen goes back to the recent page in the two-pane layout. */
    fun exitFromShortcutsToSetting() {
        // Only pages in the four-million range move, and setCurrentChildFragment also clears the
        // stack.
        if (CategoryHelper.isTypeInRangeFourMillion(categoryType)) {
            setCurrentChildFragment(1003, null)
        }
    }

    /** The mask was up on the small screen: the two-pane layout opens with its side navigation expanded. */
    fun openFromNormalSmallScreen() {
        handleSideNavigationExpandAnim()
    }

    fun exitParentEditMode() {
        (mMainFragment as? MainParentFragment)?.completeEditState()
    }

    /**
     * Checks only isPreviewEnabled. isPreviewFullyShowing adds width, selection and animation
     * checks.
     */
    fun isPreviewShowing(): Boolean {
        val fragment = mSecondFragment as? PreviewCombineFragment
        if (fragment != null) {
            return fragment.isPreviewEnabled()
        }
        return false
    }

    /**
     * Without a bundle the page opens at the external storage root with both flags false. With a
     * bundle CurrentDir falls back to "" when missing. The detail page is pointed at the same
     * path.
     */
    private fun putShortcutArgs(tempBundle: Bundle, bundle: Bundle?) {
        val path: String
        if (bundle == null) {
            path = Environment.getExternalStorageDirectory().absolutePath
            tempBundle.putString("CurrentDir", path)
            tempBundle.putBoolean("fromDetail", false)
            tempBundle.putBoolean("fromShortcutFolder", false)
        } else {
            path = bundle.getString("CurrentDir", "")
            tempBundle.putString("CurrentDir", path)
            tempBundle.putBoolean("fromDetail", bundle.getBoolean("fromDetail"))
            tempBundle.putBoolean("fromShortcutFolder", bundle.getBoolean("fromShortcutFolder"))
        }
        mSecondFragment?.let {
            RouterUtil.setCurrentFilePath(it, 1006, path)
        }
    }
}
