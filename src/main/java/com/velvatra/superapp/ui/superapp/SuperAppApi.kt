package com.velvatra.superapp.ui.superapp

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.Fragment
import app.activity.ActivityCallbacks
import category.CategoryProvider
import category.MainCategoryItem
import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.filepreview.PreviewCombineFragment
import com.velvatra.common.filepreview.PreviewCreator
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.superappsource.helper.CategoryResources
import com.velvatra.superappsource.helper.OworkConditions
import com.velvatra.superappsource.helper.SuperAppHelper

object SuperAppApi : CategoryProvider {


    class ParentFragmentFactory : PreviewCreator {
        // 为 PreviewCombineFragment 创建 SuperAppParentFragment 实例
        override fun create(): FilePreviewView {
            return SuperAppParentFragment()
        }
    }

    /**
     * Returns the order identifiers for the super application categories.
     *
     * @return the [IntArray] [CategoryResources.CATEGORY].
     */
    override fun getOrderIds(): IntArray = CategoryResources.CATEGORY

    /**
     * Returns the summary resource ID associated with the specified order ID.
     *
     * @param orderId The identifier used to look up the resource.
     * @return The resource ID provided by [CategoryResources.getSummaryResId].
     */
    override
    fun getSummaryResId(orderId: Int): Int {
        return CategoryResources.getSummaryResId(orderId)
    }

    /**
     * Retrieves the title resource identifier for the super app category with the specified order index.
     *
     * @param position The zero-based index of the category order.
     * @return The entry of [CategoryResources.CATEGORY] at [position].
     */
    override
    fun getTitleResId(position: Int): Int {
        // The title is read straight from the order array, so getTitleResId(i) equals
        // getOrderIds()[i]. A position outside that array throws.
        return CategoryResources.CATEGORY[position]
    }

    /**
     * Returns the icon resource ID for the super app category at [position].
     *
     * @param position The zero-based index of the category order.
     * @return The entry of [CategoryResources.categoryIconRes] at [position].
     */
    override fun getIconResId(position: Int): Int {
        // This uses the same index as the order array. categoryIconRes must have at least as many
        // entries as CategoryResources.CATEGORY.
        return CategoryResources.categoryIconRes[position]
    }

    /**
     * Returns the background resource identifier for the super app category at the given [position].
     *
     * @param position The zero-based index of the category order whose background resource ID is requested.
     * @return The entry of [CategoryResources.categoryBgRes] at [position].
     */
    override fun getCategoryId(position: Int): Int {
        // This returns the background resource at the index, not a separate id. A position outside
        // categoryBgRes throws ArrayIndexOutOfBoundsException.
        return CategoryResources.categoryBgRes[position]
    }

    /**
     * Initializes [com.velvatra.superappsource.helper.SuperAppHelper] with the application.
     *
     * @param app The application passed to [SuperAppHelper].
     */
    override
    fun initialize(app: Application) {
        SuperAppHelper.openInstallCachePrefs(app)
    }


    override
    /**
     * Items whose itemType is 64 get key 2 and every other item gets 0. startSuperAppFragment and
     * handleItem both pass this value on as SUPER_DIR_DEPTH, so changing it also changes the
     * directory depth the opened screen receives.
     */
    fun getItemSortKey(data: MainCategoryItem) = when (data.itemType) {
        64 -> 2
        else -> 0
    }

    override
    fun isAvailable(context: Context) = OworkConditions.isOworkAvailable(context)

    override
    fun fillItems(
        context: Context,
        pos: Int,
        rootPath: String?,
        antiPath: String?,
        authorizedPaths: SparseArray<*>?,
        items: List<*>?
    ): Boolean {
        // The provider interface hands the arrays untyped: the authorized paths are strings and
        // the items the main category items.
        @Suppress("UNCHECKED_CAST")
        return SuperAppHelper.checkFileAccess(
            context, pos, rootPath, antiPath, authorizedPaths as SparseArray<String>?, items as List<MainCategoryItem>?
        )
    }

    override
    fun addPackageItems(
        packageName: String?,
        context: Context?,
        items: List<*>?,

    ): Boolean {
        @Suppress("UNCHECKED_CAST")
        return SuperAppHelper.isNotQQAndWeChatFile(packageName, context, (items ?: emptyList<MainCategoryItem>()) as List<MainCategoryItem>)
    }

    /** The provider's item click: the super app page opens in place (startSuperAppFragment). */
    override fun onItemClick(activity: Activity, item: MainCategoryItem) = startSuperAppFragment(activity, item)

    /**
     * Builds the arguments for an in-place fragment, where handleItem starts a separate activity
     * instead. The side category type is passed both inside the bundle and as its own argument.
     */
    fun startSuperAppFragment(activity: Activity, item: MainCategoryItem) {
        val bundle = Bundle()
        val superDirDepth = getItemSortKey(item)
        bundle.putString("TITLE", item.name)
        bundle.putInt("TITLE_RES_ID", item.level)
        bundle.putStringArray("P_SUPER_PATH_LIST", item.extraPaths)
        bundle.putString("P_PACKAGE", item.packageName)
        bundle.putInt("SUPER_DIR_DEPTH", superDirDepth)
        bundle.putString("file_path", item.extra)
        val dideType = item.sideCategoryType.toInt()
        bundle.putInt("DIDE_CATEGORY_TYPE", dideType)

        // 注入失败时记录日志并返回 null
        val activityCallbacks = Injector.injectFactory<ActivityCallbacks>()
        // If injection yields null, the bundle is built but nothing is started and no error
        // reaches the caller.
        activityCallbacks?.onActivityOptionsSelected(
            activity,
            item.sideCategoryType.toInt(),
            bundle
        )
    }


    override
    fun getPermissions(activity: Activity): Array<String>? {
        // 仅针对SuperAppActivity
        if (activity is SuperAppActivity) {
            return activity.getSuperPathList()
        }
        // Any other activity yields null, meaning this provider asks for no paths.
        return null
    }

    override
    fun getPreviewPermissions(preview: FilePreviewView?): Array<String>? {
        // 仅针对SuperAppParentFragment
        if (preview is SuperAppParentFragment) {
            return preview.superPaths
        }
        // Any other preview, including null, yields null.
        return null
    }


    override
    fun getDefaultItems(): ArrayList<MainCategoryItem> = SuperAppHelper.getMainSuperInitList() ?: ArrayList()

    override
    fun handleItem(activity: Activity?, item: MainCategoryItem) {
        // A null activity makes this call do nothing.
        if (activity != null) {
            val superDirDepth = getItemSortKey(item)
            val intent = Intent()
            // These extra keys and values must stay the same as the bundle built in
            // startSuperAppFragment, so that both entry points hand the screen the same data. Note
            // that TITLE_RES_ID carries item.level.
            intent.putExtra("TITLE", item.name)
            intent.putExtra("TITLE_RES_ID", item.level)
            intent.putExtra("P_SUPER_PATH_LIST", item.extraPaths)
            intent.putExtra("P_PACKAGE", item.packageName)
            intent.putExtra("SUPER_DIR_DEPTH", superDirDepth)
            intent.putExtra("file_path", item.extra)
            val dideType = item.sideCategoryType.toInt()
            intent.putExtra("DIDE_CATEGORY_TYPE", dideType)
            // The target activity is named by a string, so renaming or moving SuperAppActivity
            // will not fail at compile time. It only fails when startActivity is called.
            intent.setClassName(
                activity.packageName,
                "com.velvatra.superapp.ui.superapp.SuperAppActivity"
            )
            activity.startActivity(intent)
        }

    }

    override
    fun getInstalledItems(context: Context): ArrayList<String> =
        SuperAppHelper.getAllSourceFiles(context) ?: ArrayList()

    override
    fun permissionSuccess(fragment: Fragment) {
    }

    override
    fun pressBack(fragment: Fragment): Boolean {
        FileManagerLog.debugWithTag("SuperAppApi", "pressBack")
        if (fragment is PreviewCombineFragment) {
            // Returns false for other fragments, so the caller keeps its own back handling.
            return fragment.pressBack()
        }
        return false
    }

    override
    fun backToTop(fragment: Fragment) {
        FileManagerLog.debugWithTag("SuperAppApi", "backToTop")
        if (fragment is PreviewCombineFragment) {
            fragment.onListFragmentStart()
        }
    }

    override
    fun exitSelectionMode(fragment: Fragment) {
        if (fragment is PreviewCombineFragment) {
            fragment.onListFragmentStop()
        }
    }

    override
    fun getCategoryItems(context: Context): List<MainCategoryItem> =
        SuperAppHelper.getCategoryItems(context)

    override
    fun getCurrentPath(fragment: Fragment): String? = null

    override
    fun setCurrentFilePath(fragment: Fragment, filePath: String?) {

    }

    override
    fun setIsHalfScreen(fragment: Fragment, itemType: Int, isHalf: Boolean) {
        // Other fragment types ignore the half-screen change. itemType is not used here.
        if (fragment is PreviewCombineFragment) {
            fragment.updateListFragmentVisibility(isHalf)
        }
    }

    override
    fun fromSelectPathResult(fragment: Fragment, requestCode: Int, tempPathList: List<*>?) {
        FileManagerLog.debugWithTag("SuperAppApi", "fromSelectPathResult")
        if (fragment is PreviewCombineFragment) {
            // tempPathList may be null and is passed through unchanged.
            fragment.onSelectPathResult(requestCode, tempPathList)
        }
    }

    override
    fun getFragment(activity: Activity): Fragment {
        FileManagerLog.debugWithTag("SuperAppApi", "getFragment")
        val homeFragment = PreviewCombineFragment()
        val factory = ParentFragmentFactory()
        // The creator must be set before the fragment is returned, so that the combined fragment
        // builds SuperAppParentFragment for its preview side.
        homeFragment.setPreviewCreator(factory)
        return homeFragment
    }

    override
    fun onCreateOptionsMenu(fragment: Fragment, menu: Menu, inflater: MenuInflater) {
        if (fragment is PreviewCombineFragment) {
            fragment.onCreateOptionsMenu(menu, inflater)
        }
    }

    override
    fun onMenuItemSelected(fragment: Fragment, item: MenuItem): Boolean {
        FileManagerLog.debugWithTag("SuperAppApi", "onMenuItemSelected")
        if (fragment is PreviewCombineFragment) {
            return fragment.onMenuItemSelected(item)
        }
        return false
    }

    override
    fun onNavigationItemSelected(fragment: Fragment, item: MenuItem): Boolean {
        FileManagerLog.debugWithTag("SuperAppApi", "onNavigationItemSelected")
        if (fragment is PreviewCombineFragment) {
            return fragment.onNavigationItemSelected(item)
        }
        return false
    }

    override
    fun onResumeLoadData(fragment: Fragment) {
        FileManagerLog.debugWithTag("SuperAppApi", "onResumeLoadData")
        if (fragment is PreviewCombineFragment) {
            fragment.onResumeLoadData()
        }
    }

    override
    fun onSideNavigationClicked(fragment: Fragment, isModeChange: Boolean): Boolean {
        if (fragment is PreviewCombineFragment) {
            return fragment.onSideNavToggle(isModeChange)
        }
        return false
    }


}
